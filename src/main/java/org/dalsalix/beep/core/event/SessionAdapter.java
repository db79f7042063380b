package org.dalsalix.beep.core.event;

/**
 * 
 * <p> An adapter that allows a SessionListener to be created by only
 * overriding the necessary methods.</p>
 *
 *
 */
public class SessionAdapter implements SessionListener {

    /**
     * Receives notification that a greeting has been received
     * @param e 
     */
    public void greetingReceived(SessionEvent e) {}

    /**
     * Receives notification that a session has been closed.
     * @param e
     */
    public void sessionClosed(SessionEvent e) {}

    /**
     * Receives notification that a session has had a reset command
     * issued.
     * @param e
     */
    public void sessionReset(SessionResetEvent e) {}
}
