/*
 * Runs HTTP GET and POST requests one at a time on a background thread and reports each outcome to
 * a Jitter callback. withJitter sets the shared callback and returns the single instance. start
 * clears the queue and launches the worker, enqueue appends requests only while running, and stop
 * clears the queue and ends the loop. The worker polls the Vector every 100 ms, takes the oldest
 * request and may add Basic authentication. For POST it writes a form-encoded body, then it reads
 * the whole response and passes the id, a message and sometimes the body to internetResult.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpRequestQueue implements Runnable {
    private static HttpRequestQueue INSTANCE = new HttpRequestQueue();

    /**
     * Static, so each withJitter call replaces the callback for the single instance. It must be
     * set before the worker handles a request, because every outcome goes through it.
     */
    private static Jitter jitter = null;
    private Thread worker = null;
    private boolean running = false;
    private Vector requests = new Vector();


    private static final class Request {
        public int id;
        public String user;
        public String password;
        public boolean post;
        public String url;
        public String body;

        public Request(int id, String user, String password, boolean post, String url, String body) {
            this.id = id;
            this.user = user;
            this.password = password;
            this.post = post;
            this.url = url;
            this.body = body;
        }
    }

    public static HttpRequestQueue withJitter(Jitter jitter) {
        HttpRequestQueue.jitter = jitter;
        return INSTANCE;
    }

    public final void start() {
        running = true;
        requests.removeAllElements();
        worker = new Thread(this);
        worker.start();
    }

    public final void stop() {
        requests.removeAllElements();
        // The worker is not interrupted. It sees the flag at its next loop check, after any
        // request in progress finishes.
        running = false;
    }

    public final void enqueue(int id, String user, String password, boolean post, String url, String body) {
        // Requests enqueued while stopped are dropped with no callback.
        if (running) {
            requests.addElement(new Request(id, user, password, post, url, body));
        }
    }

    public final void run() {
        Request request;
        HttpConnection conn = null;
        DataInputStream input = null;
        OutputStream output = null;
        while (running) {
            try {
                Thread.sleep(100);
            } catch (Exception ex) {
            }
            if (requests.isEmpty()) {
                continue;
            }
            // First in, first out: the oldest request is removed before it runs, so a failed
            // request is not retried.
            request = (Request) requests.elementAt(0);
            requests.removeElementAt(0);
            try {
                conn = (HttpConnection) Connector.open(request.url);
                conn.setRequestMethod(request.post ? HttpConnection.POST : HttpConnection.GET);
                // The header is added only when both user and password are non-empty.
                if (!StringUtils.isEmpty(request.user) && !StringUtils.isEmpty(request.password)) {
                    conn.setRequestProperty("Authorization", "Basic " + Base64.encode(request.user + ":" + request.password));
                }
                if (request.post) {
                    // The body uses the platform default charset, and Content-Length counts its
                    // bytes, not its characters.
                    byte[] bodyBytes = request.body.getBytes();
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("Content-Length", Integer.toString(bodyBytes.length));
                    output = conn.openOutputStream();
                    output.write(bodyBytes);
                }
                byte[] data;
                // getLength gives -1 when the server sends no length, and the response is then
                // read in chunks.
                int len = (int) conn.getLength();
                if (len == -1) {
                    // Length unknown: read until end of stream, growing the buffer as needed
                    int ofs = 0;
                    input = new DataInputStream(conn.openInputStream());
                    byte[] buffer = new byte[2048];
                    while (true) {
                        // Before each read the buffer grows so that 2048 bytes are free past ofs.
                        // For example, after 1500 bytes have been read into 2048, it grows to
                        // 3548.
                        if (buffer.length < ofs + 2048) {
                            byte[] newbuffer = new byte[ofs + 2048];
                            System.arraycopy(buffer, 0, newbuffer, 0, buffer.length);
                            buffer = newbuffer;
                        }
                        len = input.read(buffer, ofs, 2048);
                        if (len == -1) {
                            break;
                        }
                        ofs += len;
                    }
                    data = new byte[ofs];
                    System.arraycopy(buffer, 0, data, 0, ofs);
                } else {
                    data = new byte[len];
                    input = new DataInputStream(conn.openInputStream());
                    // readFully waits for exactly len bytes, or throws if the stream ends early.
                    input.readFully(data);
                }
                // The status is checked after the body is read. Only 200, 301 and 302 pass the
                // body on; other codes pass null.
                switch (conn.getResponseCode()) {
                    case HttpConnection.HTTP_OK:
                        jitter.internetResult(request.id, "Transfer succeeded", data);
                        break;

                    case HttpConnection.HTTP_UNAUTHORIZED:
                        jitter.internetResult(request.id, "Invalid username or password", null);
                        break;

                    case HttpConnection.HTTP_NOT_FOUND:
                        jitter.internetResult(request.id, "User not found", null);
                        break;

                    case HttpConnection.HTTP_MOVED_PERM:
                        jitter.internetResult(request.id, "Permanently moved", data);
                        break;


                    case HttpConnection.HTTP_MOVED_TEMP:
                        jitter.internetResult(request.id, "Temporarily moved", data);
                        break;

                    default:
                        jitter.internetResult(request.id, conn.getResponseMessage() + " (" + conn.getResponseCode() + ")", null);
                        break;
                }
            } catch (Exception ex) {
                // Any exception is reported, and the worker goes on with the next request.
                jitter.internetResult(request.id, "Transfer failed: " + ex.getClass().getName() + " " + ex.getMessage(), null);
            } finally {
                // Resources are closed in reverse order of opening and reset to null, so the next
                // pass does not close them again.
                try {
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException ex) {
                        }
                        output = null;
                    }
                    if (input != null) {
                        input.close();
                        input = null;
                    }
                    if (conn != null) {
                        conn.close();
                        conn = null;
                    }
                } catch (IOException ex) {
                }
            }
        }
    }
}
