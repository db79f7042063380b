package org.dalsalix.beep.util;

import java.nio.charset.StandardCharsets;

/**
 * String helpers for the wire format, which is US-ASCII.
 */
public class StringUtil {

    /**
     * @param sb ASCII text
     * @return its bytes in US-ASCII
     */
    public static byte[] stringBufferToAscii(StringBuffer sb) {
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
