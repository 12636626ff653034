/*
 * Loads a localised properties resource into a static Hashtable and returns strings by key. The
 * locale-specific file is tried first, then its two-letter language file, then the base file.
 * Failures build up in loadError, and get returns "---" when nothing is loaded or a key is
 * missing. Lines are read as ISO-8859-1; blank lines and lines starting with # or ! are skipped,
 * each line splits at its first '=', and both parts are unescaped.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public final class Messages {
   private static Hashtable messages;
   private static String loadError = "";

   public static boolean loadForLocale() {
      // The property may be null, in which case loadBundle goes straight to the base file.
      return loadBundle(System.getProperty("microedition.locale"));
   }

   private static boolean loadBundle(String locale) {
      String filename = "/res/gametext.properties";
      String loc = null;
      InputStream i = null;
      Class cls = Runtime.getRuntime().getClass();

      try {
         if(locale != null && locale.length() > 1) {
            // The locale suffix is inserted before the extension.
            int index = filename.lastIndexOf('.');
            String names = filename.substring(0, index);
            String ext = filename.substring(index);
            // For example, "en-US" becomes "en_US", so /res/gametext_en_US.properties is tried
            // first and /res/gametext_en.properties second.
            loc = locale.replace('-', '_');
            i = cls.getResourceAsStream(names + "_" + loc + ext);
            if(i == null) i = cls.getResourceAsStream(names + "_" + loc.substring(0, 2) + ext);
         }

         if(i == null) i = cls.getResourceAsStream(filename);
         if(i == null) {
            // loadError is appended to rather than replaced, so messages from repeated failed
            // loads accumulate.
            loadError = loadError.concat("No messages found");
            return false;
         } else {
            // The table is only replaced once a stream has been found, so a failed load leaves any
            // earlier table as it was.
            messages = new Hashtable();
            load(i);
            return true;
         }
      } catch(Exception e) {
         loadError = loadError.concat(e.getMessage());
         return false;
      } finally {
         try {
            // The stream is closed whether or not parsing succeeded, and any error from close is
            // ignored.
            if(i != null) i.close();
         } catch(IOException e) {
         }
      }
   }

   public static String getError() {
      return loadError;
   }

   public static final String get(String key) {
      if(messages == null) return "---";
      else {
         String val;
         // A missing key logs a warning and then falls back to "---", the same placeholder used
         // before any load.
         if((val = (String)messages.get(key)) == null) System.out.println("Warning: Message not found for: " + key);
         if(val == null) return "---";
         else return val;
      }
   }

   private static synchronized void load(InputStream inStream) throws IOException {
      InputStreamReader reader = new InputStreamReader(inStream, "ISO8859_1");
      String line = null;

      while((line = readLine(reader)) != null) {
         int len;
         if((len = line.length()) > 0) {
            int i = 0;

            // Skips leading blanks so that indented entries and comment markers are still
            // recognised.
            for(i = 0; i < len && " \t\r\n\f".indexOf(line.charAt(i)) != -1; ++i) {
               ;
            }

            if(i != len) {
               char ch;
               if((ch = line.charAt(i)) != '#' && ch != '!') {
                  // The key runs from the first non-blank character up to the first '=' and the
                  // value runs from there to the end of the line; neither part is trimmed.
                  int splitIndex = line.indexOf('=');
                  String key = line.substring(i, splitIndex);
                  String val = "";
                  if(splitIndex < len) val = line.substring(splitIndex + 1, len);
                  key = unescape(key);
                  val = unescape(val);
                  messages.put(key, val);
               }
            }
         }
      }

   }

   /**
    * Returns the characters before the next '\r' or '\n'. A "\r\n" pair therefore yields an extra
    * empty line, which load skips, and null comes back only at end of stream with nothing
    * buffered.
    */
   private static String readLine(InputStreamReader reader) throws IOException {
      StringBuffer sb = new StringBuffer("");

      int ci;
      while((ci = reader.read()) != -1) {
         char c;
         if((c = (char)ci) == '\r' || c == '\n') return sb.toString();

         sb.append(c);
      }

      if(sb.length() > 0) return sb.toString();
      else return null;
   }

   /**
    * A backslash followed by 'u' must be followed by four hex digits; any non-hex character turns
    * the whole result into "---". After a backslash, t, r, n and f map to their control characters
    * and any other character is kept as it is, so "\=" yields "=".
    */
   private static String unescape(String in) {
      int len = in.length();
      StringBuffer out = new StringBuffer(len);
      int i = 0;

      while(i < len) {
         char outChar;
         if((outChar = in.charAt(i++)) == '\\') {
            if((outChar = in.charAt(i++)) == 'u') {
               int val = 0;

               for(int v = 0; v < 4; ++v) {
                  switch(outChar = in.charAt(i++)) {
                  case '0':
                  case '1':
                  case '2':
                  case '3':
                  case '4':
                  case '5':
                  case '6':
                  case '7':
                  case '8':
                  case '9':
                     // Each digit shifts the value left by four bits; "00E9" builds 0, 0, 14 and
                     // then 0xE9, which is 233.
                     val = (val << 4) + outChar - '0';
                     break;
                  case ':':
                  case ';':
                  case '<':
                  case '=':
                  case '>':
                  case '?':
                  case '@':
                  case 'G':
                  case 'H':
                  case 'I':
                  case 'J':
                  case 'K':
                  case 'L':
                  case 'M':
                  case 'N':
                  case 'O':
                  case 'P':
                  case 'Q':
                  case 'R':
                  case 'S':
                  case 'T':
                  case 'U':
                  case 'V':
                  case 'W':
                  case 'X':
                  case 'Y':
                  case 'Z':
                  case '[':
                  case '\\':
                  case ']':
                  case '^':
                  case '_':
                  case '`':
                  case 'g':
                  case 'h':
                  case 'i':
                  case 'j':
                  case 'k':
                  case 'l':
                  case 'm':
                  case 'n':
                  case 'o':
                  case 'p':
                  case 'q':
                  case 'r':
                  case 's':
                  case 't':
                  case 'u':
                  case 'v':
                  case 'w':
                  case 'x':
                  case 'y':
                  case 'z':
                  default:
                     return "---";
                  case 'A':
                  case 'B':
                  case 'C':
                  case 'D':
                  case 'E':
                  case 'F':
                     // 'A' to 'F' (and 'a' to 'f' below) map to 10 to 15.
                     val = (val << 4) + 10 + outChar - 'A';
                     break;
                  case 'a':
                  case 'b':
                  case 'c':
                  case 'd':
                  case 'e':
                  case 'f':
                     val = (val << 4) + 10 + outChar - 'a';
                  }
               }

               out.append((char)val);
            } else {
               if(outChar == 't') outChar = '\t';
               else if(outChar == 'r') outChar = '\r';
               else if(outChar == 'n') outChar = '\n';
               else if(outChar == 'f') outChar = '\f';

               out.append(outChar);
            }
         } else {
            out.append(outChar);
         }
      }

      return out.toString();
   }
}
