package org.dalsalix.beep.core.event;

import org.dalsalix.beep.core.Session;

/**
 * A session was reset. No reset exists in this library, so it is never fired.
 */
public class SessionResetEvent extends SessionEvent {

    private static final long serialVersionUID = -5906616542380916146L;

    /**
     * @param session the session the event is about
     */
    public SessionResetEvent(Session session) {
        super(session);
    }
}
