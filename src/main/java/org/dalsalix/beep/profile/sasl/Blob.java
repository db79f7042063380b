package org.dalsalix.beep.profile.sasl;

import java.io.IOException;
import java.io.StringReader;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.dalsalix.beep.DalsalixMsg;
import org.dalsalix.beep.profile.sasl.external.DocumentBuilderPoolManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The blob element exchanged by the SASL profiles (RFC 3080):
 * <code>&lt;blob status='complete'&gt;BASE64&lt;/blob&gt;</code>. The
 * element's text is the base64 encoding of the data; the optional status
 * attribute is one of "none", "abort", "continue" and "complete".
 * <p>
 * The data is turned into bytes and back with the platform's default
 * charset, as the callers do with the bytes they receive.
 */
public class Blob {

    /** No status: the status attribute is "none" or absent. */
    public static final int STATUS_NONE = 0;

    /** The exchange has ended successfully: status "complete". */
    public static final int STATUS_COMPLETE = 3;

    // Indexed by the STATUS_ constants, with "abort" and "continue" between them.
    private static final String[] STATUS_WORDS = {
        "none", "abort", "continue", "complete"
    };

    private static final String TAG_BLOB = "blob";
    private static final String ATTR_STATUS = "status";

    private final int status;
    private final String data;

    /**
     * Makes a blob from a status and data.
     *
     * @param status one of the STATUS_ constants
     * @param data the data, or null for none; kept as given
     */
    public Blob(int status, String data) {
        this.status = status;
        this.data = data;
    }

    /**
     * Parses a blob element.
     *
     * @param xml the XML of the blob element
     * @throws SASLException if the XML does not parse, its top element is
     *         not <code>blob</code>, its status is unknown or its text is not
     *         valid base64
     */
    public Blob(String xml) throws SASLException {
        if (xml == null)
            throw new SASLException(invalidBlobData());

        Document doc = null;
        DocumentBuilder builder = null;
        DocumentBuilderPoolManager poolManager = DocumentBuilderPoolManager.getInstance();
        try {
            builder = poolManager.getDocumentBuilder();
            doc = builder.parse(new InputSource(new StringReader(xml)));
        } catch (ParserConfigurationException e) {
            throw new SASLException(invalidBlobData(), e);
        } catch (SAXException e) {
            throw new SASLException(invalidBlobData(), e);
        } catch (IOException e) {
            throw new SASLException(invalidBlobData(), e);
        } finally {
            if (builder != null)
                poolManager.releaseDocumentBuilder(builder);
        }

        Element top = (doc == null) ? null : doc.getDocumentElement();
        if (top == null || !TAG_BLOB.equals(top.getTagName()))
            throw new SASLException(invalidBlobData());

        // A missing status attribute means "none".
        int parsedStatus = STATUS_NONE;
        if (top.hasAttribute(ATTR_STATUS)) {
            parsedStatus = statusOf(top.getAttribute(ATTR_STATUS));
            if (parsedStatus < 0)
                throw new SASLException(invalidBlobData());
        }
        this.status = parsedStatus;

        byte[] decoded;
        try {
            // The MIME decoder skips line breaks and other white space.
            decoded = Base64.getMimeDecoder().decode(top.getTextContent());
        } catch (IllegalArgumentException e) {
            throw new SASLException(invalidBlobData(), e);
        }
        this.data = (decoded.length == 0) ? null : new String(decoded);
    }

    /**
     * Returns the status word: "none", "abort", "continue" or "complete".
     *
     * @return the status word
     */
    public String getStatus() {
        return STATUS_WORDS[status];
    }

    /**
     * Returns the data.
     *
     * @return the decoded data, or null if there is none
     */
    public String getData() {
        return data;
    }

    /**
     * Returns the XML of this blob. The status attribute is always written,
     * also for "none"; null data gives an empty element.
     *
     * @return <code>&lt;blob status='WORD'&gt;BASE64&lt;/blob&gt;</code>, or
     *         <code>&lt;blob status='WORD'/&gt;</code> when the data is null
     */
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append('<').append(TAG_BLOB).append(' ').append(ATTR_STATUS)
            .append("='").append(getStatus()).append('\'');
        if (data == null) {
            s.append("/>");
        } else {
            s.append('>');
            s.append(Base64.getEncoder().encodeToString(data.getBytes()));
            s.append("</").append(TAG_BLOB).append('>');
        }
        return s.toString();
    }

    // Returns the STATUS_ constant for a status word, or -1 if it is unknown.
    private static int statusOf(String word) {
        for (int i = 0; i < STATUS_WORDS.length; i++) {
            if (STATUS_WORDS[i].equals(word))
                return i;
        }
        return -1;
    }

    private static String invalidBlobData() {
        return DalsalixMsg.INVALID_BLOB_DATA.getInfaMessage().getMessage();
    }
}
