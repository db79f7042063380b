/*
 * Drives one echo channel between two loopback sessions and checks what comes back. Each test gets
 * a fresh Loopback, an initiator connected to its listener, and channel 1 on the echo profile. The
 * send helper wraps a string in a Reply. The tests read that Reply or an InterruptibleReply to see
 * which message types arrive, in what order, and how a wait ends: by reply, timeout, interruption
 * or session termination. The last test pauses the listener's reader so that a send runs past its
 * deadline, then lets the message through.
 */
package org.dalsalix.beep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.dalsalix.beep.core.BEEPInterruptedException;
import org.dalsalix.beep.core.BEEPTimeoutException;
import org.dalsalix.beep.core.Channel;
import org.dalsalix.beep.core.Message;
import org.dalsalix.beep.core.OutputDataStream;
import org.dalsalix.beep.core.StringOutputDataStream;
import org.dalsalix.beep.lib.InterruptibleReply;
import org.dalsalix.beep.lib.NullReplyListener;
import org.dalsalix.beep.lib.Reply;
import org.dalsalix.beep.transport.tcp.TCPNonBlockingSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Messages and their replies, Reply, InterruptibleReply, NullReplyListener,
 * and the send timeout while the peer does not read.
 */
public class MessageTest {

    private Loopback loopback;

    private TCPNonBlockingSession initiator;

    private Channel channel;

    @Before
    public void setUp() throws Exception {
        loopback = new Loopback();
        // listen must run first: it opens the port that initiate connects to, on the same selector
        // and executor.
        initiator = loopback.initiate(loopback.listen());
        channel = initiator.startChannel(Loopback.ECHO_URI, null);
    }

    @After
    public void tearDown() {
        // Closing the selector ends the sessions on it and shuts down the shared executor, as
        // SelectorTest checks, so no test runs into the next.
        loopback.close();
    }

    /**
     * Returns as soon as the message is queued; the caller blocks later, on getNextReply.
     */
    private Reply send(String text) throws Exception {
        Reply reply = new Reply();
        channel.sendMSG(new StringOutputDataStream(text), reply);
        return reply;
    }

    private static byte[] body(Message message) throws Exception {
        InputStream is = message.getDataStream().getInputStream();
        byte[] body = new byte[is.available()];
        is.read(body);
        return body;
    }

    @Test
    public void repliesOfEveryTypeReachTheirOwnListener() throws Exception {
        // All three messages go out before any reply is read, so each Reply must collect only the
        // answers to its own message, whatever order they arrive in.
        Reply err = send("err");
        Reply ans = send("ans");
        Reply rpy = send("rpy");
        Message e = err.getNextReply();
        assertEquals(Message.MESSAGE_TYPE_ERR, e.getMessageType());
        assertEquals("no", Echo.text(e));
        // The test expects "ans" to be answered by exactly three ANS messages, "ans0" to "ans2";
        // after the third, hasNext is false.
        for (int i = 0; i < 3; i++) {
            assertTrue(ans.hasNext());
            Message a = ans.getNextReply();
            assertEquals(Message.MESSAGE_TYPE_ANS, a.getMessageType());
            assertEquals("ans" + i, Echo.text(a));
        }
        assertFalse(ans.hasNext());
        Message r = rpy.getNextReply();
        assertEquals(Message.MESSAGE_TYPE_RPY, r.getMessageType());
        assertEquals("rpy", Echo.text(r));
        try {
            rpy.getNextReply();
            fail();
        } catch (NoSuchElementException expected) {
            // one RPY completes the reply
        }
    }

    @Test
    public void largeMessageAndReplyCrossIntact() throws Exception {
        // 100 KiB of bytes from a fixed seed, so a failure repeats with the same data; the body
        // must come back byte for byte.
        byte[] big = new byte[100 * 1024];
        new Random(7).nextBytes(big);
        Reply reply = new Reply();
        channel.sendMSG(new OutputDataStream(null, big), reply);
        assertArrayEquals(big, body(reply.getNextReply()));
    }

    @Test
    public void nullReplyListenerDropsRepliesAndChannelGoesOn() throws Exception {
        // Replies to both messages go to the shared NullReplyListener and are dropped; the third
        // send shows the channel still answers after them.
        channel.sendMSG(new StringOutputDataStream("dropped"), NullReplyListener.getListener());
        channel.sendMSG(new StringOutputDataStream("ans"), NullReplyListener.getListener());
        assertEquals("kept", Echo.text(send("kept").getNextReply()));
    }

    @Test
    public void interruptibleReplyTimesOutOrReturns() throws Exception {
        InterruptibleReply reply = new InterruptibleReply(initiator);
        channel.sendMSG(new StringOutputDataStream("silent"), reply);
        try {
            // Nothing answers "silent", so a 200 ms wait must end in BEEPTimeoutException rather
            // than a return.
            reply.getNextReply(200);
            fail();
        } catch (BEEPTimeoutException expected) {
            // nothing came
        }
        try {
            // A negative timeout does not mean waiting forever: it throws BEEPTimeoutException
            // too.
            reply.hasNext(-1);
            fail();
        } catch (BEEPTimeoutException expected) {
            // negative timeout
        }
        InterruptibleReply answered = new InterruptibleReply(initiator);
        channel.sendMSG(new StringOutputDataStream("fast"), answered);
        // With a reply on its way, both calls return well inside their 10000 ms limits.
        assertTrue(answered.hasNext(10000));
        assertEquals("fast", Echo.text(answered.getNextReply(10000)));
    }

    /**
     * Waits on an executor thread and returns the exception instead of throwing it, so Future.get
     * hands it to the test thread; the tests expect a wait with 0 to last until it is interrupted.
     */
    private Future<Exception> waitFor(final InterruptibleReply reply) {
        return loopback.executor.submit(new Callable<Exception>() {
            public Exception call() {
                try {
                    reply.getNextReply(0);
                    return null;
                } catch (Exception e) {
                    return e;
                }
            }
        });
    }

    @Test
    public void waitingThreadsAreInterrupted() throws Exception {
        InterruptibleReply one = new InterruptibleReply(initiator);
        channel.sendMSG(new StringOutputDataStream("silent"), one);
        Future<Exception> first = waitFor(one);
        synchronized (one) {
            // Interrupting this one reply listener must wake its waiter with
            // BEEPInterruptedException, not with a timeout or a reply.
            initiator.getWaitingThreadTracker().interruptReplyListener(one);
        }
        assertTrue(first.get(10, TimeUnit.SECONDS) instanceof BEEPInterruptedException);

        InterruptibleReply two = new InterruptibleReply(initiator);
        channel.sendMSG(new StringOutputDataStream("silent"), two);
        Future<Exception> second = waitFor(two);
        // Terminating the session must likewise free a thread still waiting on one of its replies.
        initiator.terminate("test");
        assertTrue(second.get(10, TimeUnit.SECONDS) instanceof BEEPInterruptedException);
    }

    @Test
    public void sendTimesOutWhilePeerPausedThenFlows() throws Exception {
        // The listener's Events were caught while its greeting was built, so this session is the
        // peer of initiator.
        TCPNonBlockingSession listener = loopback.listenerEvents().session;
        // Pauses the listener's reading, so the 64 KiB message cannot all be taken in and the
        // sender runs out of window.
        listener.notifyIOReaderToWait();
        byte[] big = new byte[64 * 1024];
        new Random(9).nextBytes(big);
        Reply reply = new Reply();
        try {
            // This form of sendMSG gives up after 500 ms.
            channel.sendMSG(new OutputDataStream(null, big), reply, 500);
            fail();
        } catch (BEEPTimeoutException expected) {
            // the peer's window stays shut
        }
        // Once reading resumes, the timed-out message still arrives whole and is echoed back, and
        // later messages on the channel go through as well.
        listener.notifyIOReaderToResume();
        assertArrayEquals(big, body(reply.getNextReply()));
        assertEquals("after", Echo.text(send("after").getNextReply()));
    }
}
