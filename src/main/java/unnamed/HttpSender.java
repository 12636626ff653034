package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * HTTP POST sender for sending binary frames to the server.
 * Uses a synchronized queue and a background thread for sequential request processing.
 */
public final class HttpSender implements Runnable {

    /** Queue of pending HTTP requests. */
    private Vector queue;
    /** Connection state: 0 = idle, 2 = processing. */
    private short state;
    /** Current HTTP connection. */
    private HttpConnection connection;
    /** Input stream for reading responses. */
    private DataInputStream input;
    /** Output stream for writing requests. */
    private DataOutputStream output;
    /** Whether the sender is active. */
    private boolean open = false;

    /**
     * Request container: binary data paired with a response callback.
     */
    private static final class Request {
        /** Payload bytes to send. */
        public byte[] data;
        /** BackgroundTask to receive the response. */
        public BackgroundTask callback;

        /**
         * Create a new request with a defensive copy of the data.
         *
         * @param payload Binary data to send, or null
         * @param screen Response callback screen
         */
        Request(final byte[] payload, final BackgroundTask screen) {
            if (payload != null) {
                // The payload is copied, so the caller may reuse its array after enqueue returns.
                data = new byte[payload.length];
                System.arraycopy(payload, 0, data, 0, payload.length);
            } else {
                data = null;
            }
            callback = screen;
        }
    }

    /**
     * Construct a new HTTP sender with an empty queue.
     */
    public HttpSender() {
        // 0 means no worker thread and 2 means a worker is draining the queue.
        state = 0;
        queue = new Vector(2, 2);
    }

    /**
     * Start the HTTP sender and launch the first screen.
     *
     * @param first Initial screen to launch
     */
    public final void open(final BackgroundTask first) {
        // Enables enqueue and resets the worker state before the first screen starts.
        state = 0;
        open = true;
        first.launch(1);
    }

    /**
     * Enqueue a request for processing.
     *
     * @param data Binary payload to send
     * @param callback BackgroundTask to receive the response
     * @return true if the request was accepted
     */
    public final synchronized boolean enqueue(final byte[] data, final BackgroundTask callback) {
        // Requests are refused before open and after stop.
        if (!open) return false;
        queue.addElement(new Request(data, callback));
        // run holds this lock for the whole drain. An enqueue from another thread waits until the
        // worker ends with state 0 and then starts a new thread. An enqueue from inside a callback
        // on the worker sees state 2 and is picked up by the running loop.
        if (state != 2) {
            state = 2;
            new Thread(this).start();
        }
        return true;
    }

    /**
     * Background thread that processes the request queue.
     */
    public final synchronized void run() {
        switch (state) {
        case 2:
            // processNext returns at once on an empty queue, so entering the loop with nothing
            // queued does no harm.
            do {
                processNext();
            } while (!queue.isEmpty());
            break;
        default:
            break;
        }
        state = 0;
    }

    /**
     * Process a single request from the queue.
     */
    private void processNext() {
        if (queue.isEmpty()) return;

        // Requests are handled in FIFO order.
        final Request req = (Request) queue.firstElement();
        queue.removeElementAt(0);

        // A request with no data or no callback is dropped with only a console line.
        if (req.data != null && req.callback != null) {
            try {
                openConnection(req);
                // The error has already been reported to the callback
                if (connection == null) return;

                // Write a two-byte header followed by the payload
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                final DataOutputStream dos = new DataOutputStream(baos);
                // DataOutputStream writes big-endian, so the header is the two bytes 0x00 0x02.
                dos.writeShort(2);
                dos.flush();
                final byte[] header = baos.toByteArray();

                output = connection.openDataOutputStream();
                for (int i = 0; i < header.length; i++) {
                    output.writeByte(header[i]);
                }
                for (int i = 0; i < req.data.length; i++) {
                    output.writeByte(req.data[i]);
                }
                output.close();
                // Drops the payload reference once it is sent.
                req.data = null;

                // Read the length-prefixed response
                input = new DataInputStream(connection.openInputStream());
                if (input == null) return;

                // The length prefix is a signed 16-bit value. A stream ending early throws
                // EOFException, which is reported below as code -2.
                final int len = input.readShort();
                final byte[] resp = new byte[len];
                for (int i = 0; i < len; i++) {
                    resp[i] = input.readByte();
                }
                // Streams are closed before any callback runs.
                closeStreams();

                // An empty reply or a zero first byte marks an error reply, and its text is read
                // from byte 3 onward as ISO-8859-1 (empty when shorter). Any other reply goes to
                // the callback whole, first byte included.
                if (len == 0 || resp[0] == 0) {
                    System.out.println("First byte is 0 - error");
                    req.callback.launchWithText(-2, len > 3 ? new String(resp, 3, len - 3, "ISO-8859-1") : "");
                } else {
                    req.callback.launchWithData(2, resp);
                }
            } catch (IOException ex) {
                // The exception message passed here may be null.
                req.callback.launchWithText(-2, ex.getMessage());
            }
        } else {
            System.out.println("Sockets - Buffer or Callback method is null");
        }
    }

    /**
     * Open an HTTP connection for the given request.
     *
     * @param req Request containing the callback for error reporting
     */
    private void openConnection(final Request req) {
        // Closes any previous connection first, so connection is null if opening fails.
        closeStreams();
        try {
            try {
                connection = (HttpConnection) Connector.open(
                    new StringBuffer().append("http://").append(Settings.serverHost).toString(),
                    Connector.READ_WRITE, true);
            } catch (Exception ex) {
                req.callback.launchWithText(-1, ex.getMessage());
                return;
            }
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
        } catch (IOException ex) {
            req.callback.launchWithText(-1, ex.getMessage());
        }
    }

    /**
     * Close all I/O streams and the connection.
     */
    private void closeStreams() {
        try {
            if (output != null) output.close();
            if (input != null) input.close();
            if (connection == null) return;
            connection.close();
            connection = null;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stop the sender and close all connections.
     */
    public final void stop() {
        // Only blocks new requests and closes the current connection; it does not empty the queue.
        open = false;
        closeStreams();
    }
}
