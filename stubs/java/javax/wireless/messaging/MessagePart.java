/* Stand-in for javax.wireless.messaging.MessagePart (JSR-205, not served by any registry): only the members this program and the MMS stand-in (org.microemu.cldc.mms.Connection) call. */
package javax.wireless.messaging;

public class MessagePart {

    private final byte[] contents;
    private final String mimeType;
    private final String contentId;
    private final String contentLocation;
    private final String encoding;

    /**
     * No argument is checked here, while JSR-205 refuses a null MIME type or content ID with
     * IllegalArgumentException.
     */
    public MessagePart(byte[] contents, String mimeType, String contentId,
                       String contentLocation, String encoding) {
        this.contents = contents;
        this.mimeType = mimeType;
        this.contentId = contentId;
        this.contentLocation = contentLocation;
        this.encoding = encoding;
    }

    public byte[] getContent() {
        return contents;
    }

    public String getMIMEType() {
        return mimeType;
    }

    public String getContentID() {
        return contentId;
    }

    public String getContentLocation() {
        return contentLocation;
    }

    public String getEncoding() {
        return encoding;
    }
}
