package org.dalsalix.beep.profile.sasl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dalsalix.beep.core.Session;
import org.dalsalix.beep.core.SessionCredential;
import org.dalsalix.beep.core.SessionImpl;

/**
 * Base class of the SASL profiles. It stores the outcome of an
 * authentication as a credential of the session: the initiator's side keeps
 * the credential it obtained as the local credential, and the listener's
 * side keeps the credential of the authenticated peer as the peer
 * credential.
 * <p>
 * The session given to these methods must be a {@link SessionImpl}.
 */
public abstract class SASLProfile {

    private Log log = LogFactory.getLog(this.getClass());

    /**
     * Clears a credential of the session. With a profile given, the session
     * is the listener's side and its peer credential is cleared; with
     * <code>null</code>, the session is the initiator's side and its local
     * credential is cleared.
     *
     * @param session the session whose credential is cleared
     * @param profile the profile on whose behalf the peer credential is
     *        cleared, or null to clear the local credential
     */
    protected void clearCredential(Session session, SASLProfile profile) {
        if (profile != null) {
            log.debug("Clearing the peer credential of the session");
            ((SessionImpl) session).setPeerCredential(null);
        } else {
            log.debug("Clearing the local credential of the session");
            ((SessionImpl) session).setLocalCredential(null);
        }
    }

    /**
     * Ends a successful authentication on the initiator's side by setting
     * the local credential of the session.
     *
     * @param cred the local credential to set
     * @param session the session associated with this credential
     */
    protected void finishInitiatorAuthentication(SessionCredential cred,
                                                 Session session) {
        log.debug("Setting the local credential of the session");
        ((SessionImpl) session).setLocalCredential(cred);
    }

    /**
     * Ends a successful authentication on the listener's side by setting
     * the peer credential of the session.
     *
     * @param cred the peer's credential to set
     * @param session the session associated with this credential
     * @throws SASLException if the credential cannot be set
     */
    protected void finishListenerAuthentication(SessionCredential cred,
                                                Session session) throws SASLException {
        log.debug("Setting the peer credential of the session");
        ((SessionImpl) session).setPeerCredential(cred);
    }

    /**
     * Ends a failed authentication on the listener's side by clearing the
     * peer credential of the session.
     *
     * @param session the session associated with the channel used for
     *        authentication
     */
    protected void failListenerAuthentication(Session session) {
        log.debug("Authentication failed, clearing the peer credential of the session");
        ((SessionImpl) session).setPeerCredential(null);
    }
}
