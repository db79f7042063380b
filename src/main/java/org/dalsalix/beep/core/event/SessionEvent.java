package org.dalsalix.beep.core.event;

import java.util.EventObject;

import org.dalsalix.beep.core.Session;

/**
 * Something happened to a session; its source is the session.
 */
public class SessionEvent extends EventObject {

    private static final long serialVersionUID = 3514337461232089717L;

    /**
     * @param session the session the event is about
     */
    public SessionEvent(Session session) {
        super(session);
    }
}
