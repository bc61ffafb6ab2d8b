package javax.wireless.messaging;

/**
 * Stand-in for the Wireless Messaging API (JSR 120), which a phone brings and no registry serves:
 * a message, with none of the members that the MIDlet does not call.
 */
public interface Message {
}
