import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Singleton that sends one text message per call on a new thread. Failures are only printed to
 * System.err.
 */
public final class SmsSender implements Runnable {
    private static SmsSender INSTANCE = new SmsSender();

    public Thread worker;
    public MessageConnection connection;
    public String address;
    public String port;
    public String text;

    private SmsSender() {
    }

    public static SmsSender getInstance() {
        return INSTANCE;
    }

    public final synchronized void send(MessageConnection connection, String address, String port, String text) {
        // Each message is sent from its own copy, so a later call cannot change it.
        SmsSender job = new SmsSender();
        job.connection = connection;
        job.address = address;
        job.port = port;
        job.text = text;

        worker = new Thread(job);
        worker.start();
    }

    public final void run() {
        MessageConnection conn = null;
        // Yields "address" or "address:port", and the port selects the target application port.
        String destination = StringUtils.isEmpty(port) ? address : address + ":" + port;
        try {
            TextMessage message;
            if (connection == null) {
                // A client connection takes its address from the URL. A caller's connection needs
                // the sms:// address on each message.
                conn = (MessageConnection) Connector.open("sms://" + destination);
                message = (TextMessage) conn.newMessage("text");
            } else {
                conn = connection;
                message = (TextMessage) conn.newMessage("text", "sms://" + destination);
            }
            message.setPayloadText(text);
            conn.send(message);
        } catch (Exception ex) {
            System.err.println("Exception: " + ex.toString());
        } finally {
            // A connection supplied by the caller stays open
            if (connection == null && conn != null) {
                try {
                    conn.close();
                } catch (IOException ex) {
                }
            }
        }
    }
}
