package org.dalsalix.beep.core;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dalsalix.beep.DalsalixMsg;
import org.dalsalix.beep.core.event.ChannelEvent;
import org.dalsalix.beep.core.event.ChannelListener;
import org.dalsalix.beep.core.event.SessionEvent;
import org.dalsalix.beep.core.event.SessionListener;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The transport-independent part of a session: channel zero's greeting,
 * start and close exchanges (RFC 3080 2.3), the channels, the listeners and
 * the session's state. A transport subclass moves the frames.
 */
public abstract class SessionImpl implements Session {

    /** Created, nothing sent yet */
    public static final int SESSION_STATE_INITIALIZED = 0;
    /** Our greeting is sent, the peer's has not arrived */
    public static final int SESSION_STATE_GREETING_SENT = 1;
    /** Both greetings are exchanged */
    public static final int SESSION_STATE_ACTIVE = 2;
    /** Closed by agreement with the peer */
    public static final int SESSION_STATE_CLOSED = 7;
    /** Ended without the peer's agreement */
    public static final int SESSION_STATE_ABORTED = 8;

    private static final DocumentBuilderFactory XML_FACTORY = DocumentBuilderFactory.newInstance();

    private Log log = LogFactory.getLog(this.getClass());

    private ProfileRegistry registry;

    private int nextChannelNumber;

    private volatile SessionCredential localCredential;

    private volatile SessionCredential peerCredential;

    private SessionTuningProperties tuning;

    private String serverName;

    private long startChannelTimeout = 0;

    private volatile int state = SESSION_STATE_INITIALIZED;

    private WaitingThreadTracker tracker = new WaitingThreadTracker();

    private ConcurrentHashMap<Integer, Channel> channels = new ConcurrentHashMap<Integer, Channel>();

    private CopyOnWriteArrayList<SessionListener> sessionListeners =
        new CopyOnWriteArrayList<SessionListener>();

    private CopyOnWriteArrayList<ChannelListener> channelListeners =
        new CopyOnWriteArrayList<ChannelListener>();

    /** The uris of the peer's greeting; notified when it arrives */
    private final Set<String> peerProfiles = new HashSet<String>();

    /**
     * Receives the peer's greeting, its RPY to the implicit MSG 0 on channel zero.
     */
    private ReplyListener greetingListener = new ReplyListener() {
        public void receiveRPY(Message message) {
            Element greeting = parse(message);
            if (greeting == null || !greeting.getTagName().equals("greeting")) {
                terminate(DalsalixMsg.GREETING_FAILED.getInfaMessage().getMessage());
                return;
            }
            NodeList profiles = greeting.getElementsByTagName("profile");
            synchronized (peerProfiles) {
                for (int i = 0; i < profiles.getLength(); i++) {
                    peerProfiles.add(((Element) profiles.item(i)).getAttribute("uri"));
                }
                if (state < SESSION_STATE_ACTIVE) {
                    state = SESSION_STATE_ACTIVE;
                }
                peerProfiles.notifyAll();
            }
            for (SessionListener l : sessionListeners) {
                l.greetingReceived(new SessionEvent(SessionImpl.this));
            }
        }

        public void receiveERR(Message message) {
            terminate(DalsalixMsg.GREETING_FAILED.getInfaMessage().getMessage());
        }

        public void receiveANS(Message message) {
            terminate(DalsalixMsg.GREETING_FAILED.getInfaMessage().getMessage());
        }

        public void receiveNUL(Message message) {
            terminate(DalsalixMsg.GREETING_FAILED.getInfaMessage().getMessage());
        }
    };

    /**
     * Answers the peer's start and close requests on channel zero.
     */
    private RequestHandler channelZeroHandler = new RequestHandler() {
        public void receiveMSG(MessageMSG message) {
            try {
                Element request = parse(message);
                if (request == null) {
                    sendError(message, 500, DalsalixMsg.ERR_MALFORMED_XML_MSG.getInfaMessage().getMessage());
                } else if (request.getTagName().equals("start")) {
                    receiveStart(message, request);
                } else if (request.getTagName().equals("close")) {
                    receiveClose(message, request);
                } else {
                    sendError(message, 501, DalsalixMsg.UNKNOWN_OPERATION_ELEMENT.getInfaMessage().getMessage());
                }
            } catch (BEEPException e) {
                log.error(e.getMessage(), e);
            }
        }
    };

    /**
     * Holds the answer to one request of ours on channel zero.
     */
    private class ChannelZeroReply implements ReplyListener {
        private Message answer = null;
        private boolean closesSession;

        ChannelZeroReply(boolean closesSession) {
            this.closesSession = closesSession;
        }

        public synchronized void receiveRPY(Message message) {
            answer = message;
            tracker.notify(this);
            if (closesSession) {
                // The peer closes its end once it has said ok; the session is
                // CLOSED before the reader can see that end of stream.
                end(SESSION_STATE_CLOSED, "session closed");
            }
        }

        public synchronized void receiveERR(Message message) {
            answer = message;
            tracker.notify(this);
        }

        public void receiveANS(Message message) {
            receiveERR(message);
        }

        public void receiveNUL(Message message) {
            receiveERR(message);
        }
    }

    /**
     * @param registry the profiles this session offers
     * @param firstChannel the number of the first channel this side starts
     *                     (1 for an initiator, 2 for a listener)
     * @param localCred this side's credential, or null
     * @param peerCred the peer's credential, or null
     * @param tuning the session's tuning properties
     * @param serverName sent in start requests, or null
     */
    public SessionImpl(ProfileRegistry registry, int firstChannel, SessionCredential localCred,
                       SessionCredential peerCred, SessionTuningProperties tuning,
                       String serverName) {
        this.registry = registry;
        this.nextChannelNumber = firstChannel;
        this.localCredential = localCred;
        this.peerCredential = peerCred;
        this.tuning = tuning;
        this.serverName = serverName;
    }

    /**
     * Opens channel zero, enables I/O and sends our greeting.
     * @param timeout how long startChannel waits for the peer; 0 for no limit
     * @throws BEEPException the greeting could not be sent
     */
    public void init(long timeout) throws BEEPException {
        startChannelTimeout = timeout;
        Channel zero = new Channel(this, 0, null, null);
        zero.setRequestHandler(channelZeroHandler);
        zero.expectReply(0, greetingListener);
        zero.setNextMsgno(1);
        channels.put(Integer.valueOf(0), zero);
        // Built before I/O starts, so a listener added by advertiseProfile hears the peer's greeting.
        StringBuffer greeting = new StringBuffer("<greeting>");
        for (String uri : registry.getProfiles()) {
            if (registry.getStartChannelListener(uri).advertiseProfile(this)) {
                greeting.append("<profile uri='").append(escape(uri)).append("' />");
            }
        }
        greeting.append("</greeting>");
        state = SESSION_STATE_GREETING_SENT;
        enableIO();
        zero.sendReply(Message.MESSAGE_TYPE_RPY, 0, 0, xml(greeting.toString()).getPayload());
    }

    public Channel startChannel(String profileUri, ReplyListener listener)
        throws BEEPException {
        waitForGreeting();
        int number;
        synchronized (this) {
            number = nextChannelNumber;
            nextChannelNumber += 2;
        }
        Channel channel = new Channel(this, number, profileUri, listener);
        channels.put(Integer.valueOf(number), channel);
        StringBuffer start = new StringBuffer("<start number='").append(number).append("'");
        if (serverName != null) {
            start.append(" serverName='").append(escape(serverName)).append("'");
        }
        start.append("><profile uri='").append(escape(profileUri)).append("' /></start>");
        Element answer;
        try {
            answer = request(start.toString(), startChannelTimeout, false);
        } catch (BEEPException e) {
            channels.remove(Integer.valueOf(number));
            throw e;
        }
        if (!answer.getTagName().equals("profile")) {
            channels.remove(Integer.valueOf(number));
            throw new StartChannelException(errorCode(answer), answer.getTextContent());
        }
        fireChannelEvent(channel, true);
        return channel;
    }

    /**
     * Closes a channel of this session by agreement with the peer.
     */
    void closeChannel(Channel channel) throws BEEPException {
        Element answer = request("<close number='" + channel.getNumber() + "' code='200' />", 0, false);
        if (!answer.getTagName().equals("ok")) {
            throw new CloseChannelException(errorCode(answer), answer.getTextContent());
        }
        channels.remove(Integer.valueOf(channel.getNumber()));
        channel.closed();
        fireChannelEvent(channel, false);
    }

    public void close() throws BEEPException {
        for (Channel channel : channels.values()) {
            if (channel.getNumber() != 0) {
                channel.close();
            }
        }
        Element answer = request("<close number='0' code='200' />", 0, true);
        if (!answer.getTagName().equals("ok")) {
            throw new CloseChannelException(errorCode(answer), answer.getTextContent());
        }
        disableIO();
        end(SESSION_STATE_CLOSED, "session closed");
    }

    /**
     * Ends the session at once: I/O off, then terminate2.
     * @param reason why the session ends
     */
    public void terminate(String reason) {
        disableIO();
        terminate2(reason);
    }

    /**
     * Marks the session ABORTED, interrupts every thread waiting on it and
     * tells the session listeners, without touching I/O.
     * @param reason why the session ends
     */
    protected void terminate2(String reason) {
        end(SESSION_STATE_ABORTED, reason);
    }

    private void end(int newState, String reason) {
        synchronized (this) {
            if (state == SESSION_STATE_CLOSED || state == SESSION_STATE_ABORTED) {
                return;
            }
            state = newState;
        }
        log.debug("Session " + this + " ended: " + reason);
        tracker.interruptWaitingThreads();
        synchronized (peerProfiles) {
            peerProfiles.notifyAll();
        }
        for (Channel channel : channels.values()) {
            channel.wakeSenders();
        }
        for (SessionListener l : sessionListeners) {
            l.sessionClosed(new SessionEvent(this));
        }
    }

    /**
     * Hands a received frame to its channel.
     * @param frame the frame, payload included
     * @throws BEEPException the frame breaks the protocol; the session must end
     */
    protected void postFrame(Frame frame) throws BEEPException {
        Channel channel = channels.get(Integer.valueOf(frame.getChannel()));
        if (channel == null) {
            throw new BEEPException(DalsalixMsg.CHANNEL_NOT_EXIST.getInfaMessage().getMessage());
        }
        channel.postFrame(frame);
    }

    /**
     * Takes a SEQ from the peer, which opens a channel's send window.
     * @param channelNumber the channel
     * @param ackno the next sequence number the peer expects
     * @param window how many bytes from ackno the peer takes
     * @throws BEEPException queued frames could not be sent
     */
    protected void postSEQ(int channelNumber, long ackno, int window) throws BEEPException {
        Channel channel = channels.get(Integer.valueOf(channelNumber));
        if (channel != null) {
            channel.updatePeerWindow(ackno, window);
        }
    }

    private void waitForGreeting() throws BEEPException {
        long deadline = System.currentTimeMillis() + startChannelTimeout;
        synchronized (peerProfiles) {
            try {
                while (state < SESSION_STATE_ACTIVE) {
                    long left = deadline - System.currentTimeMillis();
                    if (startChannelTimeout > 0 && left <= 0) {
                        throw new BEEPTimeoutException(DalsalixMsg.TIMEDOUT_WAITING_FOR_REPLY_time
                            .getInfaMessage(Long.valueOf(startChannelTimeout / 1000)).getMessage());
                    }
                    peerProfiles.wait(startChannelTimeout > 0 ? left : 0);
                }
            } catch (InterruptedException e) {
                throw new BEEPInterruptedException(e.getMessage());
            }
        }
        if (state != SESSION_STATE_ACTIVE) {
            throw new BEEPException(DalsalixMsg.BEEP_STATE_state
                .getInfaMessage(Integer.valueOf(state)).getMessage());
        }
    }

    /**
     * Sends a request on channel zero and waits, through the tracker, for the
     * element that answers it.
     */
    private Element request(String xml, long timeout, boolean closesSession) throws BEEPException {
        ChannelZeroReply reply = new ChannelZeroReply(closesSession);
        channels.get(Integer.valueOf(0)).sendMSG(xml(xml), reply);
        long deadline = System.currentTimeMillis() + timeout;
        synchronized (reply) {
            try {
                while (reply.answer == null) {
                    long left = deadline - System.currentTimeMillis();
                    if (timeout > 0 && left <= 0) {
                        throw new BEEPTimeoutException(DalsalixMsg.TIMEDOUT_WAITING_FOR_REPLY_time
                            .getInfaMessage(Long.valueOf(timeout / 1000)).getMessage());
                    }
                    tracker.wait(reply, timeout > 0 ? left : 0);
                }
            } catch (InterruptedException e) {
                throw new BEEPInterruptedException(DalsalixMsg.BEEP_STATE_state
                    .getInfaMessage(Integer.valueOf(state)).getMessage());
            }
        }
        Element answer = parse(reply.answer);
        if (answer == null) {
            throw new BEEPException(DalsalixMsg.ERR_MALFORMED_XML_MSG.getInfaMessage().getMessage());
        }
        return answer;
    }

    private void receiveStart(MessageMSG message, Element start) throws BEEPException {
        int number = (int) Frame.parseNumber(start.getAttribute("number"), Integer.MAX_VALUE);
        NodeList profiles = start.getElementsByTagName("profile");
        for (int i = 0; i < profiles.getLength(); i++) {
            Element profile = (Element) profiles.item(i);
            String uri = profile.getAttribute("uri");
            StartChannelListener listener = registry.getStartChannelListener(uri);
            if (listener == null) {
                continue;
            }
            Channel channel = new Channel(this, number, uri, null);
            channels.put(Integer.valueOf(number), channel);
            String data = profile.getTextContent();
            try {
                listener.startChannel(channel,
                    profile.hasAttribute("encoding") ? profile.getAttribute("encoding") : null,
                    data.length() == 0 ? null : data);
            } catch (StartChannelException e) {
                channels.remove(Integer.valueOf(number));
                sendError(message, e.getCode(), e.getMessage());
                return;
            }
            message.sendRPY(xml("<profile uri='" + escape(uri) + "' />"));
            fireChannelEvent(channel, true);
            return;
        }
        sendError(message, 550, DalsalixMsg.MALFORMED_PROFILE.getInfaMessage().getMessage());
    }

    private void receiveClose(MessageMSG message, Element close) throws BEEPException {
        int number = (int) Frame.parseNumber(close.getAttribute("number"), Integer.MAX_VALUE);
        if (number == 0) {
            message.sendRPY(xml("<ok />"));
            disableIO();
            end(SESSION_STATE_CLOSED, "session closed by the peer");
            return;
        }
        Channel channel = channels.get(Integer.valueOf(number));
        if (channel == null) {
            sendError(message, 550, DalsalixMsg.CHANNEL_NOT_EXIST.getInfaMessage().getMessage());
            return;
        }
        StartChannelListener listener = registry.getStartChannelListener(channel.getProfile());
        try {
            if (listener != null) {
                listener.closeChannel(channel);
            }
        } catch (CloseChannelException e) {
            sendError(message, e.getCode(), e.getMessage());
            return;
        }
        channels.remove(Integer.valueOf(number));
        message.sendRPY(xml("<ok />"));
        channel.closed();
        fireChannelEvent(channel, false);
    }

    private void sendError(MessageMSG message, int code, String text) throws BEEPException {
        message.sendERR(xml("<error code='" + code + "'>" + escape(text == null ? "" : text) + "</error>"));
    }

    private static int errorCode(Element error) throws BEEPException {
        if (!error.getTagName().equals("error")) {
            throw new BEEPException(DalsalixMsg.UNKNOWN_OPERATION_ELEMENT.getInfaMessage().getMessage());
        }
        return (int) Frame.parseNumber(error.getAttribute("code"), 999);
    }

    private static OutputDataStream xml(String text) {
        return new StringOutputDataStream(OutputDataStream.BEEP_XML_CONTENT_TYPE, text);
    }

    /**
     * @return the message's XML root element, or null when it does not parse
     */
    private Element parse(Message message) {
        try {
            return XML_FACTORY.newDocumentBuilder()
                .parse(message.getDataStream().getInputStream()).getDocumentElement();
        } catch (ParserConfigurationException e) {
            log.error(e.getMessage(), e);
        } catch (SAXException e) {
            log.debug(e.getMessage(), e);
        } catch (IOException e) {
            log.debug(e.getMessage(), e);
        }
        return null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("'", "&apos;").replace("\"", "&quot;");
    }

    private void fireChannelEvent(Channel channel, boolean started) {
        for (ChannelListener l : channelListeners) {
            if (started) {
                l.channelStarted(new ChannelEvent(channel));
            } else {
                l.channelClosed(new ChannelEvent(channel));
            }
        }
    }

    /**
     * @return one of the SESSION_STATE_ constants
     */
    public int getState() {
        return state;
    }

    /**
     * @return the tracker through which threads wait on this session's replies
     */
    public WaitingThreadTracker getWaitingThreadTracker() {
        return tracker;
    }

    public SessionCredential getLocalCredential() {
        return localCredential;
    }

    /**
     * @param cred this side's credential, or null to clear it
     */
    public void setLocalCredential(SessionCredential cred) {
        localCredential = cred;
    }

    public SessionCredential getPeerCredential() {
        return peerCredential;
    }

    /**
     * @param cred the peer's credential, or null to clear it
     */
    public void setPeerCredential(SessionCredential cred) {
        peerCredential = cred;
    }

    public SessionTuningProperties getTuningProperties() {
        return tuning;
    }

    public void addSessionListener(SessionListener listener) {
        sessionListeners.add(listener);
    }

    public void addChannelListener(ChannelListener listener) {
        channelListeners.add(listener);
    }

    /**
     * @param channel a channel of this session
     * @return its number as the frame headers write it
     */
    protected String getChannelNumberAsString(Channel channel) {
        return Integer.toString(channel.getNumber());
    }

    /** Starts reading from the transport. */
    protected abstract void enableIO();

    /** Stops reading from and closes the transport. */
    protected abstract void disableIO();

    /**
     * Writes one frame.
     * @param frame the frame
     * @throws BEEPException the session is closed or the write failed
     */
    protected abstract void sendFrame(Frame frame) throws BEEPException;

    /**
     * Sends a SEQ that opens the peer's window on a channel.
     * @param channel the channel
     * @param currentSeq the next sequence number expected
     * @param currentAvail how many bytes from there are taken
     * @return true once sent
     * @throws BEEPException the SEQ could not be sent
     */
    protected abstract boolean updateMyReceiveBufferSize(Channel channel, long currentSeq,
                                                         int currentAvail) throws BEEPException;
}
