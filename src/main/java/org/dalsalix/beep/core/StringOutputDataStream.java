package org.dalsalix.beep.core;

/**
 * An OutputDataStream whose body is a string.
 */
public class StringOutputDataStream extends OutputDataStream {

    /**
     * @param data the body, in the platform's charset
     */
    public StringOutputDataStream(String data) {
        super(null, data.getBytes());
    }

    /**
     * @param contentType the Content-Type header's value, or null for none
     * @param data the body, in the platform's charset
     */
    public StringOutputDataStream(String contentType, String data) {
        super(contentType, data.getBytes());
    }
}
