package org.dalsalix.beep.core.event;

import java.util.EventListener;

/**
 * An interface to receive notification about events that
 * occur within a session.
 * 
 */
public interface SessionListener extends EventListener {
    /**
     * Receives notification that a session has been closed.
     */
    public void sessionClosed(SessionEvent e);

    /**
     * Receives notification that a session has had a reset command
     * issued.
     */
    public void sessionReset(SessionResetEvent e);

    /**
     * Receives notification that a greeting has been received.
     */
    public void greetingReceived(SessionEvent e);
}
