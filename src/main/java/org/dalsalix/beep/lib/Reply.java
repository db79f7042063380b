package org.dalsalix.beep.lib;

import java.util.LinkedList;
import java.util.NoSuchElementException;

import org.dalsalix.beep.core.BEEPException;
import org.dalsalix.beep.core.BEEPInterruptedException;
import org.dalsalix.beep.core.Message;
import org.dalsalix.beep.core.ReplyListener;

/**
 * <p>
 * Bundle up rpy, err, and ans messages until a NUL rpy is received, and hand
 * them out one by one to a thread that waits for them.
 * </p>
 *
 * @see InterruptibleReply
 */
public class Reply implements ReplyListener {

    /** The replies received and not yet handed out */
    protected LinkedList<Message> replies = new LinkedList<Message>();

    /** Set once no more replies will come: a NUL, or a RPY or ERR handed out */
    protected boolean complete = false;

    /**
     * Blocks until a rpy, err or ans is queued or the reply is complete.
     *
     * @return the next rpy, err or ans; a rpy or err completes the reply
     * @throws NoSuchElementException the reply is complete and nothing is queued
     * @throws BEEPException the waiting thread was interrupted
     */
    public synchronized Message getNextReply() throws BEEPException {
        waitForReplyOrComplete();
        if (replies.isEmpty()) {
            throw new NoSuchElementException();
        }
        Message message = replies.removeFirst();
        if (message.getMessageType() != Message.MESSAGE_TYPE_ANS) {
            complete = true;
        }
        return message;
    }

    /**
     * Blocks until a rpy, err or ans is queued or the reply is complete.
     *
     * @return true when getNextReply has a message to hand out
     * @throws BEEPException the waiting thread was interrupted
     */
    public synchronized boolean hasNext() throws BEEPException {
        waitForReplyOrComplete();
        return !replies.isEmpty();
    }

    private void waitForReplyOrComplete() throws BEEPInterruptedException {
        try {
            while (replies.isEmpty() && !complete) {
                wait();
            }
        } catch (InterruptedException e) {
            throw new BEEPInterruptedException(e.getMessage());
        }
    }

    /**
     * Queues a rpy, err or ans and wakes the waiting thread.
     *
     * @param message the reply
     */
    protected synchronized void setMessage(Message message) {
        replies.add(message);
        notify();
    }

    /**
     * Queues the rpy; called by the BEEP core.
     *
     * @param message the reply
     */
    public void receiveRPY(Message message) {
        setMessage(message);
    }

    /**
     * Queues the err; called by the BEEP core.
     *
     * @param message the reply
     */
    public void receiveERR(Message message) {
        setMessage(message);
    }

    /**
     * Queues the ans; called by the BEEP core.
     *
     * @param message the answer
     */
    public void receiveANS(Message message) {
        setMessage(message);
    }

    /**
     * Completes the reply; called by the BEEP core.
     *
     * @param message the NUL reply
     */
    public synchronized void receiveNUL(Message message) {
        complete = true;
        notify();
    }
}
