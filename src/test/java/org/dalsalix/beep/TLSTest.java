/*
 * Runs TLS over loopback sessions and checks what it changes. setUp builds one SSLContext from a
 * PKCS12 store on the classpath, used for both key and trust. It also registers a TLS profile on
 * the listener whose start attaches a server SSLEngine to the session. startTLS does the
 * initiator's half: it starts that channel and attaches a client engine. The tests then echo over
 * the encrypted session and check the certificates in both sessions' credentials. They also repeat
 * resumed handshakes, push channel zero past half its window just as TLS starts, and make SASL
 * wait for encryption.
 */
package org.dalsalix.beep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.informatica.pcsf.authenticationframework.AuthenticationException;
import com.informatica.pcsf.authenticationframework.AuthenticationInfo;
import com.informatica.pcsf.authenticationframework.UserAuthenticator;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManagerFactory;

import org.dalsalix.beep.core.Channel;
import org.dalsalix.beep.core.Session;
import org.dalsalix.beep.core.StartChannelException;
import org.dalsalix.beep.core.StartChannelListener;
import org.dalsalix.beep.profile.ProfileConfiguration;
import org.dalsalix.beep.profile.sasl.external.SASLExternalProfile;
import org.dalsalix.beep.transport.tcp.TCPNonBlockingSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * TLS on a session, and a SASL profile that requires it. The key and
 * trust store was made with:
 * <pre>
 * keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -dname CN=localhost
 *   -startdate 2020/01/01 -validity 36500 -storetype PKCS12 -storepass changeit
 *   -keypass changeit -keystore src/test/resources/tls/test-keystore.p12
 * </pre>
 */
public class TLSTest {

    private static final String TLS_URI = "http://iana.org/beep/TLS";

    private Loopback loopback;
    private int port;
    private SSLContext context;

    @Before
    public void setUp() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        // Loaded from the test classpath; the same store serves as key and trust material.
        try (InputStream in = getClass().getResourceAsStream("/tls/test-keystore.p12")) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("PKIX");
        keys.init(store, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        trust.init(store); // the client trusts the server's own self-signed certificate
        // TLS 1.2 is fixed here and again in each engine, so every handshake runs the same
        // protocol version.
        context = SSLContext.getInstance("TLSv1.2");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        loopback = new Loopback();
        port = loopback.listen();
        // Registered after listen yet still advertised, because the registry is consulted while
        // each new session's greeting is built.
        loopback.registry.addStartChannelListener(TLS_URI, new StartChannelListener() {
            public boolean advertiseProfile(Session session) { return true; }

            public void startChannel(Channel channel, String encoding, String data)
                throws StartChannelException {
                // Attaches a server-mode engine to the listener's session; an IOException or an
                // interruption turns into a 451 refusal of the start.
                try {
                    ((TCPNonBlockingSession) channel.getSession()).attachSSLSession(engine(false));
                } catch (IOException | InterruptedException e) {
                    throw new StartChannelException(451, e.toString());
                }
            }

            public void closeChannel(Channel channel) { }
        });
    }

    @After
    public void tearDown() {
        loopback.close();
    }

    private SSLEngine engine(boolean client) {
        // A client engine is given the peer's host and port, which lets the shared context find a
        // session to resume; server engines are created without them.
        SSLEngine engine = client ? context.createSSLEngine("localhost", port) : context.createSSLEngine();
        engine.setUseClientMode(client);
        engine.setEnabledProtocols(new String[] {"TLSv1.2"});
        return engine;
    }

    private void startTLS(TCPNonBlockingSession initiator) throws Exception {
        // The TLS channel must be started, and so agreed by the listener, before the client engine
        // is attached.
        initiator.startChannel(TLS_URI, null);
        initiator.attachSSLSession(engine(true));
    }

    @Test(timeout = 60000)
    public void messagesCrossEncryptedWithCertificates() throws Exception {
        TCPNonBlockingSession initiator = loopback.initiate(port);
        TCPNonBlockingSession listener = loopback.listenerEvents().session;
        startTLS(initiator);
        Channel echo = initiator.startChannel(Loopback.ECHO_URI, null);
        assertEquals("secret", SessionTest.echo(echo, "secret"));
        // Both sessions' tuning properties must report encryption once the echo has crossed.
        assertTrue(initiator.getTuningProperties().getEncrypted());
        assertTrue(listener.getTuningProperties().getEncrypted());

        // no client certificate is asked for, so only the server's one is in the credentials
        Certificate[] remote = (Certificate[]) initiator.getPeerCredential().getProperty("REMOTE_CERTIFICATE");
        Certificate[] local = (Certificate[]) listener.getLocalCredential().getProperty("LOCAL_CERTIFICATE");
        // The client sees the server's own certificate, with the subject the store was made for.
        assertEquals("CN=localhost", ((X509Certificate) remote[0]).getSubjectX500Principal().getName());
        assertEquals(local[0], remote[0]);
        assertNull(initiator.getLocalCredential().getProperty("LOCAL_CERTIFICATE"));
        assertNull(listener.getPeerCredential().getProperty("REMOTE_CERTIFICATE"));
    }

    /**
     * The client engines share one SSLContext, so every handshake after the
     * first is resumed, and the client's first frame can reach the listener in
     * the same read as its last handshake record.
     */
    @Test(timeout = 60000)
    public void resumedHandshakesAnswerTheFirstRequest() throws Exception {
        // Each pass opens a new session on the same listener, and that session's first echo after
        // TLS must be answered.
        for (int i = 0; i < 10; i++) {
            TCPNonBlockingSession initiator = loopback.initiate(port);
            startTLS(initiator);
            assertEquals("secret", SessionTest.echo(initiator.startChannel(Loopback.ECHO_URI, null), "secret"));
        }
    }

    /**
     * Channels are started until the TLS start's reply is the one
     * that takes what the initiator has received on channel zero past half of
     * its window: the initiator must send no SEQ in plain text for it.
     */
    @Test(timeout = 60000)
    public void tlsStartReplyCrossingHalfTheWindow() throws Exception {
        TCPNonBlockingSession initiator = loopback.initiate(port);
        // Counts what the initiator has taken in on channel zero, starting with the listener's
        // greeting, which lists both profiles; each zeroPayload adds the 38-character header and
        // blank line to its body.
        int received = zeroPayload("<greeting><profile uri='" + Loopback.ECHO_URI + "' />"
            + "<profile uri='" + TLS_URI + "' /></greeting>");
        // The TLS start's reply is 38 + 42 = 80 bytes.
        int tlsReply = zeroPayload("<profile uri='" + TLS_URI + "' />");
        // Each echo start adds a 38 + 52 = 90 byte reply; the loop stops once adding the 80-byte
        // TLS reply would reach half the window.
        while (received + tlsReply < Channel.WINDOW_SIZE / 2) {
            initiator.startChannel(Loopback.ECHO_URI, null);
            received += zeroPayload("<profile uri='" + Loopback.ECHO_URI + "' />");
        }
        startTLS(initiator);
        // The echo after TLS shows the session still works once the reply that crosses half the
        // window has been handled.
        assertEquals("secret", SessionTest.echo(initiator.startChannel(Loopback.ECHO_URI, null), "secret"));
    }

    /** @return the length of a channel-zero payload: its header, the empty line and body */
    private static int zeroPayload(String body) {
        // Every payload here is ASCII, so the length in chars equals the length in bytes.
        return ("Content-Type: application/beep+xml\r\n\r\n" + body).length();
    }

    @Test(timeout = 60000)
    public void saslWithEncryptionRefusesBeforeTLSAndAcceptsAfter() throws Exception {
        ProfileConfiguration config = new ProfileConfiguration();
        // With ENCRYPTION set to true, the listener's SASL profile refuses to start on a session
        // that is not yet encrypted.
        config.setProperty("ENCRYPTION", "true");
        loopback.registry.addStartChannelListener(SASLExternalProfile.URI,
            new SASLExternalProfile(new UserAuthenticator() {
                public AuthenticationInfo authenticateUser(String namespace, String user,
                    String password, long timeout) throws AuthenticationException {
                    if ("alice".equals(user) && "pw".equals(password)) {
                        return new AuthenticationInfo("cred-for-" + user);
                    }
                    throw new AuthenticationException("no");
                }

                public AuthenticationInfo authenticateCredential(String credential, long timeout)
                    throws AuthenticationException { throw new AuthenticationException("no"); }
            }).init(SASLExternalProfile.URI, config));
        TCPNonBlockingSession initiator = loopback.initiate(port);
        try {
            initiator.startChannel(SASLExternalProfile.URI, null);
            fail();
        } catch (StartChannelException e) {
            // Refused with 451 before TLS is in place.
            assertEquals(451, e.getCode());
        }

        startTLS(initiator);
        // After startTLS the same session authenticates, and the credential from the authenticator
        // reaches the initiator.
        assertSame(initiator, new SASLExternalProfile(null).authenticateUser(initiator, "ns", "alice", "pw"));
        assertEquals("cred-for-alice", initiator.getLocalCredential().getCredential());
    }
}
