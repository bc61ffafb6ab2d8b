package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the phone's SMS service: the emulator's handler for sms:// URLs. A message sent
 * through it is written as one line to standard output, "SMS to <address>: <text>".
 */
public class Connection implements ClosedConnection, MessageConnection {
    private String address;

    private static final class Text implements TextMessage {
        private final String address;
        private String text;

        Text(String address) {
            this.address = address;
        }

        public void setPayloadText(String data) {
            text = data;
        }
    }

    public javax.microedition.io.Connection open(String name) {
        address = name.substring("sms://".length());
        return this;
    }

    /**
     * The type is ignored and a text message always comes back, whereas JSR 120 throws
     * IllegalArgumentException for a type other than text or binary.
     */
    public Message newMessage(String type) {
        return new Text(address);
    }

    public Message newMessage(String type, String address) {
        if (!address.startsWith("sms://")) {
            throw new IllegalArgumentException("Not an sms:// address: " + address);
        }
        return new Text(address.substring("sms://".length()));
    }

    public void send(Message message) throws IOException {
        Text text = (Text) message;
        System.out.println("SMS to " + text.address + ": " + text.text);
    }

    public void close() {
    }
}
