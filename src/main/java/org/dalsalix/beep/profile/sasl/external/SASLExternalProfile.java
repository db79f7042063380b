/*
 * Provides the SASL EXTERNAL profile for BEEP sessions and runs it in both roles through
 * ExternalProfileUserAuthenticator. As listener, startChannel can require an encrypted session,
 * clears the session credential and hands the channel to a new authenticator backed by the
 * UserAuthenticator. As initiator, authenticateUser and authenticateCredential check their
 * arguments and call authenticate. authenticate opens a channel, sends the identity and blocks
 * until the reply, then returns the same session. The finish and fail methods are the callbacks
 * the authenticator uses to record or undo credentials through SASLProfile.
 */
package org.dalsalix.beep.profile.sasl.external;

import com.informatica.pcsf.authenticationframework.UserAuthenticator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dalsalix.beep.DalsalixMsg;
import org.dalsalix.beep.core.BEEPException;
import org.dalsalix.beep.core.Channel;
import org.dalsalix.beep.core.CloseChannelException;
import org.dalsalix.beep.core.Session;
import org.dalsalix.beep.core.SessionCredential;
import org.dalsalix.beep.core.StartChannelException;
import org.dalsalix.beep.core.StartChannelListener;
import org.dalsalix.beep.profile.Profile;
import org.dalsalix.beep.profile.ProfileConfiguration;
import org.dalsalix.beep.profile.sasl.InvalidParameterException;
import org.dalsalix.beep.profile.sasl.SASLException;
import org.dalsalix.beep.profile.sasl.SASLProfile;

/**
 * SASL External Profile Implementation.
 */
public class SASLExternalProfile extends SASLProfile 
		implements StartChannelListener, Profile {
    
    public static final String URI = "http://iana.org/beep/SASL/EXTERNAL";

    private Log log = LogFactory.getLog(this.getClass());

    private UserAuthenticator authenticator;

    boolean encryptionMust = false;

    public static final String ERR_INVALID_ID =
        "Invalid or improperly formatted Identity information";

    public StartChannelListener init(String uri, ProfileConfiguration config)
        throws BEEPException {
        // Only a value equal to "true", ignoring case, turns this on; a missing property counts as
        // false.
        encryptionMust = Boolean.valueOf(config.getProperty("ENCRYPTION", "false"));
        return this;
    }
    
    public SASLExternalProfile(UserAuthenticator userAuthenticator) {
        authenticator = userAuthenticator;
    }

    public boolean advertiseProfile(Session session) throws BEEPException {
        return true;
    }

    public void startChannel(Channel channel, String encoding, String data)
        throws StartChannelException {
        log.debug("received request to start channel with SASL-External profile");

        Session session = channel.getSession();
        // When encryption is required and the session is not encrypted, the channel is refused
        // with code 451 before any credential is cleared.
        if(encryptionMust && !session.getTuningProperties().getEncrypted()){
        	throw new StartChannelException(451,DalsalixMsg.SECURE_SESSION_REQUIRED.getInfaMessage().getMessage());
        }

        clearCredential(session, this);
        ExternalProfileUserAuthenticator auth =
            new ExternalProfileUserAuthenticator(this, authenticator);
        try {
            // The handler is set before started, which sets it again; if started throws, the
            // failure is reported as start-channel code 450.
            channel.setRequestHandler(auth);
            auth.started(channel);
        } catch (SASLException x) {
            throw new StartChannelException(450, x.getMessage());
        }
        log.debug("Started a Channel with SASL-External profile");
    }

    public void closeChannel(Channel channel) throws CloseChannelException {
    }

    public Session authenticateUser(Session session, String namespace,
    		String userName, String password) throws SASLException {
        // All four arguments are required; the error message appends the userName as given.
        if (session != null && namespace!=null && userName != null && password !=null) {
            return authenticate(session, namespace,userName, password, null);
        } else {
            throw new InvalidParameterException(ERR_INVALID_ID + userName );
        }
    }

    public Session authenticateCredential(Session session, String credential) throws SASLException {
        if (session != null && credential !=null) {
            return authenticate(session, null, null, null,credential);
        } else {
            throw new InvalidParameterException(ERR_INVALID_ID);
        }
    }

    private Session authenticate(Session session, String namespace, String userName, String password, String credential)
        throws SASLException {

        // The old credential is cleared before the exchange starts.
        clearCredential(session, null);
        ExternalProfileUserAuthenticator auth =
            new ExternalProfileUserAuthenticator(this);
        Channel ch = null;
        try {
            ch = session.startChannel(URI, auth);
        } catch (BEEPException e) {
            // throwException always throws, so ch is set whenever the code reaches started.
            auth.throwException(null, e);
        }
        auth.started(ch);
        // The call order is fixed: started must come before sendIdentity, which must come before
        // waitForReply.
        auth.sendIdentity(namespace,userName, password,credential);
        // waitForReply throws if authentication failed
        auth.waitForReply();
        // receiveRPY sets this credential through finishInitiatorAuthentication; if it is absent
        // after a successful wait, the reply text is thrown as the reason.
        SessionCredential cred = session.getLocalCredential();
        if(cred == null)
            auth.throwException(auth.getReplyData(),null);
        return session;
    }

    /**
     * Set the local credential.
     * @param cred the local credential to set
     * @param s the session associated with this credential
     */
    protected void finishInitiatorAuthentication(SessionCredential cred,
                                                 Session s) {
        super.finishInitiatorAuthentication(cred, s);
    }


    /**
     * Set the peer's credential.
     * @param cred the credential to set.
     * @param s the session associated with this credential
     */
    protected void finishListenerAuthentication(SessionCredential cred,
                                                Session s) throws SASLException {
        super.finishListenerAuthentication(cred, s);
    }

    /**
     * Failure during authentication
     * @param session the session associated with the channel used for authentication.
     */
    protected void failListenerAuthentication(Session session,String userName) {
        // The userName is not passed on; only the session reaches SASLProfile.
        super.failListenerAuthentication(session);
    }

}
