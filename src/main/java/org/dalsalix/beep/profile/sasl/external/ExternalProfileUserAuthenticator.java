/*
 * Runs one SASL EXTERNAL exchange over a BEEP channel, in either the initiating or the listening
 * role. The initiator calls started, then sendIdentity, which sends an authinfo XML element inside
 * a Blob. The reply arrives in receiveRPY, which records its status and data and wakes the thread
 * blocked in waitForReply; waitForReply then throws unless the reply said complete. On the
 * listening side, started installs this object as the channel's request handler. receiveMSG then
 * parses the incoming authinfo element, checks it through the UserAuthenticator and answers with a
 * complete Blob or an error Blob. The state field makes started a one-time precondition for
 * handling any MSG.
 */
package org.dalsalix.beep.profile.sasl.external;

import com.informatica.framework.utils.TimeoutKeeper;
import com.informatica.pcsf.authenticationframework.AuthenticationException;
import com.informatica.pcsf.authenticationframework.AuthenticationInfo;
import com.informatica.pcsf.authenticationframework.AuthenticatorNotAvailableException;
import com.informatica.pcsf.authenticationframework.UserAuthenticator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dalsalix.beep.DalsalixMsg;
import org.dalsalix.beep.core.AbortChannelException;
import org.dalsalix.beep.core.BEEPException;
import org.dalsalix.beep.core.BEEPTimeoutException;
import org.dalsalix.beep.core.Channel;
import org.dalsalix.beep.core.Message;
import org.dalsalix.beep.core.MessageMSG;
import org.dalsalix.beep.core.ReplyListener;
import org.dalsalix.beep.core.RequestHandler;
import org.dalsalix.beep.core.SessionCredential;
import org.dalsalix.beep.core.SessionImpl;
import org.dalsalix.beep.core.StringOutputDataStream;
import org.dalsalix.beep.profile.sasl.Blob;
import org.dalsalix.beep.profile.sasl.SASLAuthenticatorNotAvailableException;
import org.dalsalix.beep.profile.sasl.SASLException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * External Profile User Authenticator.
 */
class ExternalProfileUserAuthenticator implements RequestHandler,
    ReplyListener {

    /**
     * Values held in state: started moves it from UNKNOWN to STARTED, and a successful receiveMSG
     * moves it from STARTED to COMPLETE.
     */
    static final int STATE_UNKNOWN = 0; // initial state, unknown
    static final int STATE_STARTED = 1; // channel has been started
    static final int STATE_COMPLETE = 2; // authentication succeeded
    static final int STATE_ABORT = 3; // authentication aborted


    static final String ERR_UUM_AUTH_STATE =
        "Authentication Failure: Illegal UUM Authentication State Transition";
    static final String ERR_UUM_UNEXPECTED_MESSAGE =
        "Unexpected SASL-UUM Message";

    private Log log = LogFactory.getLog(this.getClass());

    private int state; // authentication state
    private SASLExternalProfile saslProfile; // listener
    private Channel channel; // channel for this authentication
    /**
     * Set only by the two-argument constructor and used only by authenticateUser on the listening
     * side, so an instance built for the initiator never consults it.
     */
    private UserAuthenticator authenticator;

    // authenticated user name
    private String userName = null;

    // hold onto the reply
    private String replyData = null;

    /**
     * Both flags are written by receiveRPY on the thread that delivers the reply and read by
     * waitForReply; replyReceived is set while holding this object's lock, which is also the lock
     * waitForReply waits under.
     */
    private boolean replyReceived = false;
    private boolean authSucceeded =false;

    /**
     * Marker prefix on error text. receiveMSG puts it in front of the message it sends back, and
     * throwException strips it to choose the exception type. For example, a reason of
     * "[AuthenticationProviderNotAvailable]down" becomes a SASLAuthenticatorNotAvailableException
     * whose message is "down".
     */
    private static final String AUTH_PROVIDER_NOT_AVAILABLE = "[AuthenticationProviderNotAvailable]";

    private static final String XML_TAG_AUTH_INFO = "authinfo";
    private static final String XML_TAG_USER_NAME = "username";
    private static final String XML_TAG_NAMESPACE = "namespace";
    private static final String XML_TAG_PASSWORD  = "password";
    private static final String XML_TAG_CREDENTIAL = "credential";
    private static final String XML_TAG_RESPONSE_TIMEOUT = "responseTimeout";


    /**
     * Initiator-side instance, created by SASLExternalProfile.authenticate; it needs no
     * UserAuthenticator.
     */
    ExternalProfileUserAuthenticator(SASLExternalProfile profile) {
        saslProfile = profile;
    }

    /**
     * Listener-side instance, created by SASLExternalProfile.startChannel.
     */
    ExternalProfileUserAuthenticator(SASLExternalProfile profile, UserAuthenticator auth) {
        saslProfile = profile;
        authenticator = auth;
    }

    /**
     * ANS, ERR and NUL replies are not part of this exchange, so each of them ends the whole
     * session, not just the channel.
     */
    public void receiveANS(Message message) throws AbortChannelException {
        // terminate
        message.getChannel().getSession().terminate(ERR_UUM_UNEXPECTED_MESSAGE);
    }


    public void receiveERR(Message message) throws AbortChannelException {
        // terminate
        message.getChannel().getSession().terminate(ERR_UUM_UNEXPECTED_MESSAGE);
    }


    public void receiveNUL(Message message) throws AbortChannelException {
        // terminate
        message.getChannel().getSession().terminate(ERR_UUM_UNEXPECTED_MESSAGE);
    }


    // receiving RPY is for the initiator
    public void receiveRPY(Message message) throws AbortChannelException {
        // The reply body is read as a single Blob, and its status decides the outcome. "abort"
        // keeps the peer's error text in replyData. "complete" turns the data into the local
        // credential. Any other or missing status replaces replyData with a fixed message.
        try {
            log.debug("ExternalProfileUserAuthenticator.receiveRPY");
            Blob blob = null;
            InputStream is = message.getDataStream().getInputStream();
            try {
                // If reading fails or the text is not a valid Blob, replyData takes the exception
                // message and the method returns early; the finally block still wakes the waiter
                // and ends the session.
                int limit = is.available();
                byte[] buff = new byte[limit];
                is.read(buff);
                blob = new Blob(new String(buff));
            } catch (IOException e) {
                replyData = e.getMessage();
                return;
            } catch (SASLException s) {
                replyData = s.getMessage();
                return;
            }

            // Check if we have got an abort or complete

            String replyStatus = blob.getStatus();
            replyData = blob.getData();

            if(replyStatus !=null && replyStatus.equals("abort")) {
                log.debug("ExternalProfileUserAuthenticator.receiveRPY got an abort reply from server. Error =>" +replyData);
            } else if(replyStatus !=null && replyStatus.equals("complete")) {
                authSucceeded = true;
                SessionCredential sessionCredential = new SessionCredential();
                sessionCredential.setCredential(replyData);
                // The local credential stored here is what SASLExternalProfile.authenticate checks
                // after waitForReply returns.
                saslProfile.finishInitiatorAuthentication(sessionCredential, channel.getSession());
            } else {
                replyData = DalsalixMsg.SASL_STATUS_NULL.getInfaMessage().getMessage();
            }
        } finally {
            // Runs on every path, including the early returns, so a thread in waitForReply is
            // always released. The notify goes through the same session tracker that waitForReply
            // waits on.
            synchronized (this) {
                replyReceived = true;
                ((SessionImpl)channel.getSession()).getWaitingThreadTracker().notify(this);
            }
            // Any outcome other than complete terminates the session with replyData as the reason,
            // after the waiter has been woken.
            if(!authSucceeded) channel.getSession().terminate(replyData);

        }
    }

    // receiving MSG is for the listener
    public void receiveMSG(MessageMSG message) {
        try {
            log.debug("ExternalProfileUserAuthenticator.receiveMSG");
            String data = null;
            Blob blob = null;
            // A MSG that arrives in any state other than STARTED is refused. throwException raises
            // a SASLException, and the catch at the end of this method answers it with an error
            // Blob.
            if (state != STATE_STARTED)
                throwException(ERR_UUM_AUTH_STATE, null);
            try {
                InputStream is = message.getDataStream().getInputStream();
                int limit = is.available();
                byte[] buff = new byte[limit];
                is.read(buff);
                blob = new Blob(new String(buff));
                data = blob.getData();
            } catch (IOException e) {
                // A null reason makes throwException wrap the IOException in a plain
                // SASLException, which is then handled by the final catch.
                throwException(null, e);
            }

            // the identity is sent as an authinfo element whose attributes
            // carry either the credential or namespace, username and password
            SessionCredential cred = authenticateUser(data);

            ((SessionImpl) channel.getSession()).setPeerCredential(cred);
            // The state becomes COMPLETE only after the peer credential has been stored on the
            // session.
            state = STATE_COMPLETE;
            if (log.isDebugEnabled()) {
                log.debug(channel.getSession() + " is valid for\n"
                    + cred.toString());
            }
            try {
                // The reply carries the credential string taken from the AuthenticationInfo; the
                // initiator's receiveRPY stores that string as its local credential.
                message.sendRPY(
                    new StringOutputDataStream(
                        new Blob(Blob.STATUS_COMPLETE, cred
                            .getAuthenticationInfo()
                            .getCredential())
                            .toString()));
                // Removing the handler means later MSGs on this channel no longer reach this
                // object.
                channel.setRequestHandler(null);
            } catch (BEEPException e) {
                // The credential was already set, but the reply could not be delivered, so the
                // listener authentication is marked failed and the session is ended.
                saslProfile.failListenerAuthentication(channel.getSession(), userName);
                // the connection was probably lost, terminate session
                message.getChannel().getSession().terminate(e.getMessage());
            }
        } catch (SASLAuthenticatorNotAvailableException st) {
            // Caught before the general SASLException so that the reply carries the marker prefix.
            try {
                saslProfile.failListenerAuthentication(channel.getSession(), userName);
                // The prefix lets the initiator's throwException rebuild the not-available
                // exception from the reply data it receives.
                Blob reply = new Blob(1, AUTH_PROVIDER_NOT_AVAILABLE + st.getMessage());
                message.sendRPY(new StringOutputDataStream(reply.toString()));
            } catch (BEEPException x) {
                // the connection was probably lost, terminate session
                message.getChannel().getSession().terminate(st.getMessage());
            }
        } catch (SASLException s) {
            try {
                saslProfile.failListenerAuthentication(channel.getSession(), userName);
                // Any other authentication or parsing failure is answered with its plain message.
                Blob reply = new Blob(1, s.getMessage());
                message.sendRPY(new StringOutputDataStream(reply.toString()));
            } catch (BEEPException x) {
                // the connection was probably lost, terminate session
                message.getChannel().getSession().terminate(s.getMessage());
            }
        }
    }

    /**
     * Parses the identity with a pooled DocumentBuilder and requires authinfo as the root element.
     * It authenticates with the credential attribute if that is present, and otherwise with
     * namespace, username and password. Any failure is converted to a SASLException or
     * SASLAuthenticatorNotAvailableException.
     */
    private SessionCredential authenticateUser(String data) throws SASLException {
        SessionCredential cred = new SessionCredential();
        AuthenticationInfo authInfo = null;

        DocumentBuilder builder = null;
        Document doc = null;

        DocumentBuilderPoolManager poolManager = DocumentBuilderPoolManager.getInstance();

        try {
            //Get the builder from the pool
            builder = poolManager.getDocumentBuilder();

            doc = builder.parse(new ByteArrayInputStream(data.getBytes()));

            // sanity check
            if (doc == null)
                throw new SASLException("Failed to parse XML");

        } catch (ParserConfigurationException e) {
            throw new SASLException(e);
        } catch (SAXException e) {
            throw new SASLException(e);
        } catch (IOException e) {
            throw new SASLException(e);
        } finally {
            //We are done with the document builder, return it to the pool
            if (builder != null)
                poolManager.releaseDocumentBuilder(builder);
        }

        Element topElement = doc.getDocumentElement();

        //check top level element to be authinfo
        if (!topElement.getTagName().equals(XML_TAG_AUTH_INFO))
            throw new SASLException("Failed to parse XML");

        //read the identity attributes
        String  credential = getAttributeValue(topElement, XML_TAG_CREDENTIAL);
        String  username = getAttributeValue(topElement, XML_TAG_USER_NAME);
        String namespace = getAttributeValue(topElement, XML_TAG_NAMESPACE);
        String password = getAttributeValue(topElement, XML_TAG_PASSWORD);
        String  responseTimeoutValue = getAttributeValue(topElement, XML_TAG_RESPONSE_TIMEOUT);


        // A missing responseTimeout is passed to the authenticator as 0; responseTimeout="5000" is
        // passed as 5000L.
        long responseTimeout = 0;
        if(responseTimeoutValue !=null) {
            responseTimeout = Long.parseLong(responseTimeoutValue);
        }
        try {

            // The credential takes precedence: when it is present, any namespace, username or
            // password attributes are ignored.
            if(credential !=null) {
                authInfo = authenticator.authenticateCredential(credential, responseTimeout);
            }else {
                authInfo = authenticator.authenticateUser(namespace,username,password, responseTimeout);
            }
        } catch (AuthenticatorNotAvailableException ae) {
            throw new SASLAuthenticatorNotAvailableException(ae.getMessage());
        } catch (AuthenticationException e) {
            throw new SASLException(e.getMessage());
        }

        //Build the SessionCredential
        cred.setAuthenticationInfo(authInfo);
        return cred;
    }

    private String getAttributeValue(Element element, String attributeName) {
        // The DOM getAttribute returns an empty string for a missing attribute, so this helper
        // treats absent and empty attributes alike as null.
        String attrValue = element.getAttribute(attributeName);
        if (attrValue == null || attrValue.isEmpty())
            return null;
        return attrValue;
    }

    // escapes a value for use inside a double-quoted XML attribute
    private static String escapeAttribute(String value) {
        // Escapes the five characters that are special in XML, so a value cannot close the
        // attribute early. For example, a"b<c becomes a&quot;b&lt;c, and a null value stays null.
        if (value == null)
            return null;
        StringBuffer out = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '&': out.append("&amp;"); break;
            case '<': out.append("&lt;"); break;
            case '>': out.append("&gt;"); break;
            case '"': out.append("&quot;"); break;
            case '\'': out.append("&apos;"); break;
            default: out.append(c);
            }
        }
        return out.toString();
    }

    void started(Channel ch) throws SASLException {
        log.debug("Starting ExternalProfileUserAuthenticator");
        // A second call throws before the channel is replaced.
        if (state == STATE_UNKNOWN)
            state = STATE_STARTED;
        else
            throw new SASLException(ERR_UUM_AUTH_STATE);
        channel = ch;
        // SASLExternalProfile.startChannel has already set this handler; setting it here also
        // covers the initiator's path.
        channel.setRequestHandler(this);
    }


    void sendIdentity(String namespace,String username, String password,String credential)
        throws SASLException {
        log.debug("ExternalProfileUserAuthenticator sending Identities");

        // With credential "abc" and a remaining time of 3000, the text built is <authinfo
        // credential="abc" responseTimeout="3000" />; without a credential, the namespace,
        // username and password attributes are written instead.
        StringBuffer s = new StringBuffer();
        s.append("<" + XML_TAG_AUTH_INFO + " ");

        // A null value means no deadline. In that case, responseTimeout is not written and the
        // send has no timeout.
        Long remainingTime = TimeoutKeeper.updateAndGetRemainingTime();

        if(credential !=null) {
            s.append(XML_TAG_CREDENTIAL ).append("=\"" ).append(escapeAttribute(credential)).append("\" ");
        } else {
            s.append(XML_TAG_NAMESPACE ).append("=\"" ).append(escapeAttribute(namespace)).append("\" ");
            s.append(XML_TAG_USER_NAME).append("=\"" ).append(escapeAttribute(username)).append("\" ");
            s.append(XML_TAG_PASSWORD).append("=\"" ).append(escapeAttribute(password)).append("\" ");

        }

        if(remainingTime !=null) {
            s.append(XML_TAG_RESPONSE_TIMEOUT).append("=\"").append(remainingTime).append("\" ");
        }
        s.append("/>" );


        // Only the namespace and username are logged; the password is not.
        if (log.isDebugEnabled()) {
            log.debug("ExternalProfileUserAuthenticator Using Identity for namespace =>" + namespace
                + "<= username =>" + username + "<=");
        }
        Blob blob = new Blob(Blob.STATUS_NONE,s.toString());
        try {

            // Passing this as the reply listener routes the peer's answer to receiveRPY.
            if(remainingTime !=null) {
                channel.sendMSG(new StringOutputDataStream(blob.toString()), this,remainingTime);
            } else {
                channel.sendMSG(new StringOutputDataStream(blob.toString()), this);
            }
        } catch (BEEPTimeoutException e) {
            // A send timeout is reported as provider-not-available; other send failures become a
            // plain SASLException.
            throwException(null, e);
        } catch (BEEPException e) {
            throwException(null, e);
        }
    }


    /**
     * Always throws, so no code after a call to it runs. Reasons with the marker prefix and BEEP
     * timeouts map to SASLAuthenticatorNotAvailableException; everything else maps to
     * SASLException.
     */
    void throwException(String reason, Exception e)
        throws SASLException {
        log.error("Inside ExternalProfileUserAuthenticator.throwException received: " + reason);
        if(reason !=null && reason.startsWith(AUTH_PROVIDER_NOT_AVAILABLE)) {
            throw new SASLAuthenticatorNotAvailableException(
                reason.substring(AUTH_PROVIDER_NOT_AVAILABLE.length()),e);
        } else if(e instanceof BEEPTimeoutException) {
            String message = DalsalixMsg.TIME_OUT_DURING_AUTH_msg.getInfaMessage(e.getMessage()).getMessage();
            throw new SASLAuthenticatorNotAvailableException(message ,e);
        } else {
            throw new SASLException(reason,e);
        }
    }
    /**
     * Holds the last error text or the credential string from the reply.
     */
    public String getReplyData() {
        return replyData;
    }


    /**
     * Must follow sendIdentity. It waits under this object's lock until receiveRPY sets
     * replyReceived, and then throws unless the reply was complete.
     */
    public void waitForReply() throws SASLException {
        // Wait for the reply
        try {
            synchronized (this) {
                // Read once, before the loop, only to build the timeout message; that value
                // divided by 1000 is what the message reports.
                Long totalRemainingTime = TimeoutKeeper.updateAndGetRemainingTime();
                while(!replyReceived) {
                    // Recomputed on every pass, so an early wake-up shortens the next wait instead
                    // of restarting it.
                    Long remainingTime = TimeoutKeeper.updateAndGetRemainingTime();
                    if(remainingTime !=null) {
                        // Check if we timed out.
                        if(remainingTime<=0) {
                            String errorMessage = DalsalixMsg.TIMEDOUT_WAITING_FOR_REPLY_time.getInfaMessage(totalRemainingTime/1000).getMessage();
                            log.error(errorMessage);
                            // The timeout passes through throwException and therefore surfaces as
                            // SASLAuthenticatorNotAvailableException.
                            throwException(null, new BEEPTimeoutException(errorMessage));
                        }
                        ((SessionImpl)channel.getSession()).getWaitingThreadTracker().wait(this, remainingTime);
                    } else {
                        ((SessionImpl)channel.getSession()).getWaitingThreadTracker().wait(this);
                    }
                }
            }
        } catch (InterruptedException e) {
            // An interrupted wait is reported as a session-terminated authentication failure.
            throwException(DalsalixMsg.AUTH_FAILED_SESSION_TERMINATED.getInfaMessage().getMessageWithCode(),null);
        }
        // The reply text becomes the reason, so an abort whose data starts with the marker prefix
        // yields the not-available exception.
        if(!authSucceeded) throwException(replyData,null);
    }
}
