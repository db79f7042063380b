package org.dalsalix.beep.core;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * The payload of a received message with its MIME headers skipped.
 */
public class InputDataStream {

    private byte[] payload;

    private int bodyOffset;

    private boolean closed = false;

    /**
     * @param payload every byte of the message's frames
     */
    InputDataStream(byte[] payload) {
        this.payload = payload;
        // The headers end at the first empty line; a payload without one is all body.
        bodyOffset = 0;
        for (int i = 0; i + 1 < payload.length; i++) {
            if (payload[i] == '\r' && payload[i + 1] == '\n'
                && (i == 0 || (i >= 2 && payload[i - 2] == '\r' && payload[i - 1] == '\n'))) {
                bodyOffset = i + 2;
                break;
            }
        }
    }

    /**
     * @return a stream over the body; <code>available()</code> gives its whole length
     */
    public InputStream getInputStream() {
        if (closed) {
            return new ByteArrayInputStream(new byte[0]);
        }
        return new ByteArrayInputStream(payload, bodyOffset, payload.length - bodyOffset);
    }

    /**
     * Discards the body.
     */
    public void close() {
        closed = true;
        payload = null;
    }
}
