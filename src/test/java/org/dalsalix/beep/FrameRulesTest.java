package org.dalsalix.beep;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.dalsalix.beep.Loopback.Events;
import org.dalsalix.beep.core.Channel;
import org.dalsalix.beep.core.Frame;
import org.dalsalix.beep.core.SessionImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The frame and channel-zero rules: a peer that breaks them
 * has its session ended by the listener.
 */
public class FrameRulesTest {

    private static final String GREETING_PAYLOAD =
        "Content-Type: application/beep+xml\r\n\r\n<greeting />";

    private static final String GREETING =
        "RPY 0 0 . 0 " + GREETING_PAYLOAD.length() + "\r\n" + GREETING_PAYLOAD + "END\r\n";

    /** The sequence number the listener expects next on channel zero */
    private static final int SEQNO = GREETING_PAYLOAD.length();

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
        assertSessionEnds("MSG 0 1 . " + SEQNO + " x\r\n");
        assertSessionEnds("MSG 0 1 ! " + SEQNO + " 0\r\nEND\r\n");
        assertSessionEnds("HELLO\r\n");
        assertSessionEnds("MSG 0 1 . " + SEQNO + " 3\r\nabcEND!!");
        assertSessionEnds("MSG 0 1 . " + SEQNO + " " + "0".repeat(Frame.MAX_HEADER_SIZE) + "\r\nEND\r\n");
    }

    @Test
    public void wrongSeqnoOrMsgnoEndsTheSession() throws Exception {
        assertSessionEnds("MSG 0 1 . 5 0\r\nEND\r\n");
        assertSessionEnds("MSG 0 1 * " + SEQNO + " 1\r\nxEND\r\nMSG 0 2 . " + (SEQNO + 1) + " 1\r\nyEND\r\n");
    }

    @Test
    public void replyToNoMsgEndsTheSession() throws Exception {
        assertSessionEnds("RPY 0 9 . " + SEQNO + " 0\r\nEND\r\n");
    }

    /**
     * The window case sends two frames, each within a frame's limit and the
     * first too small to earn a SEQ, that together overflow the window.
     */
    @Test
    public void unknownChannelAndWindowOverflowEndTheSession() throws Exception {
        assertSessionEnds("MSG 7 0 . 0 0\r\nEND\r\n");
        int first = Channel.WINDOW_SIZE / 2 - SEQNO - 1;
        assertSessionEnds("MSG 0 1 * " + SEQNO + " " + first + "\r\n" + "x".repeat(first) + "END\r\n"
            + "MSG 0 1 . " + (SEQNO + first) + " 2100\r\n" + "x".repeat(2100) + "END\r\n");
    }
}
