/*
 * Stand-in for the carrier's MMS service (JSR-205 over mms://, which no registry serves).
 * MicroEmulator's Connector opens "mms://..." through this class (found by name, so it must be on
 * the emulator's own classpath). send() delivers each multipart message into the outbox folder
 * named by the system property "mms.outbox": a folder 1, 2, ... a message, holding message.txt
 * (To, Subject, and one line a part: content id, MIME type, location, encoding, size) and each
 * part's bytes as "<n>-<location>". No outbox folder that can be written: the send fails.
 */
package org.microemu.cldc.mms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        c.address = name;
        return c;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String address) {
        if (!"multipart".equals(type)) {
            throw new IllegalArgumentException("only multipart messages: " + type);
        }
        Multipart m = new Multipart();
        m.setAddress(address);
        return m;
    }

    public int numberOfSegments(Message msg) {
        return 1;
    }

    public void send(Message msg) throws IOException {
        String outbox = System.getProperty("mms.outbox");
        if (outbox == null) {
            throw new IOException("no MMS service (mms.outbox is not set)");
        }
        Multipart m = (Multipart) msg;
        File dir;
        int n = 1;
        while ((dir = new File(outbox, String.valueOf(n))).exists()) {
            n++;
        }
        if (!dir.mkdirs()) {
            throw new IOException("the MMS service cannot take the message: " + dir);
        }
        PrintWriter w = new PrintWriter(new File(dir, "message.txt"), "UTF-8");
        try {
            // A null address is written as "null" here, where JSR-205 send throws
            // IllegalArgumentException for an incomplete message.
            w.println("To: " + m.getAddress());
            w.println("Subject: " + m.subject);
            for (int i = 0; i < m.parts.size(); i++) {
                MessagePart p = (MessagePart) m.parts.elementAt(i);
                w.println("Part " + (i + 1) + ": " + p.getContentID() + "; " + p.getMIMEType() + "; "
                        + p.getContentLocation() + "; " + p.getEncoding() + "; " + p.getContent().length + " bytes");
                FileOutputStream out = new FileOutputStream(new File(dir, (i + 1) + "-"
                        + p.getContentLocation().replaceAll("[^A-Za-z0-9._ -]", "_")));
                try {
                    out.write(p.getContent());
                } finally {
                    out.close();
                }
            }
        } finally {
            w.close();
        }
    }

    public Message receive() throws IOException {
        throw new IOException("the MMS stand-in only sends");
    }

    public void setMessageListener(MessageListener l) throws IOException {
        throw new IOException("the MMS stand-in only sends");
    }

    public void close() {
    }

    /** A multipart message: address, subject and parts, as send() writes them. */
    static class Multipart implements MultipartMessage {
        private String address;
        String subject;
        final Vector parts = new Vector();

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public void addMessagePart(MessagePart part) {
            parts.addElement(part);
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }
    }
}
