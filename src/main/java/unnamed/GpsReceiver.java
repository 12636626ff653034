package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Reads NMEA sentences from a GPS receiver over a stream connection.
 */
public final class GpsReceiver extends SensorSource implements Runnable
{
    private Thread thread = null;
    private boolean running = false;

    // receiver connection state
    private GpsPoint fix = null;
    private long lastFixTime;
    private int silentCount;
    private boolean sawGprmc = false;

    // read buffer
    private String pendingLine;
    private byte[] buffer = null;
    private DataInputStream input;
    private StreamConnection connection;

    /**
     * Typical constructor.
     */
    public GpsReceiver()
    {
        // The state field moves between 0 (stopped), 1 (connected), 2 (reconnecting), 3
        // (reconnected) and 4 (reconnect failed).
        opened = false;
        state = 0;
        fix = new GpsPoint();

        pendingLine = null;
        input = null;
        silentCount = 0;
    }

    /**
     * Opens the connection with GPS receiver and notifies the listener
     * about the result.
     */
    public final void open()
    {
        // do not open anything when no device was found
        if(opened || Settings.receiverUrl == null || Settings.receiverUrl.equals(""))
            return;

        // A stale connection is closed before reopening. While state is 2, reports are suppressed
        // because retryConnection sends its own.
        if(connection != null)
            closeConnection();

        try
        {
            connection = (StreamConnection) Connector.open(Settings.receiverUrl,
                                                           Connector.READ, true);
        }
        catch(Exception e)
        {
            // no notifications while reconnecting; one report for one failed open
            if(state != 2)
                listener.launchWithText(-1, e.getMessage());
            return;
        }

        if(connection != null)
        {
            opened = true;
            retries = 0;

            if(state != 2)
                listener.launch(1);

            // During a reconnect, retryConnection replaces this 1 with 3.
            state = 1;
            return;
        }

        if(state != 2)
            listener.launchWithText(-1, "");
    }

    /**
     * Stops reading and closes all streams and the connection.
     */
    public final void stop()
    {
        state = 0;

        // close all open streams
        closeConnection();
    }

    /**
     * Closes this receivers connection.
     */
    private void closeConnection()
    {
        opened = false;
        closeStream();

        try
        {
            if(connection != null)
                connection.close();
        }
        catch(IOException e)
        {
        }

        connection = null;
    }

    /**
     * Creates reader thread if it is not started yet. Reports an error
     * to the listener when the connection was not established.
     *
     * @see open
     */
    public final void start()
    {
        // Failure is reported when nothing is open, but the reader thread still starts. started
        // keeps it to one thread until halt clears the flag.
        if((!opened || connection == null) && state != 2)
            listener.showDialog(Messages.get("E_SENSOR"), Messages.get("E_NOCONN"));

        if(!started)
        {
            started = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Stops the reader loop and closes the data stream.
     *
     * @see start
     */
    public final void halt()
    {
        running = false;
        started = false;
        closeStream();
    }

    /**
     * Counts calls that come without a new fix while a fix was already received.
     *
     * @return A copy of the last read position.
     * @see run
     */
    public final GpsPoint getFix()
    {
        // silentCount counts consecutive polls that bring no new sentence once a fix exists.
        // readLoop uses it to detect a silent receiver.
        if(!fixPending && running && hasFix)
            ++silentCount;
        else
            silentCount = 0;

        // send a copy of fix so that changing it elsewhere won't affect our code.
        fixPending = false;
        return fix.copy();
    }

    /**
     * Executes the main reader loop. Starts in background and runs while
     * <code>running</code> variable is set to true.
     *
     * @see start
     * @see halt
     */
    private void readLoop()
    {
        // Entered in state 2 when restart() was called. The do/while repeats while a reconnect
        // succeeded (state 3).
        if(state == 2)
            retryConnection();

        if(state == 3)
            state = 1;

        if(state == 1)
            do
            {
                // Reset on every connection so the silence timer starts fresh.
                lastFixTime = System.currentTimeMillis();

                if(state == 3)
                    state = 1;

                try
                {
                    input = connection.openDataInputStream();
                    running = true;

                    if(buffer == null)
                        buffer = new byte[512];

                    while(running && input != null)
                    {
                        // Both conditions must hold: more than 5 silent polls and over 10000 ms
                        // without a fix. The throw reaches the catch, which starts reconnecting.
                        if(silentCount > 5 && System.currentTimeMillis() - lastFixTime > 10000)
                            throw new InterruptedIOException("Disconnected from GPS device.");
                        readChunk();
                    }

                    closeStream();
                }
                catch(Exception e)
                {
                    closeStream();
                    // A read cut short by halt or stop is no lost connection.
                    if(running)
                        retryConnection();
                }
            } while(state == 3);

        // reconnecting failed
        if(state == 4)
        {
            // halt clears the reader flags, stop closes the connection and sets state 0, and the
            // listener then gets -2.
            halt();
            stop();

            listener.launch(-2);
        }
    }

    /**
     * Closes GPS input stream and restores it to null.
     */
    private void closeStream()
    {
        if(input != null)
            try
            {
                input.close();
            }
            catch(IOException e)
            {
            }

        input = null;
        pendingLine = null;
    }

    /**
     * Resets <code>retries</code> counter, switches to reconnecting state
     * and starts the reader thread.
     */
    public final void restart()
    {
        retries = 0;
        state = 2;
        start();
    }

    /**
     * retries is kept across calls and resets only on success or restart(). A call that starts at
     * 5 makes no attempt and goes straight to state 4.
     */
    private void retryConnection()
    {
        // keep trying to reconnect
        state = 2;
        opened = false;
        hasFix = false;

        // Each attempt reports -3, closes, waits 3000 ms and reopens. Five failures take at least
        // 15 s before state 4.
        for(; retries < 5; retries++)
        {
            listener.launch(-3);

            // close streams
            closeConnection();

            // sleep 3 seconds
            try
            {
                Thread.sleep(3 * 1000);
            }
            catch(InterruptedException ie)
            {
            }

            // try to reconnect again
            open();

            if(!opened)
                continue;
            else
            {
                state = 3;
                silentCount = 0;
                retries = 0;
                listener.launch(3);
                break;
            }
        }

        // failed to reconnect
        if(state == 2)
            state = 4;
    }

    /**
     * Reads available data, splits it into lines and parses them from the
     * newest one. An incomplete last line is kept for the next call.
     *
     * @see parseSentence
     */
    private void readChunk() throws IOException, InterruptedIOException
    {
        if(input == null)
            return;

        // catch early if there is no data
        if(input.available() == 0)
        {
            // The short sleep keeps the read loop from spinning while no bytes are available.
            try
            {
                Thread.sleep(10);
            }
            catch(InterruptedException ie)
            {
            }
            return;
        }

        int read = input.read(buffer);

        try
        {
            // Bytes become characters in the platform default encoding; NMEA sentences are ASCII.
            String data = new String(buffer, 0, read);

            // nothing read
            if(data.length() == 0)
                return;

            // append the sensor data from last iteration
            if(pendingLine != null)
            {
                data = pendingLine + data;
                pendingLine = null;
            }

            boolean splittedAtSeparator;
            Vector lines = new Vector(4);

            // split our read string to sentences at LF
            splittedAtSeparator = StringUtil.splitString(lines, data, '\n');

            int numLines = lines.size();
            if(numLines > 0)
            {
                // remember partially read line
                if(splittedAtSeparator)
                {
                    pendingLine = (String) lines.elementAt(numLines - 1);
                    lines.removeElementAt(numLines - 1);
                    --numLines;
                }

                // go backward (fresh data first) and stop at the first parsed sentence
                for(int i = numLines - 1; i >= 0; --i)
                {
                    String sentence = (String) lines.elementAt(i);

                    // strip trailing CR
                    if(sentence.endsWith("\r"))
                        sentence = sentence.substring(0, sentence.length() - 1);

                    if(parseSentence(sentence))
                        break;
                }
            }
            else
                    // buffer the line
                    pendingLine = data;
        }
        catch(IndexOutOfBoundsException ie)
        {
            // malformed data is skipped
        }
        catch(NumberFormatException nfe)
        {
            // so is a field that is not a number, such as a checksum that is not hex
        }
    }

    /**
     * Parses one NMEA sentence into <code>fix</code>.
     *
     * @param sentence String to read data from.
     * @return true if the sentence was valid and parsed fully,
     *         false otherwise.
     */
    private boolean parseSentence(final String sentence)
            throws IndexOutOfBoundsException
    {
        if(sentence.length() == 0 || sentence.charAt(0) != '$')
            return false;

        boolean parsed = false;

        // Fields used from RMC: time 1, date 9, latitude 3, longitude 5. Once any RMC sentence is
        // seen, GGA and GLL are ignored for the rest of this receiver's life.
        if(sentence.startsWith("$GPRMC"))
        {
            // parse RMC-formatted line
            parsed = validateSentence(sentence, 10, 1, 9, 3, 5);
            sawGprmc = true;
        }
        else if(!sawGprmc)
        {
            // other sentences are used only until GPRMC has been received
            if(sentence.startsWith("$GPGGA"))
                parsed = validateSentence(sentence, 15, 1, -1, 2, 4);

            else if(sentence.startsWith("$GPGLL"))
                parsed = validateSentence(sentence, 7, 5, -1, 1, 3);
        }

        if(parsed)
        {
            // we got valid fix
            fixPending = true;
            lastFixTime = System.currentTimeMillis();
        }

        // notify about the first fix
        if(!hasFix && fixPending && listener != null)
        {
            // Reported once per fix run. retryConnection and RaceScreen clear hasFix so the next
            // fix reports again.
            listener.launch(2);
            hasFix = true;
        }

        return parsed;
    }

    /**
     * Quickly validates data chunk checksum to make sure that
     * the sensor transmitted it successfully.
     *
     * @param sentence Point data received from sensor.
     * @return <code>true</code> on success, <code>false</code> when bytes are missing.
     */
    private static boolean checksumValid(String sentence)
    {
        // parse checksum -------------------------------------------------------
        int checksum = 0, checksum2 = -1;
        int size = sentence.length();

        // XOR of every character after '$' up to '*'. For example, "$AB*03": 0x41 ^ 0x42 = 0x03,
        // which matches. Without '*' the sentence is accepted unchecked.
        for(int i = 1; i < size; i++)
        {
            char separator = sentence.charAt(i);

            if(separator != '*')
            // xor next byte
                checksum ^= sentence.charAt(i);
            else if(i + 3 <= size)
            {
                // read checksum part
                checksum2 = Integer.valueOf(sentence.substring(i + 1, i + 3), 16).intValue();
                break;
            }
            else
                return false; // sentence too short
        }

        // skip final validation if checksum was not found
        return !(checksum2 != -1 && checksum != checksum2);
    }

    /**
     * Parses sensor source string by fields and fills <code>fix</code> variable.
     *
     * @param sentence     Points data.
     * @param expectedParts Minimal number of comma separated fields.
     * @param timeField    Zero-based index of the element which contains time.
     * @param dateField    Zero-based index of the element which contains date (-1 if not present).
     * @param latitudeField Zero-based index of the element which contains latitude.
     * @param longitudeField Zero-based index of the element which contains longitude.
     * @return True on success, false if some values are missing.
     */
    private boolean validateSentence(String sentence,
                                                 int expectedParts,
                                                 final int timeField,
                                                 final int dateField,
                                                 final int latitudeField,
                                                 final int longitudeField)
            throws IndexOutOfBoundsException
    {
        if(!checksumValid(sentence))
            return false;

        // The minimum field count guards the elementAt calls below. A fractional time such as
        // "123519.00" is cut to "123519".
        Vector items = new Vector(expectedParts);
        StringUtil.splitString(items, sentence, ',');

        // do not decode sentence, if field count is too small
        if(items.size() < expectedParts)
            return false;

        // read time without fractional part
        String timeString = (String) items.elementAt(timeField);

        if(timeString.indexOf(".") > -1)
            timeString = timeString.substring(0, timeString.indexOf("."));

        // sentence without date field
        if(dateField == -1)
        {
            if(!fix.parseTimeNow(timeString))
                return false;
        }
        else if(!fix.parseDateTime((String) items.elementAt(dateField), timeString))
            return false;

        // decode position --------------------------------------------------------
        if(!fix.parseLatitude((String) items.elementAt(latitudeField)))
            return false;

        if(!fix.parseLongitude((String) items.elementAt(longitudeField)))
            return false;

        return true;
    }

    /**
     * Main method of the reader thread.
     */
    public final void run()
    {
        running = true;
        readLoop();
    }
}//class GpsReceiver
