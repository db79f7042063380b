package org.dalsalix.beep.core;

/**
 * A message received on a channel, handed on once all its frames have arrived.
 */
public class Message {

    /** A request */
    public static final int MESSAGE_TYPE_MSG = 1;
    /** The positive reply to a MSG */
    public static final int MESSAGE_TYPE_RPY = 2;
    /** The negative reply to a MSG */
    public static final int MESSAGE_TYPE_ERR = 3;
    /** One answer of a one-to-many reply */
    public static final int MESSAGE_TYPE_ANS = 4;
    /** The end of a one-to-many reply */
    public static final int MESSAGE_TYPE_NUL = 5;

    private Channel channel;

    private int msgno;

    private int messageType;

    private InputDataStream data;

    Message(Channel channel, int msgno, int messageType, InputDataStream data) {
        this.channel = channel;
        this.msgno = msgno;
        this.messageType = messageType;
        this.data = data;
    }

    /**
     * @return one of the MESSAGE_TYPE_ constants
     */
    public int getMessageType() {
        return messageType;
    }

    /**
     * @return the channel the message came on
     */
    public Channel getChannel() {
        return channel;
    }

    /**
     * @return the message's payload
     */
    public InputDataStream getDataStream() {
        return data;
    }

    /**
     * @return the number of the MSG this message is or answers
     */
    public int getMsgno() {
        return msgno;
    }
}
