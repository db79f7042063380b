package org.dalsalix.beep.util;

/**
 * A part of a byte array: the array, where the part starts and its length.
 */
public class BufferSegment {

    private byte[] data;

    private int offset;

    private int length;

    /**
     * @param data the array
     * @param offset where the part starts
     * @param length how many bytes it has
     */
    public BufferSegment(byte[] data, int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    /**
     * @return the array
     */
    public byte[] getData() {
        return data;
    }

    /**
     * @return where the part starts
     */
    public int getOffset() {
        return offset;
    }

    /**
     * @return how many bytes it has
     */
    public int getLength() {
        return length;
    }
}
