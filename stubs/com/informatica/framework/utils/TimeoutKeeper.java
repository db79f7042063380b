// A small stand-in for the outside library class TimeoutKeeper, written for this
// project from its callers.
package com.informatica.framework.utils;

/**
 * Keeps a deadline per thread, so code deep in a call can find how much time the caller has
 * left.
 */
public final class TimeoutKeeper {

    /** The absolute deadline of each thread, in System.currentTimeMillis() terms. */
    private static final ThreadLocal<Long> DEADLINE = new ThreadLocal<Long>();

    private TimeoutKeeper() {
    }

    /**
     * Sets the calling thread's deadline to now plus the given time.
     *
     * @param timeoutMillis the time allowed, in milliseconds
     */
    public static void setTimeout(long timeoutMillis) {
        DEADLINE.set(Long.valueOf(System.currentTimeMillis() + timeoutMillis));
    }

    /**
     * Removes the calling thread's deadline.
     */
    public static void clearTimeout() {
        DEADLINE.remove();
    }

    /**
     * Returns the time left before the calling thread's deadline.
     *
     * @return null when the calling thread has no deadline, otherwise the milliseconds left,
     *         which are zero or negative once the deadline has passed
     */
    public static Long updateAndGetRemainingTime() {
        Long deadline = DEADLINE.get();
        if (deadline == null) {
            return null;
        }
        return Long.valueOf(deadline.longValue() - System.currentTimeMillis());
    }
}
