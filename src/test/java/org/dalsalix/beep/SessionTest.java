/*
 * Exercises a session's life between a loopback initiator and listener: greeting, channel start,
 * echo, channel and session close, a refused close, and termination. Each test listens on a fresh
 * Loopback. The Events recorders taken from it hold what each end heard, in order, so a test can
 * assert the exact sequence on one side and skip ahead with await on the other. The echo helper is
 * shared with TLSTest; it sends one message and reads its single reply.
 */
package org.dalsalix.beep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import org.dalsalix.beep.Loopback.Events;
import org.dalsalix.beep.core.BEEPException;
import org.dalsalix.beep.core.Channel;
import org.dalsalix.beep.core.CloseChannelException;
import org.dalsalix.beep.core.ProfileRegistry;
import org.dalsalix.beep.core.Session;
import org.dalsalix.beep.core.SessionImpl;
import org.dalsalix.beep.core.StartChannelException;
import org.dalsalix.beep.core.StartChannelListener;
import org.dalsalix.beep.core.StringOutputDataStream;
import org.dalsalix.beep.lib.Reply;
import org.dalsalix.beep.transport.tcp.TCPNonBlockingSession;
import org.dalsalix.beep.transport.tcp.TCPNonBlockingSessionCreator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Listen, initiate, start channels, close and terminate.
 */
public class SessionTest {

    private Loopback loopback;

    private int port;

    @Before
    public void setUp() throws Exception {
        loopback = new Loopback();
        port = loopback.listen();
    }

    @After
    public void tearDown() {
        loopback.close();
    }

    /**
     * Blocks until the first reply arrives and returns its text.
     */
    static String echo(Channel channel, String text) throws Exception {
        Reply reply = new Reply();
        channel.sendMSG(new StringOutputDataStream(text), reply);
        return Echo.text(reply.getNextReply());
    }

    @Test
    public void listenInitiateGreetAndStartChannel() throws Exception {
        TCPNonBlockingSession initiator = loopback.initiate(port);
        Events near = loopback.initiatorEvents();
        Events far = loopback.listenerEvents();
        assertEquals("greeting", near.next());
        assertEquals("greeting", far.next());

        Channel channel = initiator.startChannel(Loopback.ECHO_URI, null);
        // The initiator numbers its channels with odd numbers, so its first channel is 1.
        assertEquals(1, channel.getNumber());
        assertEquals("started 1", near.next());
        assertEquals("started 1", far.next());
        assertEquals("hello", echo(channel, "hello"));
        assertEquals(SessionImpl.SESSION_STATE_ACTIVE, far.session.getState());
    }

    @Test
    public void initiateWithoutListenerFails() throws Exception {
        // Gets a free loopback port, then closes the other Loopback, so nothing should be
        // listening there when initiate connects.
        Loopback other = new Loopback();
        int unused = other.listen();
        other.close();
        try {
            TCPNonBlockingSessionCreator.initiate(InetAddress.getLoopbackAddress(), unused,
                new ProfileRegistry(), 0, null, loopback.executor, loopback.selector);
            fail();
        } catch (BEEPException expected) {
            // connection refused
        }
    }

    @Test
    public void unknownProfileAndRefusalGiveTheirCodes() throws Exception {
        // Advertised in the greeting but refuses every start with 421.
        loopback.registry.addStartChannelListener("urn:refusing", new StartChannelListener() {
            public boolean advertiseProfile(Session session) {
                return true;
            }

            public void startChannel(Channel channel, String encoding, String data)
                throws StartChannelException {
                throw new StartChannelException(421, "not now");
            }

            public void closeChannel(Channel channel) {
            }
        });
        TCPNonBlockingSession initiator = loopback.initiate(port);
        try {
            initiator.startChannel("urn:nothing", null);
            fail();
        } catch (StartChannelException e) {
            // A profile the listener never registered is answered with 550.
            assertEquals(550, e.getCode());
        }
        try {
            initiator.startChannel("urn:refusing", null);
            fail();
        } catch (StartChannelException e) {
            assertEquals(421, e.getCode());
            assertEquals("not now", e.getMessage());
        }
        // Neither refusal spoils the session: the next start and echo still work.
        assertEquals("ok", echo(initiator.startChannel(Loopback.ECHO_URI, null), "ok"));
    }

    @Test
    public void closeChannelThenSession() throws Exception {
        TCPNonBlockingSession initiator = loopback.initiate(port);
        Events near = loopback.initiatorEvents();
        Events far = loopback.listenerEvents();
        Channel first = initiator.startChannel(Loopback.ECHO_URI, null);
        // The initiator's second channel is 3, as the recorded "started 3" shows.
        Channel second = initiator.startChannel(Loopback.ECHO_URI, null);
        first.close();
        // The listener's whole history so far, in order: greeting, the two starts, then the close.
        assertEquals("greeting", far.next());
        assertEquals("started 1", far.next());
        assertEquals("started 3", far.next());
        assertEquals("closed 1", far.next());
        assertEquals("closed 1", near.await("closed 1"));
        try {
            // Sending on a closed channel is rejected on the sending side.
            first.sendMSG(new StringOutputDataStream("late"), null);
            fail();
        } catch (BEEPException expected) {
            // the channel is closed
        }
        assertEquals("still", echo(second, "still"));

        initiator.close();
        // The state is already CLOSED when close returns.
        assertEquals(SessionImpl.SESSION_STATE_CLOSED, initiator.getState());
        // The open channel 3 is closed before the session itself, and both ends hear it in that
        // order.
        assertEquals("closed 3", far.next());
        assertEquals("closed", far.next());
        assertEquals(SessionImpl.SESSION_STATE_CLOSED, far.session.getState());
        assertEquals("closed 3", near.next());
        assertEquals("closed", near.next());
        // 200 ms of silence on each side shows that nothing was heard twice or late.
        assertNull(near.heard.poll(200, TimeUnit.MILLISECONDS));
        assertNull(far.heard.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void refusedCloseReachesTheCloser() throws Exception {
        TCPNonBlockingSession initiator = loopback.initiate(port);
        // Two channels are started only to use up numbers 1 and 3, so the third is 5, the channel
        // EchoProfile refuses to close.
        initiator.startChannel(Loopback.ECHO_URI, null);
        initiator.startChannel(Loopback.ECHO_URI, null);
        Channel kept = initiator.startChannel(Loopback.ECHO_URI, null);
        try {
            kept.close();
            fail();
        } catch (CloseChannelException e) {
            // The listener's 550 reaches the caller of close, and the channel stays open for the
            // echo that follows.
            assertEquals(550, e.getCode());
        }
        assertEquals("open", echo(kept, "open"));
    }

    @Test
    public void terminateAbortsBothSides() throws Exception {
        TCPNonBlockingSession initiator = loopback.initiate(port);
        Events far = loopback.listenerEvents();
        initiator.startChannel(Loopback.ECHO_URI, null);
        initiator.terminate("test");
        // terminate leaves the initiator ABORTED, not CLOSED; the listener hears its session close
        // and ends ABORTED too.
        assertEquals(SessionImpl.SESSION_STATE_ABORTED, initiator.getState());
        assertEquals("closed", far.await("closed"));
        assertEquals(SessionImpl.SESSION_STATE_ABORTED, far.session.getState());
    }
}
