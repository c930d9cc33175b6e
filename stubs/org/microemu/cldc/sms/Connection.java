/*
 * Stand-in for the phone's SMS (JSR-120 "sms://" connections), which MicroEmulator only fakes: its
 * org.microemu.cldc.sms.Connection opens as null. MicroEmulator's Connector opens "sms://..." by
 * creating org.microemu.cldc.sms.Connection and calling its ClosedConnection.open(url); this class
 * takes that name and comes before microemu-jsr-120 on the class path (target/classes does). It
 * builds text messages and sends them by printing destination and text. As on a phone, an address
 * that is no phone number ("sms://null") does not open.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!name.matches("sms://\\+?[0-9]+(:[0-9]+)?")) {
            throw new IllegalArgumentException("Invalid SMS address: " + name);
        }
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String messageAddress) {
        Text message = new Text();
        message.setAddress(messageAddress);
        return message;
    }

    public int numberOfSegments(Message message) {
        // Always 1 here; JSR-120 counts the segments the message needs, or 0 if it cannot be sent.
        return 1;
    }

    public Message receive() throws IOException {
        // Throws at once; JSR-120 blocks until a message arrives or the connection closes.
        throw new IOException("No incoming messages");
    }

    public void send(Message message) throws IOException {
        ((Text) message).timestamp = new Date();
        System.out.println("SMS to " + message.getAddress() + ": " + ((Text) message).getPayloadText());
    }

    /**
     * Ignores the listener, which is never notified.
     */
    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }

    private static class Text implements TextMessage {
        private String address;
        private String payloadText;
        private Date timestamp;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public String getPayloadText() {
            return payloadText;
        }

        public void setPayloadText(String payloadText) {
            this.payloadText = payloadText;
        }
    }
}
