package org.dalsalix.beep.lib;

import java.util.NoSuchElementException;

import org.apache.log4j.Logger;
import org.dalsalix.beep.DalsalixMsg;
import org.dalsalix.beep.core.BEEPInterruptedException;
import org.dalsalix.beep.core.BEEPTimeoutException;
import org.dalsalix.beep.core.Message;
import org.dalsalix.beep.core.Session;
import org.dalsalix.beep.core.SessionImpl;

/**
 * <p>
 * Bundle up rpy, err, and ans messages until a NUL rpy is received.
 * </p><p>
 * Differs from Reply in that methods can be get timed out.
 * </p>
 * 
 * @see Reply
 */
public class InterruptibleReply extends Reply {
    /** The session that created the MSG for which this reply was requested */
    SessionImpl session = null;

    private final Logger LOG4J_LOGGER = Logger.getLogger(getClass());

    /**
     * Creates a reply whose waiting threads are tracked by the given session.
     * 
     */
    public InterruptibleReply(Session session) {
        super();
        // The session must be a SessionImpl, or this cast throws ClassCastException; its waiting
        // thread tracker is used for every wait and notify below.
        this.session = (SessionImpl) session;
    }

    /**
     * Blocks until another rpy, err, or ans comes in or the rpy with the NUL
     * <code>messageno</code> attribute of <code>no</code> comes in.
     * If the rpy with the NUL <code>messageno</code> attribute of <code>no</code>
     * comes in and no other message is queued, this method throws
     * <code>NoSuchElementException</code>.
     * Otherwise, this method removes the returned rpy, err, or ans from the message
     * queue.
     * 
     * @return The rpy, err, or ans on the queue for the ordinal <code>no</code>.
     * @throws BEEPTimeoutException Timed out waiting for message.
     * @throws NoSuchElementException First Message was NUL rpy.
     * @throws BEEPInterruptedException Thread interrupted waiting for message.
     */
    public synchronized Message getNextReply() throws BEEPInterruptedException,
            BEEPTimeoutException {
        return getNextReply(0);
    }

    /**
     * Blocks until another rpy, err, or ans comes in or the rpy with the NUL
     * <code>messageno</code> attribute of <code>no</code> comes in or 
     * until the the number of milliseconds given for the timeout.
     * If the timeout given is less than 0, it throws an exception.
     * If the timeout given is 0, it will block until another message comes up or the
     * channel is closed.
     * Otherwise, it will wait for the given number of milliseconds and throw an exception
     * if the time expired.
     * If the rpy with the NUL <code>messageno</code> attribute of <code>no</code>
     * comes in and no other message is queued, this method throws
     * <code>NoSuchElementException</code>.
     * Otherwise, this method removes the returned rpy, err, or ans from the message
     * queue.
     * 
     * @param timeout The number of milliseconds to wait for another message.
     * 
     * @return The rpy, err, or ans on the queue for the ordinal <code>no</code>.
     * @throws BEEPInterruptedException Thread interrupted waiting for message.
     * @throws BEEPTimeoutException Timed out waiting for message or
     *             timeout < 0.
     * @throws NoSuchElementException First Message was NUL rpy.
     */
    public synchronized Message getNextReply(long timeout)
            throws BEEPInterruptedException, BEEPTimeoutException {
        // Negative timeouts are rejected before any waiting. The logged value is truncated to
        // whole seconds, so -1500 ms reports -1 and -500 ms reports 0.
        if (timeout < 0) {
            String errorMessage = DalsalixMsg.CANNOT_GET_REPLY_time
                    .getInfaMessage((Long.valueOf(timeout / 1000)))
                    .getMessage();
            LOG4J_LOGGER.error(errorMessage);
            throw new BEEPTimeoutException(errorMessage);
        }
        // Returns with the queue empty only once complete is set, so the NoSuchElementException
        // below means a NUL arrived with nothing left queued.
        waitForReplyOrComplete(timeout);
        if (!replies.isEmpty()) {
            Message message = replies.removeFirst();
            // only an ANS leaves the reply open for more messages
            if (message.getMessageType() != Message.MESSAGE_TYPE_ANS) {
                // After a final message, later calls no longer block. They drain any remaining
                // queued messages and then throw NoSuchElementException.
                complete = true;
            }
            return message;
        }
        throw new NoSuchElementException();
    }

    /**
     * Blocks until another rpy, err, or ans comes in or the rpy with the NUL
     * <code>messageno</code> attribute of <code>no</code> comes in.
     * Returns whether a reply, err, ans or NUL rpy is available for processing.
     * 
     * @return True if there is a rpy, err, ans available.
     * @throws BEEPTimeoutException Timed out waiting for message.
     * @throws BEEPInterruptedException Thread interrupted waiting for message.
     */
    public synchronized boolean hasNext() throws BEEPInterruptedException,
            BEEPTimeoutException {
        // A timeout of 0 waits with no deadline, so this returns false only after a NUL has set
        // complete and the queue is empty.
        waitForReplyOrComplete(0);
        return (replies.size() > 0);
    }

    /**
     * Blocks until another rpy, err, or ans comes in or the rpy with the NUL
     * <code>messageno</code> attribute of <code>no</code> comes in or until the the
     * number of milliseconds given for the timeout.
     * If the timeout given is less than 0, it throws an exception.
     * If the timeout given is 0, it will block until another message comes up or the
     * channel is closed.
     * Otherwise, it will wait for the given number of milliseconds and throw an exception
     * if the time expired.
     * Returns whether a reply, err, ans or NUL rpy is available for processing.
     * 
     * @param timeout The number of milliseconds to wait for another message.
     * 
     * @return True if there is a rpy, err, ans available.
     * 
     * @throws BEEPTimeoutException Timed out waiting for message or
     *             timeout < 0.
     * @throws BEEPInterruptedException Thread interrupted waiting for message.
     */
    public synchronized boolean hasNext(long timeout)
            throws BEEPInterruptedException, BEEPTimeoutException {
        if (timeout < 0) {
            String errorMessage = DalsalixMsg.CANNOT_GET_REPLY_time
                    .getInfaMessage((Long.valueOf(timeout / 1000)))
                    .getMessage();
            LOG4J_LOGGER.error(errorMessage);
            throw new BEEPTimeoutException(errorMessage);
        }
        waitForReplyOrComplete(timeout);
        return (replies.size() > 0);
    }

    /**
     * Blocks until another rpy, err, or ans comes in or the rpy with the NUL
     * <code>messageno</code> attribute of <code>no</code> comes in.
     * 
     * @param timeout The number of milliseconds to wait for another message.  If
     *                0, never timeout.
     * @throws BEEPInterruptedException Thread interrupted waiting for message.
     * @throws BEEPTimeoutException Message timed out.
     * 
     */
    private void waitForReplyOrComplete(long timeout)
            throws BEEPInterruptedException, BEEPTimeoutException {
        // The deadline is fixed once, before the loop, so repeated wakeups do not extend it. A
        // 5000 ms timeout started at 1000 gives 6000. With a timeout of 0, expireTime stays
        // unused.
        long expireTime = 0;
        if (timeout > 0) {
            expireTime = System.currentTimeMillis() + timeout;
        }
        try {
            // The condition is tested again after every return from wait, so a wake with no reply
            // and no completion waits again.
            while (replies.isEmpty() && !complete) {
                if (timeout > 0 && System.currentTimeMillis() >= expireTime) {
                    String errorMessage =
                            DalsalixMsg.TIMEDOUT_WAITING_FOR_REPLY_time
                                    .getInfaMessage((Long.valueOf(timeout
                                            / 1000))).getMessage();
                    LOG4J_LOGGER.error(errorMessage);
                    throw new BEEPTimeoutException(errorMessage);
                }
                // The full timeout is passed to each wait, and only the check above throws on
                // expiry.
                session.getWaitingThreadTracker().wait(this, timeout);
            }
        } catch (InterruptedException x) {
            // InterruptedException is rethrown as BEEPInterruptedException, which keeps only the
            // message text.
            throw new BEEPInterruptedException(x.getMessage());
        }
    }

    /**
     * Receives a rpy, err, or ans response to a <code>MessageMSG</code>. Do not
     * call this method explicitly. The rpy, err, or ans response is
     * asynchronously sent to this listener by the BEEP core.
     * 
     * @param  message
     *                the asynchronously delivered <code>Message</code>.
     */
    protected synchronized void setMessage(Message message) {
        // The reply is queued before notifying so that the woken waiter's loop test finds it.
        replies.add(message);
        session.getWaitingThreadTracker().notify(this);
    }

    /**
     * Receives a NUL reply to a <code>MessageMSG</code>. Do not call this
     * method explicitly. The NUL reply is asynchronously sent to this listener
     * by the BEEP core.
     * 
     * @param msg
     *                the NUL reply that was asynchronously delivered.
     */
    public synchronized void receiveNUL(Message msg) {
        // The NUL itself is never queued. Replies already queued stay available to getNextReply
        // and hasNext.
        complete = true;
        session.getWaitingThreadTracker().notify(this);
    }
}
