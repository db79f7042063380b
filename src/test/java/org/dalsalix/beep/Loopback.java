package org.dalsalix.beep;

import java.net.InetAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.dalsalix.beep.core.BEEPException;
import org.dalsalix.beep.core.Channel;
import org.dalsalix.beep.core.CloseChannelException;
import org.dalsalix.beep.core.ProfileRegistry;
import org.dalsalix.beep.core.Session;
import org.dalsalix.beep.core.StartChannelListener;
import org.dalsalix.beep.core.event.ChannelEvent;
import org.dalsalix.beep.core.event.ChannelListener;
import org.dalsalix.beep.core.event.SessionAdapter;
import org.dalsalix.beep.core.event.SessionEvent;
import org.dalsalix.beep.transport.tcp.Connector;
import org.dalsalix.beep.transport.tcp.TCPNonBlockingSession;
import org.dalsalix.beep.transport.tcp.TCPNonBlockingSessionCreator;
import org.dalsalix.beep.transport.tcp.TCPSelector;

/**
 * The shared loopback fixture: a TCPSelector on a thread of its own, a
 * listener on a free loopback port whose registry holds the echo profile (which
 * keeps channel 5 open when asked to close it), and
 * initiators that connect to it. Each session, listener or initiator, is
 * caught with an Events recorder as its greeting asks its registry what to
 * advertise, before the peer's greeting can arrive.
 */
public class Loopback {

    public static final String ECHO_URI = "http://dalsalix.org/beep/test/echo";

    public final ExecutorService executor = Executors.newCachedThreadPool();

    public final TCPSelector selector;

    public final ProfileRegistry registry = new ProfileRegistry();

    private final LinkedBlockingQueue<Events> listeners = new LinkedBlockingQueue<Events>();

    private final LinkedBlockingQueue<Events> initiators = new LinkedBlockingQueue<Events>();

    /** What one session's listeners hear, to be awaited */
    public static class Events extends SessionAdapter implements ChannelListener {
        public TCPNonBlockingSession session;

        public final LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<String>();

        public void greetingReceived(SessionEvent e) {
            heard.add("greeting");
        }

        public void sessionClosed(SessionEvent e) {
            heard.add("closed");
        }

        public void channelStarted(ChannelEvent e) {
            heard.add("started " + ((Channel) e.getSource()).getNumber());
        }

        public void channelClosed(ChannelEvent e) {
            heard.add("closed " + ((Channel) e.getSource()).getNumber());
        }

        /** @return wanted once it is heard, passing over the events before it; null after 10 seconds */
        public String await(String wanted) throws InterruptedException {
            String event;
            do {
                event = next();
            } while (event != null && !event.equals(wanted));
            return event;
        }

        /** @return the next event, or null after 10 seconds */
        public String next() throws InterruptedException {
            return heard.poll(10, TimeUnit.SECONDS);
        }
    }

    /** The echo profile: its channels answer through Echo */
    private static class EchoProfile implements StartChannelListener {
        private LinkedBlockingQueue<Events> caught;

        EchoProfile(LinkedBlockingQueue<Events> caught) {
            this.caught = caught;
        }

        public boolean advertiseProfile(Session session) {
            Events events = new Events();
            events.session = (TCPNonBlockingSession) session;
            session.addSessionListener(events);
            session.addChannelListener(events);
            caught.add(events);
            return true;
        }

        public void startChannel(Channel channel, String encoding, String data) {
            channel.setRequestHandler(new Echo());
        }

        public void closeChannel(Channel channel) throws CloseChannelException {
            if (channel.getNumber() == 5) {
                throw new CloseChannelException(550, "kept open");
            }
        }
    }

    public Loopback() throws Exception {
        selector = new TCPSelector(executor);
        new Thread(selector, "test selector").start();
        registry.addStartChannelListener(ECHO_URI, new EchoProfile(listeners));
    }

    /**
     * @return the port the listener listens on
     */
    public int listen() throws BEEPException {
        SelectionKey key = TCPNonBlockingSessionCreator.listen("127.0.0.1", 0, registry, executor, selector);
        return ((ServerSocketChannel) key.channel()).socket().getLocalPort();
    }

    /**
     * @return the initiator session of a new connection to port
     */
    public TCPNonBlockingSession initiate(int port) throws BEEPException {
        ProfileRegistry own = new ProfileRegistry();
        own.addStartChannelListener(ECHO_URI, new EchoProfile(initiators));
        SelectionKey key = TCPNonBlockingSessionCreator.initiate(InetAddress.getLoopbackAddress(),
            port, own, 10000, null, executor, selector);
        return ((Connector) key.attachment()).getSession();
    }

    /**
     * @return what the last initiator session hears
     */
    public Events initiatorEvents() throws InterruptedException {
        return initiators.poll(10, TimeUnit.SECONDS);
    }

    /**
     * @return what the next listener session hears
     */
    public Events listenerEvents() throws InterruptedException {
        return listeners.poll(10, TimeUnit.SECONDS);
    }

    public void close() {
        selector.close();
    }
}
