package org.dalsalix.beep.lib;

import org.dalsalix.beep.core.Message;
import org.dalsalix.beep.core.ReplyListener;

/**
 * A <CODE>ReplyListener</CODE> that discards every reply it receives
 * by closing its data stream.
 * 
 */
public class NullReplyListener implements ReplyListener {
    /**
     * A single shared instance, since the listener keeps no state.
     */
    private static NullReplyListener listener = new NullReplyListener();

    /**
     * Private, so getListener is the only way to obtain it.
     */
    private NullReplyListener() {

    }

    public static NullReplyListener getListener() {
        return listener;
    }

    /**
     * Receives the response to a <CODE>Message</CODE>. The reply is asynchronously
     * sent to this listener by the BEEP core.
     * 
     * @param  msg
     *                the <CODE>Message</CODE> that was asynchronously
     *                delivered.
     */
    public void receiveRPY(Message msg) {
        // Closing the data stream discards the reply body unread. The same applies to ERR and ANS.
        msg.getDataStream().close();
    }

    /**
     * Receives the error response to a <CODE>Message</CODE>. The reply is asynchronously
     * sent to this listener by the BEEP core.
     * 
     * @param  msg
     *                the <CODE>Message</CODE> that was asynchronously
     *                delivered.
     */
    public void receiveERR(Message msg) {
        msg.getDataStream().close();
    }

    /**
     * Receives the answer to a <CODE>Message</CODE>. The answer is asynchronously
     * sent to this listener by the BEEP core.
     * 
     * @param  msg
     *                the answer that was asynchronously delivered.
     */
    public void receiveANS(Message msg) {
        msg.getDataStream().close();
    }

    /**
     * Receives a NUL reply to a <CODE>Message</CODE>. The reply is asynchronously
     * sent to this listener by the BEEP core.
     * 
     * @param  msg
     *                the NUL reply that was asynchronously delivered.
     */
    public void receiveNUL(Message msg) {
    }
}
