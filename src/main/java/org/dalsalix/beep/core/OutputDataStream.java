package org.dalsalix.beep.core;

import java.io.ByteArrayOutputStream;

/**
 * The payload of an outgoing message (RFC 3080 2.2.2.1): MIME headers, an
 * empty line, then the body.
 */
public class OutputDataStream {

    /** The content type of channel zero's messages */
    public static final String BEEP_XML_CONTENT_TYPE = "application/beep+xml";

    private byte[] payload;

    /**
     * @param contentType the Content-Type header's value, or null for none
     * @param data the body
     */
    public OutputDataStream(String contentType, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 64);
        if (contentType != null) {
            byte[] header = ("Content-Type: " + contentType + "\r\n").getBytes();
            out.write(header, 0, header.length);
        }
        out.write('\r');
        out.write('\n');
        out.write(data, 0, data.length);
        payload = out.toByteArray();
    }

    /**
     * @return the whole payload as it goes on the wire, headers included
     */
    byte[] getPayload() {
        return payload;
    }
}
