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
        this.connection = connection;
        this.address = address;
        this.port = port;
        this.text = text;

        worker = new Thread(this);
        worker.start();
    }

    public final void run() {
        MessageConnection conn = null;
        // Yields "address" or "address:port", and the port selects the target application port.
        String destination = StringUtils.isEmpty(port) ? address : new StringBuffer().append(address).append(":").append(port).toString();
        try {
            TextMessage message;
            if (connection == null) {
                // A client connection takes its address from the URL. A caller's connection needs
                // the address on each message.
                conn = (MessageConnection) Connector.open(new StringBuffer().append("sms://").append(destination).toString());
                message = (TextMessage) conn.newMessage("text");
            } else {
                conn = connection;
                message = (TextMessage) conn.newMessage("text", destination);
            }
            message.setPayloadText(text);
            conn.send(message);
            // A connection supplied by the caller stays open
            if (connection == null) {
                conn.close();
            }
        } catch (Exception ex) {
            System.err.println(new StringBuffer().append("Exception: ").append(ex.toString()).toString());
        }
    }
}
