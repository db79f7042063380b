package org.dalsalix.beep.core;

import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks the threads waiting on ReplyListeners so that they can be
 * interrupted.
 *
 */
public class WaitingThreadTracker {

    /**
     * Stores the Thread that called the wait method on the associated
     * ReplyListener.
     */
    private ConcurrentHashMap<ReplyListener, Thread> waitingThreads =
        new ConcurrentHashMap<ReplyListener, Thread>();

    /**
     * Indicates whether new calls to the wait method are allowed.  Once
     * {@link #interruptWaitingThreads()} is called, subsequent wait
     * invocations are interrupted, so there is no chance of a user
     * blocking indefinitely on a wait method.
     */
    private boolean newThreadAllowed = true;

    /**
     * ReplyListeners that were interrupted while no thread was waiting on
     * them; the next wait on one of them is interrupted.
     */
    private HashSet<ReplyListener> interruptedReplyListeners =
        new HashSet<ReplyListener>();

    /**
     * Calls the object's wait method tracking which thread
     * called the method.
     *
     * @throws InterruptedException If the object or all waiting threads
     *                              have been interrupted through this
     *                              tracker, or the thread is interrupted
     *                              while waiting
     */
    public void wait(ReplyListener objectToWaitOn)
        throws InterruptedException {

        // A timeout of 0 waits with no time limit.
        wait(objectToWaitOn, 0);

    }

    /**
     * Calls the object's wait method tracking which thread called the method.
     * The calling thread will be released if a notify is called or the
     * waitTimeMillis time is reached.
     *
     * @param waitTimeMillis - When this time is reached the thread will be
     *                         released
     * @throws InterruptedException If the object or all waiting threads
     *                              have been interrupted through this
     *                              tracker, or the thread is interrupted
     *                              while waiting
     */
    public void wait(ReplyListener objectToWaitOn, long waitTimeMillis)
        throws InterruptedException {

        // The caller must hold the listener's monitor, as Object.wait requires.
        // interruptReplyListener needs the same monitor, so it cannot run between registering the
        // thread and the wait releasing the monitor.
        assert Thread.holdsLock(objectToWaitOn);
        assert !waitingThreads.containsKey(objectToWaitOn);

        // Checking and registering under this tracker's lock keeps interruptWaitingThreads from
        // running between the check and the put.
        synchronized (this) {
            // Removing the entry consumes the pending interrupt, so only the next wait on this
            // listener throws.
            if (interruptedReplyListeners.remove(objectToWaitOn)) {
                throw new InterruptedException();
            }
            if (!newThreadAllowed) {
                throw new InterruptedException();
            }
            waitingThreads.put(objectToWaitOn, Thread.currentThread());
        }
        try {
            // wait for reply
            objectToWaitOn.wait(waitTimeMillis);
        } finally {
            // The entry is removed on timeout, notify or interrupt, so the same listener may be
            // waited on again.
            waitingThreads.remove(objectToWaitOn);
        }
    }

    /**
     * Calls the notify method for the object and removes the thread
     * waiting on it from the tracker
     *
     */

    public void notify(ReplyListener objectToNotify) {
        assert Thread.holdsLock(objectToNotify);

        // With the entry gone, a later interruptReplyListener records a pending interrupt instead
        // of interrupting the woken thread.
        waitingThreads.remove(objectToNotify);
        objectToNotify.notify();
    }

    /**
     * Interrupts the thread waiting on objectToInterrupt or, if no thread
     * is waiting on it, makes the next wait on it throw
     * <code>InterruptedException</code>.  Does nothing once
     * {@link #interruptWaitingThreads()} has been called.
     *
     * @param objectToInterrupt - The object whose waiting thread is interrupted
     */
    public void interruptReplyListener(ReplyListener objectToInterrupt) {
        assert Thread.holdsLock(objectToInterrupt);

        synchronized (this) {
            if (!newThreadAllowed) {
                return;
            }
            Thread t = waitingThreads.remove(objectToInterrupt);
            if (t != null) {
                t.interrupt();
            } else {
                interruptedReplyListeners.add(objectToInterrupt);
            }
        }
    }

    /**
     * Interrupts all current waiting threads and refuses new ones
     *
     */
    public void interruptWaitingThreads() {
        synchronized (this) {
            // Clearing the flag before interrupting, under the same lock as wait's check, means no
            // thread can register after the sweep.
            newThreadAllowed = false;
            for (Thread t : waitingThreads.values()) {
                t.interrupt();
            }
            waitingThreads.clear();
            // Pending interrupts are not needed now that every later wait throws.
            interruptedReplyListeners.clear();
        }
    }

}
