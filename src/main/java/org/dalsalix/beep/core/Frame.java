package org.dalsalix.beep.core;

import java.nio.charset.StandardCharsets;

import org.dalsalix.beep.DalsalixMsg;
import org.dalsalix.beep.util.BufferSegment;

/**
 * A frame (RFC 3080 2.2): a header line, a payload of <code>size</code> bytes
 * and the trailer <code>END\r\n</code>. Either one to send or one received.
 */
public class Frame {

    /** The length of the longest header line, an ANS with every field at its largest */
    public static final int MAX_HEADER_SIZE =
        "ANS 2147483647 2147483647 * 4294967295 2147483647 2147483647\r\n".length();

    /** The bytes that end every frame */
    public static final byte[] TRAILER = "END\r\n".getBytes(StandardCharsets.US_ASCII);

    private static final String[] TYPES = {null, "MSG", "RPY", "ERR", "ANS", "NUL"};

    private int messageType;

    private int channel;

    private int msgno;

    private boolean last;

    private long seqno;

    private int ansno;

    private byte[] data;

    private int offset;

    private int size;

    /**
     * @param messageType one of Message's MESSAGE_TYPE_ constants
     * @param channel the channel number
     * @param msgno the message number
     * @param last false when more frames of the message follow
     * @param seqno the sequence number of the payload's first byte
     * @param ansno the answer number of an ANS
     * @param data holds the payload; null for a received header not yet filled
     * @param offset where the payload starts in data
     * @param size the payload's length
     */
    Frame(int messageType, int channel, int msgno, boolean last, long seqno,
          int ansno, byte[] data, int offset, int size) {
        this.messageType = messageType;
        this.channel = channel;
        this.msgno = msgno;
        this.last = last;
        this.seqno = seqno;
        this.ansno = ansno;
        this.data = data;
        this.offset = offset;
        this.size = size;
    }

    /**
     * Parses a received header line, without its CRLF.
     * @param header the header line
     * @return a frame whose payload is still to be set with setPayload
     * @throws BEEPException the header is malformed
     */
    public static Frame parseHeader(String header) throws BEEPException {
        String[] tokens = header.split(" ", -1);
        int type = 0;
        for (int i = 1; i < TYPES.length; i++) {
            if (TYPES[i].equals(tokens[0])) {
                type = i;
            }
        }
        int fields = (type == Message.MESSAGE_TYPE_ANS) ? 7 : 6;
        if (type == 0 || tokens.length != fields
            || !(tokens[3].equals(".") || tokens[3].equals("*"))) {
            throw new BEEPException(DalsalixMsg.MALFORMED_HEADER.getInfaMessage().getMessage());
        }
        return new Frame(type, (int) parseNumber(tokens[1], Integer.MAX_VALUE),
            (int) parseNumber(tokens[2], Integer.MAX_VALUE), tokens[3].equals("."),
            parseNumber(tokens[4], 4294967295L), (type == Message.MESSAGE_TYPE_ANS)
                ? (int) parseNumber(tokens[6], Integer.MAX_VALUE) : 0,
            null, 0, (int) parseNumber(tokens[5], Integer.MAX_VALUE));
    }

    /**
     * @param token a header field
     * @param max its largest allowed value
     * @return its value
     * @throws BEEPException the field is not a number from 0 to max
     */
    public static long parseNumber(String token, long max) throws BEEPException {
        try {
            long n = Long.parseLong(token);
            if (n >= 0 && n <= max && token.charAt(0) != '+') {
                return n;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new BEEPException(DalsalixMsg.MALFORMED_HEADER.getInfaMessage().getMessage());
    }

    /**
     * @param type one of Message's MESSAGE_TYPE_ constants
     * @return its three letters, such as "MSG"
     */
    public static String getMessageTypeString(int type) {
        return TYPES[type];
    }

    /**
     * Sets the payload of a received frame.
     * @param data exactly <code>getSize()</code> bytes
     */
    public void setPayload(byte[] data) {
        this.data = data;
        this.offset = 0;
    }

    int getMessageType() {
        return messageType;
    }

    int getChannel() {
        return channel;
    }

    int getMsgno() {
        return msgno;
    }

    boolean isLast() {
        return last;
    }

    long getSeqno() {
        return seqno;
    }

    int getAnsno() {
        return ansno;
    }

    byte[] getData() {
        return data;
    }

    int getOffset() {
        return offset;
    }

    /**
     * @return the payload's length
     */
    public int getSize() {
        return size;
    }

    /**
     * @return the header, the payload and the trailer, ready to be written
     */
    public BufferSegment[] getBytes() {
        StringBuffer header = new StringBuffer(MAX_HEADER_SIZE);
        header.append(TYPES[messageType]).append(' ').append(channel).append(' ')
            .append(msgno).append(' ').append(last ? '.' : '*').append(' ')
            .append(seqno).append(' ').append(size);
        if (messageType == Message.MESSAGE_TYPE_ANS) {
            header.append(' ').append(ansno);
        }
        header.append("\r\n");
        byte[] h = header.toString().getBytes(StandardCharsets.US_ASCII);
        return new BufferSegment[] {new BufferSegment(h, 0, h.length),
            new BufferSegment(data, offset, size),
            new BufferSegment(TRAILER, 0, TRAILER.length)};
    }
}
