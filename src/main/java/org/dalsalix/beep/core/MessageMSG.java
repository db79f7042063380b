package org.dalsalix.beep.core;

import org.dalsalix.beep.DalsalixMsg;

/**
 * A received MSG, through which its replies are sent: one RPY or ERR, or any
 * number of ANS followed by one NUL. Replies never block: what the peer's
 * window does not take yet waits in the channel's queue.
 */
public class MessageMSG extends Message {

    private int nextAnsno = 0;

    private boolean answered = false;

    MessageMSG(Channel channel, int msgno, InputDataStream data) {
        super(channel, msgno, MESSAGE_TYPE_MSG, data);
    }

    /**
     * Sends the positive reply.
     * @param stream the reply's payload
     * @throws BEEPException the MSG was already answered or the session ended
     */
    public void sendRPY(OutputDataStream stream) throws BEEPException {
        sendReply(MESSAGE_TYPE_RPY, stream, true);
    }

    /**
     * Sends the negative reply.
     * @param stream the reply's payload
     * @throws BEEPException the MSG was already answered or the session ended
     */
    public void sendERR(OutputDataStream stream) throws BEEPException {
        sendReply(MESSAGE_TYPE_ERR, stream, true);
    }

    /**
     * Sends one answer; more may follow until sendNUL.
     * @param stream the answer's payload
     * @throws BEEPException the MSG was already answered or the session ended
     */
    public void sendANS(OutputDataStream stream) throws BEEPException {
        sendReply(MESSAGE_TYPE_ANS, stream, false);
    }

    /**
     * Ends a one-to-many reply.
     * @throws BEEPException the MSG was already answered or the session ended
     */
    public void sendNUL() throws BEEPException {
        sendReply(MESSAGE_TYPE_NUL, null, true);
    }

    private void sendReply(int type, OutputDataStream stream, boolean last)
        throws BEEPException {
        int ansno;
        synchronized (this) {
            if (answered) {
                throw new BEEPException(DalsalixMsg.INVALID_REPLY_reply
                    .getInfaMessage(Frame.getMessageTypeString(type)).getMessage());
            }
            answered = last;
            ansno = (type == MESSAGE_TYPE_ANS) ? nextAnsno++ : 0;
        }
        getChannel().sendReply(type, getMsgno(), ansno,
            stream == null ? new byte[0] : stream.getPayload());
    }
}
