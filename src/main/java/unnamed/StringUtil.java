package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/** Collection of String manipulation utility methods. */
public final class StringUtil
{
	/**
	 * Formats a distance offset for display.
	 * @param d number of meters
	 * @return a String representation
	 */
	public static String formatDistance(int d)
	{
		String s;
		// Exactly 1000 shows "1000 m". Above it rounds half up: 1499 gives "1 km", 1500 gives "2
		// km".
		if (d > 1000)
		{
			s = (int)((float)d / 1000 + 0.5f) + " km";
		}
		else
		{
			s = d + " m";
		}
		return s;
	}
	
	/**
	 * Formats a time offset for display.
	 * @param time time offset (in seconds)
	 * @param shortFormat whether to use short format
	 * @return time in the format [h:]m:s
	 */
	public static String formatTime(int time, boolean shortFormat)
	{
		// Initialize string buffer to this size (9 should be OK).
		StringBuffer sb = new StringBuffer(9);
		if (time < 0)
		{
			time = -time;
			sb.append('-');
		}
		
		// Assemble the time format.
		int hr = time / 3600;
		// Examples: (3725, false) gives "1:02:05"; (125, true) gives "2:05"; (45, true) gives "45
		// s"; (-65, true) gives "-1:05".
		boolean hide = shortFormat && hr == 0;
		if (!hide)
		{
			sb.append(hr);
			sb.append(':');
		}
		time -= hr * 3600;
		int min = time / 60;
		if (!hide || min != 0)
		{
			if (min < 10 && !hide)
			{
				sb.append('0');
			}
			sb.append(min);
			sb.append(':');
		}
		time -= min * 60;
		hide = hide && min == 0;
		if (time < 10 && !hide)
		{
			sb.append('0');
		}
		sb.append(time);
		if (hide)
		{
			sb.append(" s");
		}
		return sb.toString();
	}
	
	/**
	 * Split string to elements by a character.
	 * @param tokens Vector to store the parsed elements
	 * @param str String to split
	 * @param br character to split by
	 * @return true if the string has no separator or ends with a non-empty element; false otherwise
	 */
	public static boolean splitString(Vector tokens, String str, int br)
	{
		// Examples with ',': "a,,b" gives a, "", b and true; "a,b," gives a, b and false; "x"
		// gives x and true.
		int pos = 0;
		int b = 0;
		int l = str.length();
		if ((pos = str.indexOf(br)) == -1)
		{
			tokens.addElement(str);
			return true;
		}
		boolean lastAdded = false;
		try
		{
			while (pos > -1)
			{
				tokens.addElement(str.substring(b, pos));
				pos++;
				b = pos;
				pos = str.indexOf(br, b);
			}
			if ((l - b) > 0)
			{
				tokens.addElement(str.substring(b));
				lastAdded = true;
			}
		}
		catch (Exception e3)
		{
			return lastAdded;
		}
		return lastAdded;
	}
	
	/**
	 * Reads a system property to send: a property the device does not set gives "", and a longer
	 * one is cut to maxLength characters.
	 */
	public static String property(String key, int maxLength)
	{
		String s = System.getProperty(key);
		if (s == null)
			return "";
		return s.length() > maxLength ? s.substring(0, maxLength) : s;
	}
	
	/**
	 * Returns the next line from a {@link InputStreamReader} (terminated by CR or LF).
	 * @param s the reader
	 * @return line string, or null
	 */
	public static String readLine(InputStreamReader s)
		throws IOException
	{
		int c;
		StringBuffer sb = new StringBuffer("");
		// A CR LF pair ends at the CR, so the next call returns "" for the LF. End of stream with
		// nothing read returns null.
		while ((c = s.read()) != -1)
		{
			if (c != '\r' && c != '\n')
			{
				sb.append((char)c);
			}
			else
			{
				return sb.toString();
			}
		}
		
		if (sb.length() > 0) {
			return sb.toString();
		}
		
		return null;
	}
}
