/*
 * Runs a BEEP listener and a client in one process over loopback, with a single daemon selector
 * thread driving I/O for both ends. The listener registers SASL EXTERNAL, backed by an in-memory
 * password table, and an echo profile. The client then connects, authenticates with the given
 * namespace, user and password, opens an echo channel, and sends each remaining argument as a MSG,
 * printing each reply. The authenticator shares the static ISSUED table between its two methods:
 * authenticateUser fills it and authenticateCredential accepts only what is in it.
 */
package org.dalsalix.beep.example;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.informatica.pcsf.authenticationframework.AuthenticationException;
import com.informatica.pcsf.authenticationframework.AuthenticationInfo;
import com.informatica.pcsf.authenticationframework.UserAuthenticator;

import org.dalsalix.beep.core.BEEPException;
import org.dalsalix.beep.core.Channel;
import org.dalsalix.beep.core.CloseChannelException;
import org.dalsalix.beep.core.Message;
import org.dalsalix.beep.core.MessageMSG;
import org.dalsalix.beep.core.OutputDataStream;
import org.dalsalix.beep.core.ProfileRegistry;
import org.dalsalix.beep.core.RequestHandler;
import org.dalsalix.beep.core.Session;
import org.dalsalix.beep.core.StartChannelListener;
import org.dalsalix.beep.core.StringOutputDataStream;
import org.dalsalix.beep.lib.Reply;
import org.dalsalix.beep.profile.ProfileConfiguration;
import org.dalsalix.beep.profile.sasl.SASLException;
import org.dalsalix.beep.profile.sasl.external.SASLExternalProfile;
import org.dalsalix.beep.transport.tcp.Connector;
import org.dalsalix.beep.transport.tcp.TCPNonBlockingSessionCreator;
import org.dalsalix.beep.transport.tcp.TCPSelector;

/**
 * Listens on a loopback port with SASL EXTERNAL and an echo profile, connects
 * to it, authenticates with a user and password, and sends each further
 * argument as a MSG on an echo channel, printing the replies.
 * <p>
 * Usage: <code>EchoExample namespace user password [text ...]</code>
 */
public class EchoExample {

    /** The echo profile's uri */
    public static final String ECHO_URI = "http://dalsalix.org/beep/example/echo";

    /** The users the authenticator knows: "namespace/user" to password */
    private static final Hashtable<String, String> PASSWORDS = new Hashtable<String, String>();

    /** The credentials issued: credential to "namespace/user" */
    private static final Hashtable<String, String> ISSUED = new Hashtable<String, String>();

    static {
        // Keys take the form namespace, slash, user name, which is the same string
        // authenticateUser builds to look them up.
        PASSWORDS.put("ns/alice", "secret");
        PASSWORDS.put("ns/bob", "builder");
    }

    /** Checks users against PASSWORDS and issues a credential to each one it accepts */
    private static final UserAuthenticator AUTHENTICATOR = new UserAuthenticator() {
        public AuthenticationInfo authenticateUser(String namespace, String userName,
            String password, long responseTimeout) throws AuthenticationException {
            String who = namespace + "/" + userName;
            // An unknown user looks up null, so equals is false and gets the same error as a wrong
            // password.
            if (!password.equals(PASSWORDS.get(who))) {
                throw new AuthenticationException("Wrong user name or password for " + who);
            }
            // Numbering by table size makes every credential distinct, even for repeated logins.
            // For example, after two issues, a login to "ns/x" yields "credential-3-ns/x".
            String credential = "credential-" + (ISSUED.size() + 1) + "-" + who;
            ISSUED.put(credential, who);
            return new AuthenticationInfo(credential);
        }

        public AuthenticationInfo authenticateCredential(String credential,
            long responseTimeout) throws AuthenticationException {
            // Only credentials that authenticateUser has already put in ISSUED pass.
            if (!ISSUED.containsKey(credential)) {
                throw new AuthenticationException("Unknown credential");
            }
            return new AuthenticationInfo(credential);
        }
    };

    /** The echo profile: every MSG on its channels is answered by a RPY of the same text */
    private static final StartChannelListener ECHO = new StartChannelListener() {
        public boolean advertiseProfile(Session session) {
            // The echo profile is offered on every session, before and after authentication alike.
            return true;
        }

        public void startChannel(Channel channel, String encoding, String data) {
            // Each echo channel gets its own handler, so every MSG on it is answered.
            channel.setRequestHandler(new RequestHandler() {
                public void receiveMSG(MessageMSG message) {
                    try {
                        // The reply goes into the channel's send queue without waiting for the
                        // peer's window. If sending fails, the error is only printed, and the peer
                        // gets no reply to that MSG.
                        message.sendRPY(new OutputDataStream(null, body(message)));
                    } catch (BEEPException e) {
                        System.err.println("echo failed: " + e.getMessage());
                    }
                }
            });
        }

        public void closeChannel(Channel channel) throws CloseChannelException {
        }
    };

    /**
     * Runs the example; exits with 1 when authentication fails.
     * @param args namespace, user name, password, then the texts to echo
     * @throws Exception the session failed
     */
    public static void main(String[] args) throws Exception {
        // With fewer than three arguments the program exits with status 2 before any socket is
        // opened.
        if (args.length < 3) {
            System.err.println("usage: EchoExample namespace user password [text ...]");
            System.exit(2);
        }
        ExecutorService executor = Executors.newCachedThreadPool();
        TCPSelector selector = new TCPSelector(executor);
        Thread selectorThread = new Thread(selector, "selector");
        // A daemon thread lets the JVM exit without waiting on the selector loop.
        selectorThread.setDaemon(true);
        selectorThread.start();
        // The exit status is held until the finally block, so the selector is closed before
        // System.exit runs, including after the early return on a SASL failure.
        int status = 0;
        try {
            ProfileRegistry registry = new ProfileRegistry();
            registry.addStartChannelListener(SASLExternalProfile.URI,
                new SASLExternalProfile(AUTHENTICATOR).init(SASLExternalProfile.URI,
                    new ProfileConfiguration()));
            registry.addStartChannelListener(ECHO_URI, ECHO);
            // Port 0 lets the system pick a free port, which is then read back from the server
            // socket.
            SelectionKey listening = TCPNonBlockingSessionCreator.listen("127.0.0.1", 0,
                registry, executor, selector);
            int port = ((ServerSocketChannel) listening.channel()).socket().getLocalPort();
            System.out.println("listening on 127.0.0.1:" + port);

            // The client's registry is empty, so it offers no profiles of its own.
            SelectionKey key = TCPNonBlockingSessionCreator.initiate(
                InetAddress.getLoopbackAddress(), port, new ProfileRegistry(), 10000, null,
                executor, selector);
            Session session = ((Connector) key.attachment()).getSession();
            try {
                // On failure the error is printed and the program ends with status 1.
                new SASLExternalProfile(null).authenticateUser(session, args[0], args[1], args[2]);
            } catch (SASLException e) {
                System.err.println("SASL error: " + e.getMessage());
                status = 1;
                return;
            }
            // This prints the credential that the listener's authenticator issued for this login.
            System.out.println("credential: " + session.getLocalCredential().getCredential());

            Channel channel = session.startChannel(ECHO_URI, null);
            for (int i = 3; i < args.length; i++) {
                // A new Reply for each MSG keeps each printed reply tied to its own message.
                Reply reply = new Reply();
                channel.sendMSG(new StringOutputDataStream(args[i]), reply);
                // The body bytes are decoded with the platform's default charset.
                System.out.println("reply: " + new String(body(reply.getNextReply())));
            }
            session.close();
            System.out.println("session closed");
        } finally {
            selector.close();
            if (status != 0) {
                System.exit(status);
            }
        }
    }

    /**
     * @param message a received message
     * @return its body
     */
    private static byte[] body(Message message) {
        // InputDataStream returns a ByteArrayInputStream over the body, so available() is its
        // whole length and a single read fills the array. IOException is rethrown unchecked.
        try {
            InputStream is = message.getDataStream().getInputStream();
            byte[] body = new byte[is.available()];
            is.read(body);
            return body;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
