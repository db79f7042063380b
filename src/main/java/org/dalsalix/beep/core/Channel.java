package org.dalsalix.beep.core;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.LinkedList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dalsalix.beep.DalsalixMsg;

/**
 * A channel of a session. It sends messages with the flow control of RFC 3081:
 * each direction has a window of 4096 bytes; what the peer's window does not
 * take yet waits in the channel's queue and goes out when a SEQ from the peer
 * opens the window, on whatever thread received the SEQ.
 */
public class Channel {

    /** The window each side grants, and the largest frame payload */
    public static final int WINDOW_SIZE = 4096;

    private Log log = LogFactory.getLog(this.getClass());

    private SessionImpl session;

    private int number;

    private String profile;

    private ReplyListener listener;

    private volatile RequestHandler handler = null;

    private volatile boolean closed = false;

    /** Guards the send queue, the send window and the MSG numbers */
    private final Object sendLock = new Object();

    private LinkedList<Outgoing> sendQueue = new LinkedList<Outgoing>();

    private long sendSeq = 0;

    private long peerAckno = 0;

    private long peerWindow = WINDOW_SIZE;

    private int nextMsgno = 0;

    /** The listeners of the MSGs sent and not yet answered, by msgno */
    private HashMap<Integer, ReplyListener> pendingReplies = new HashMap<Integer, ReplyListener>();

    // Receiving: only the session's reader thread changes recvSeq; lastAckSent
    // changes in acknowledge alone.
    private volatile long recvSeq = 0;

    private volatile long lastAckSent = 0;

    private Frame partial = null;

    private ByteArrayOutputStream partialData = new ByteArrayOutputStream();

    /** A message waiting in the send queue */
    private static class Outgoing {
        int type;
        int msgno;
        int ansno;
        byte[] payload;
        int offset = 0;
        boolean sent = false;
    }

    Channel(SessionImpl session, int number, String profile, ReplyListener listener) {
        this.session = session;
        this.number = number;
        this.profile = profile;
        this.listener = listener;
    }

    /**
     * @return the session this channel belongs to
     */
    public Session getSession() {
        return session;
    }

    /**
     * @return the channel number
     */
    public int getNumber() {
        return number;
    }

    /**
     * @return the uri of the channel's profile
     */
    public String getProfile() {
        return profile;
    }

    /**
     * @param handler receives the MSGs that arrive on this channel; null
     *                answers each with an ERR
     */
    public void setRequestHandler(RequestHandler handler) {
        this.handler = handler;
    }

    /**
     * Sends a MSG and returns once its last frame is written.
     * @param stream the payload
     * @param replyListener receives the replies; null for the channel's own
     * @throws BEEPException the channel or session is closed
     */
    public void sendMSG(OutputDataStream stream, ReplyListener replyListener)
        throws BEEPException {
        sendMSG(stream, replyListener, 0);
    }

    /**
     * Sends a MSG and returns once its last frame is written. The message
     * stays queued when the wait times out and goes out when the peer's window
     * opens.
     * @param stream the payload
     * @param replyListener receives the replies; null for the channel's own
     * @param timeoutMillis how long to wait for the window; 0 for no limit
     * @throws BEEPTimeoutException the timeout passed or is negative
     * @throws BEEPException the channel or session is closed
     */
    public void sendMSG(OutputDataStream stream, ReplyListener replyListener,
                        long timeoutMillis) throws BEEPException {
        if (timeoutMillis < 0) {
            throw new BEEPTimeoutException(DalsalixMsg.CANNOT_SEND_MSG_time
                .getInfaMessage(Long.valueOf(timeoutMillis / 1000)).getMessage());
        }
        Outgoing m = new Outgoing();
        m.type = Message.MESSAGE_TYPE_MSG;
        m.payload = stream.getPayload();
        synchronized (sendLock) {
            checkOpen();
            // The SEQ that is owed goes first, so that a reply smaller than half
            // the window never calls for one: after a reply such as TLS's, nothing
            // may go out in plain text.
            acknowledge(1);
            m.msgno = nextMsgno++;
            synchronized (pendingReplies) {
                pendingReplies.put(Integer.valueOf(m.msgno),
                    replyListener != null ? replyListener : listener);
            }
            sendQueue.add(m);
        }
        sendQueued();
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (sendLock) {
            try {
                while (!m.sent) {
                    checkOpen();
                    if (timeoutMillis == 0) {
                        sendLock.wait();
                        continue;
                    }
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        throw new BEEPTimeoutException(DalsalixMsg.SEND_MSG_TIMEOUT_time
                            .getInfaMessage(Long.valueOf(timeoutMillis / 1000)).getMessage());
                    }
                    sendLock.wait(left);
                }
            } catch (InterruptedException e) {
                throw new BEEPInterruptedException(
                    DalsalixMsg.INTERRUPTED_WHILE_SENDING_MESSAGE.getInfaMessage().getMessage());
            }
        }
    }

    /**
     * Asks the peer to close this channel and waits for its answer.
     * @throws CloseChannelException the peer refused, with its reply code
     * @throws BEEPException the session ended
     */
    public void close() throws BEEPException {
        session.closeChannel(this);
    }

    void expectReply(int msgno, ReplyListener replyListener) {
        synchronized (pendingReplies) {
            pendingReplies.put(Integer.valueOf(msgno), replyListener);
        }
    }

    void setNextMsgno(int msgno) {
        nextMsgno = msgno;
    }

    /**
     * Queues a reply and sends what the peer's window takes; never waits.
     */
    void sendReply(int type, int msgno, int ansno, byte[] payload) throws BEEPException {
        Outgoing m = new Outgoing();
        m.type = type;
        m.msgno = msgno;
        m.ansno = ansno;
        m.payload = payload;
        synchronized (sendLock) {
            checkOpen();
            sendQueue.add(m);
        }
        sendQueued();
    }

    private void checkOpen() throws BEEPException {
        int state = session.getState();
        if (closed || state == SessionImpl.SESSION_STATE_CLOSED
            || state == SessionImpl.SESSION_STATE_ABORTED) {
            throw new BEEPException(DalsalixMsg.ERR_CHANNEL_STATE_state
                .getInfaMessage(closed ? "closed" : Integer.valueOf(state)).getMessage());
        }
    }

    /**
     * Cuts the queued messages into frames of at most the peer's free window
     * and writes them.
     */
    private void sendQueued() throws BEEPException {
        synchronized (sendLock) {
            while (!sendQueue.isEmpty()) {
                Outgoing m = sendQueue.getFirst();
                int remaining = m.payload.length - m.offset;
                long free = peerAckno + peerWindow - sendSeq;
                int size = (int) Math.min(Math.min(remaining, free), WINDOW_SIZE);
                if (size <= 0 && remaining > 0) {
                    return;
                }
                boolean last = (size == remaining);
                session.sendFrame(new Frame(m.type, number, m.msgno, last, sendSeq,
                    m.ansno, m.payload, m.offset, size));
                sendSeq += size;
                m.offset += size;
                if (last) {
                    sendQueue.removeFirst();
                    m.sent = true;
                    sendLock.notifyAll();
                }
            }
        }
    }

    /**
     * A SEQ from the peer: its window now runs from ackno for window bytes.
     */
    void updatePeerWindow(long ackno, int window) throws BEEPException {
        synchronized (sendLock) {
            peerAckno = ackno;
            peerWindow = window;
        }
        sendQueued();
    }

    /**
     * Wakes the senders waiting for the window, so that they see the session
     * has ended.
     */
    void wakeSenders() {
        synchronized (sendLock) {
            sendLock.notifyAll();
        }
    }

    void closed() {
        closed = true;
        wakeSenders();
    }

    /**
     * Takes a received frame: checks its sequence number and the window,
     * acknowledges once half the window has arrived since the last SEQ, and
     * hands the message on once its last frame is in.
     */
    void postFrame(Frame f) throws BEEPException {
        if (f.getSeqno() != recvSeq) {
            throw new BEEPException(DalsalixMsg.INCORRECT_SEQUENCE_NUMBER_seqnum_correctnum
                .getInfaMessage(Long.toString(f.getSeqno()), Long.toString(recvSeq)).getMessage());
        }
        if (recvSeq + f.getSize() > lastAckSent + WINDOW_SIZE) {
            throw new BEEPException(DalsalixMsg.CHANNEL_WINDOW_OVERFLOW.getInfaMessage().getMessage());
        }
        if (partial != null && (partial.getMessageType() != f.getMessageType()
            || partial.getMsgno() != f.getMsgno() || partial.getAnsno() != f.getAnsno())) {
            throw new BEEPException(DalsalixMsg.INCORRECT_MESSAGE_NUMBER_msgnum_correctnum
                .getInfaMessage(Integer.toString(f.getMsgno()),
                    Integer.toString(partial.getMsgno())).getMessage());
        }
        recvSeq += f.getSize();
        partial = f;
        partialData.write(f.getData(), f.getOffset(), f.getSize());
        try {
            acknowledge(WINDOW_SIZE / 2);
        } catch (BEEPException e) {
            // the connection is broken; the reader sees that next
            log.debug(e.getMessage(), e);
        }
        if (!f.isLast()) {
            return;
        }
        InputDataStream data = new InputDataStream(partialData.toByteArray());
        partial = null;
        partialData.reset();
        deliver(f, data);
    }

    /**
     * Sends a SEQ once least or more bytes have arrived since the last one.
     */
    private synchronized void acknowledge(long least) throws BEEPException {
        if (recvSeq - lastAckSent >= least) {
            lastAckSent = recvSeq;
            session.updateMyReceiveBufferSize(this, recvSeq, WINDOW_SIZE);
        }
    }

    private void deliver(Frame f, InputDataStream data) throws BEEPException {
        Integer msgno = Integer.valueOf(f.getMsgno());
        if (f.getMessageType() == Message.MESSAGE_TYPE_MSG) {
            MessageMSG msg = new MessageMSG(this, f.getMsgno(), data);
            RequestHandler h = handler;
            if (h != null) {
                h.receiveMSG(msg);
            } else {
                msg.sendERR(new StringOutputDataStream(DalsalixMsg.UNINITIALIZED_CHANNEL_command
                    .getInfaMessage("MSG").getMessage()));
            }
            return;
        }
        ReplyListener l;
        synchronized (pendingReplies) {
            if (!pendingReplies.containsKey(msgno)) {
                throw new BEEPException(DalsalixMsg.UNSOLICITED_REPLY.getInfaMessage().getMessage());
            }
            l = (f.getMessageType() == Message.MESSAGE_TYPE_ANS)
                ? pendingReplies.get(msgno) : pendingReplies.remove(msgno);
        }
        if (l == null) {
            return;
        }
        Message msg = new Message(this, f.getMsgno(), f.getMessageType(), data);
        try {
            switch (f.getMessageType()) {
            case Message.MESSAGE_TYPE_RPY:
                l.receiveRPY(msg);
                break;
            case Message.MESSAGE_TYPE_ERR:
                l.receiveERR(msg);
                break;
            case Message.MESSAGE_TYPE_ANS:
                l.receiveANS(msg);
                break;
            default:
                l.receiveNUL(msg);
                break;
            }
        } catch (AbortChannelException e) {
            log.error(e.getMessage(), e);
        }
    }
}
