package org.dalsalix.beep.core;

/**
 * Receives the replies to a MSG sent with <code>Channel.sendMSG</code>.
 */
public interface ReplyListener {

    /**
     * Receives a RPY, the positive reply that ends the MSG.
     * @param message the reply
     * @throws AbortChannelException the listener can not go on
     */
    public void receiveRPY(Message message) throws AbortChannelException;

    /**
     * Receives an ERR, the negative reply that ends the MSG.
     * @param message the reply
     * @throws AbortChannelException the listener can not go on
     */
    public void receiveERR(Message message) throws AbortChannelException;

    /**
     * Receives one ANS of a one-to-many reply; more may follow until the NUL.
     * @param message the answer
     * @throws AbortChannelException the listener can not go on
     */
    public void receiveANS(Message message) throws AbortChannelException;

    /**
     * Receives the NUL that ends a one-to-many reply.
     * @param message the NUL reply
     * @throws AbortChannelException the listener can not go on
     */
    public void receiveNUL(Message message) throws AbortChannelException;
}
