/* Stand-in for javax.wireless.messaging.MultipartMessage (JSR-205, not served by any registry): only the members this program calls. */
package javax.wireless.messaging;

public interface MultipartMessage extends Message {

    void addMessagePart(MessagePart part);

    void setSubject(String subject);
}
