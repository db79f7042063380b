/*
 * Checks SASL EXTERNAL between a loopback initiator and listener. The listener side authenticates
 * through Directory. Directory answers from fixed names and keeps the last timeout it was handed,
 * so the deadline test can see what a TimeoutKeeper setting turned into. The initiator side starts
 * the exchange through a profile built with no authenticator, calling authenticateUser or
 * authenticateCredential. Results are read from the local and peer credentials of both sessions,
 * or from the exact exception class that reaches the caller.
 */
package org.dalsalix.beep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.informatica.framework.utils.TimeoutKeeper;
import com.informatica.pcsf.authenticationframework.AuthenticationException;
import com.informatica.pcsf.authenticationframework.AuthenticationInfo;
import com.informatica.pcsf.authenticationframework.AuthenticatorNotAvailableException;
import com.informatica.pcsf.authenticationframework.UserAuthenticator;

import org.dalsalix.beep.Loopback.Events;
import org.dalsalix.beep.core.Session;
import org.dalsalix.beep.core.SessionImpl;
import org.dalsalix.beep.profile.ProfileConfiguration;
import org.dalsalix.beep.profile.sasl.InvalidParameterException;
import org.dalsalix.beep.profile.sasl.SASLAuthenticatorNotAvailableException;
import org.dalsalix.beep.profile.sasl.SASLException;
import org.dalsalix.beep.profile.sasl.external.SASLExternalProfile;
import org.dalsalix.beep.transport.tcp.TCPNonBlockingSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * SASL EXTERNAL with user and password, with a credential, and under a
 * caller's deadline.
 */
public class SASLTest {

    /** Knows alice; "down" is unavailable; "slow" answers after 20 seconds */
    static class Directory implements UserAuthenticator {
        /**
         * Holds the last timeout passed in, or -1 before any call; it is volatile because the test
         * thread reads a value written by an authentication call.
         */
        volatile long responseTimeout = -1;

        public AuthenticationInfo authenticateUser(String namespace, String userName,
            String password, long responseTimeout) throws AuthenticationException {
            this.responseTimeout = responseTimeout;
            // Checked before the password, so "down" is unavailable whatever password comes with
            // it.
            if ("down".equals(userName)) {
                throw new AuthenticatorNotAvailableException("directory down");
            }
            if ("slow".equals(userName)) {
                try {
                    // Twenty seconds, twice the 10-second bound the deadline test allows, so that
                    // test passes only if the caller gives up first.
                    Thread.sleep(20000);
                } catch (InterruptedException e) {
                    throw new AuthenticatorNotAvailableException("interrupted");
                }
                return new AuthenticationInfo("cred-slow");
            }
            // All three fields must match; anything else, including a null password, ends in a
            // plain AuthenticationException.
            if ("ns".equals(namespace) && "alice".equals(userName) && "secret".equals(password)) {
                return new AuthenticationInfo("cred-alice");
            }
            throw new AuthenticationException("bad user or password");
        }

        public AuthenticationInfo authenticateCredential(String credential, long responseTimeout)
            throws AuthenticationException {
            this.responseTimeout = responseTimeout;
            if ("cred-alice".equals(credential)) {
                return new AuthenticationInfo("cred-alice");
            }
            throw new AuthenticationException("bad credential");
        }
    }

    private Loopback loopback;

    private Directory directory = new Directory();

    private TCPNonBlockingSession initiator;

    /**
     * Built with no authenticator, because it only starts the exchange from the initiator's side.
     */
    private final SASLExternalProfile sasl = new SASLExternalProfile(null);

    @Before
    public void setUp() throws Exception {
        loopback = new Loopback();
        // Added to the listener's registry before listen, so the listener's greeting advertises
        // it.
        loopback.registry.addStartChannelListener(SASLExternalProfile.URI,
            new SASLExternalProfile(directory).init(SASLExternalProfile.URI,
                new ProfileConfiguration()));
        initiator = loopback.initiate(loopback.listen());
    }

    @After
    public void tearDown() {
        loopback.close();
    }

    @Test
    public void userAndPasswordAuthenticateBothSides() throws Exception {
        // Taken before authenticating, so far.session is the listener peer whose peer credential
        // is checked below.
        Events far = loopback.listenerEvents();
        Session session = sasl.authenticateUser(initiator, "ns", "alice", "secret");
        assertSame(initiator, session);
        // The credential the directory returned reaches both ends: as local on the initiator and
        // as peer on the listener.
        assertEquals("cred-alice", session.getLocalCredential().getCredential());
        assertEquals("cred-alice",
            far.session.getPeerCredential().getAuthenticationInfo().getCredential());
    }

    @Test
    public void wrongPasswordFailsAndEndsBothSessions() throws Exception {
        Events near = loopback.initiatorEvents();
        Events far = loopback.listenerEvents();
        try {
            sasl.authenticateUser(initiator, "ns", "alice", "wrong");
            fail();
        } catch (SASLException expected) {
            // Must be exactly SASLException, not a subclass such as
            // SASLAuthenticatorNotAvailableException.
            assertEquals(SASLException.class, expected.getClass());
        }
        // A failed authentication ends the session on both ends, and the initiator's is left
        // ABORTED.
        assertEquals("closed", near.await("closed"));
        assertEquals(SessionImpl.SESSION_STATE_ABORTED, initiator.getState());
        assertEquals("closed", far.await("closed"));
    }

    @Test
    public void unavailableAuthenticatorIsReported() throws Exception {
        try {
            sasl.authenticateUser(initiator, "ns", "down", "secret");
            fail();
        } catch (SASLAuthenticatorNotAvailableException expected) {
            // The directory's message reaches the caller unchanged.
            assertEquals("directory down", expected.getMessage());
        }
    }

    @Test
    public void nullFieldsAreRefused() throws Exception {
        try {
            sasl.authenticateUser(initiator, "ns", "alice", null);
            fail();
        } catch (InvalidParameterException expected) {
            // refused before any channel is started
        }
        try {
            sasl.authenticateCredential(initiator, null);
            fail();
        } catch (InvalidParameterException expected) {
            // likewise
        }
    }

    @Test
    public void credentialAuthenticates() throws Exception {
        Session session = sasl.authenticateCredential(initiator, "cred-alice");
        assertSame(initiator, session);
        assertEquals("cred-alice", session.getLocalCredential().getCredential());
    }

    @Test
    public void deadlineIsForwardedAndEnforced() throws Exception {
        try {
            TimeoutKeeper.setTimeout(10000);
            sasl.authenticateUser(initiator, "ns", "alice", "secret");
            // A 10000 ms deadline must reach the directory as a positive timeout no larger than
            // 10000; the test allows it to be less.
            assertTrue(directory.responseTimeout > 0);
            assertTrue(directory.responseTimeout <= 10000);

            // With 500 ms allowed, "slow" must be given up and reported as unavailable well before
            // its 20-second sleep ends.
            TimeoutKeeper.setTimeout(500);
            long start = System.currentTimeMillis();
            try {
                sasl.authenticateUser(initiator, "ns", "slow", "secret");
                fail();
            } catch (SASLAuthenticatorNotAvailableException expected) {
                assertTrue(System.currentTimeMillis() - start < 10000);
            }
        } finally {
            // Cleared in finally so the deadline cannot reach later calls.
            TimeoutKeeper.clearTimeout();
        }
    }
}
