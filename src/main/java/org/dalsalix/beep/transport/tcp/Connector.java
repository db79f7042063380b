/*
 * Opens an outgoing TCP connection and, once it is connected, builds the initiator-side BEEP
 * session and wakes every thread waiting on this object's monitor. After that, run passes read
 * events to the session's reader. Closing the connector closes the session before the connection
 * itself.
 */
package org.dalsalix.beep.transport.tcp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.Executor;

import org.apache.log4j.Logger;
import org.dalsalix.beep.core.BEEPException;
import org.dalsalix.beep.core.ProfileRegistry;
import org.dalsalix.beep.transport.tcp.handlers.ConnectorHandler;

public class Connector extends ConnectorHandler {
	private ProfileRegistry registry;
	private String serverName;
	/**
	 * Stays null until handleConnect has built the session. Callers waiting for it check it
	 * through getSession.
	 */
	private TCPNonBlockingSession session = null;
	private final long startChannelTimeout;
	private final Logger LOG4J_LOGGER = Logger.getLogger(getClass());

	protected Connector(InetAddress addr, int port, ProfileRegistry registry,
			long timeout, String serverName, Executor executor,
			TCPSelector selector) throws IOException {
		super(addr, port, selector, executor);

		this.registry = registry;
		this.serverName = serverName;
		startChannelTimeout = timeout;
	}

	public void handleConnect() throws BEEPException {
		Socket s = socketChannel.socket();
        try {
            s.setTcpNoDelay(true);
        } catch (SocketException x) {
            // Unlike in Acceptor, a failure to disable Nagle is only logged and the connection
            // goes on.
            LOG4J_LOGGER.debug(x.getMessage(), x);
        }

		session = TCPNonBlockingSession.createInitiator(s, registry,
				startChannelTimeout, serverName, executor, selector);
		// notifyAll comes after session is assigned, so a woken waiter that rechecks getSession
		// finds it set.
		synchronized (this) {
			notifyAll();
		}
	}

	/**
	 * Once the session exists, the read events of the channel go to its reader.
	 */
	@Override
	public void run() {
		if (session != null) {
			session.getReadHandler().run();
		} else {
			super.run();
		}
	}

	public TCPNonBlockingSession getSession() {
		return session;
	}

	public void handleRead() {
		assert (false);
	}


	public void close()
	{
		try {
			// The session is closed first, and the finally block still closes the connector's own
			// resources if that throws.
			if (session != null) {
				session.close();
			}

		} catch (BEEPException e) {
			LOG4J_LOGGER.error(e.getMessage(),e);
		} finally {
			super.close();
		}
	}
}
