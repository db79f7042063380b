package org.dalsalix.beep;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.dalsalix.beep.Loopback.Events;
import org.dalsalix.beep.core.SessionImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The frame and channel-zero rules the jobs rest on: a peer that breaks them
 * has its session ended by the listener.
 */
public class FrameRulesTest {

    private static final String GREETING_PAYLOAD =
        "Content-Type: application/beep+xml\r\n\r\n<greeting />";

    private static final String GREETING =
        "RPY 0 0 . 0 " + GREETING_PAYLOAD.length() + "\r\n" + GREETING_PAYLOAD + "END\r\n";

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
     * Greets the listener from a plain socket, sends what follows, and checks
     * that the listener ends the session and closes the connection.
     */
    private void assertSessionEnds(String frames) throws Exception {
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
        try {
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            out.write((GREETING + frames).getBytes(StandardCharsets.US_ASCII));
            out.flush();
            Events events = loopback.listenerEvents();
            assertEquals("closed", events.await("closed"));
            assertEquals(SessionImpl.SESSION_STATE_ABORTED, events.session.getState());
            InputStream in = socket.getInputStream();
            while (in.read() != -1) {
                // the listener's greeting, then the end of the stream
            }
        } finally {
            socket.close();
        }
    }

    @Test
    public void malformedHeadersEndTheSession() throws Exception {
        assertSessionEnds("MSG 0 1 . 28 x\r\n");
        assertSessionEnds("MSG 0 1 ! 28 0\r\nEND\r\n");
        assertSessionEnds("HELLO\r\n");
        assertSessionEnds("MSG 0 1 . 28 3\r\nabcEND!!\r\n");
    }

    @Test
    public void wrongSeqnoEndsTheSession() throws Exception {
        assertSessionEnds("MSG 0 1 . 5 0\r\nEND\r\n");
    }

    @Test
    public void replyToNoMsgEndsTheSession() throws Exception {
        assertSessionEnds("RPY 0 9 . " + GREETING_PAYLOAD.length() + " 0\r\nEND\r\n");
    }

    @Test
    public void unknownChannelAndWindowOverflowEndTheSession() throws Exception {
        assertSessionEnds("MSG 7 0 . 0 0\r\nEND\r\n");
        assertSessionEnds("MSG 0 1 . " + GREETING_PAYLOAD.length() + " 5000\r\n");
    }
}
