package org.dalsalix.beep.transport.tcp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.SelectionKey;
import java.util.concurrent.Executor;

import org.dalsalix.beep.core.BEEPException;
import org.dalsalix.beep.core.ProfileRegistry;

public class TCPNonBlockingSessionCreator {

	/**
	 * A null localInterface is passed through as a null address. A name that cannot be resolved
	 * becomes a BEEPException.
	 */
	public static SelectionKey listen(String localInterface, int port,
			ProfileRegistry registry, Executor threadPool, TCPSelector selector)
			throws BEEPException {
		try {
			InetAddress addr = null;
			if (localInterface != null) {
				addr = InetAddress.getByName(localInterface);
			}
			return listen(addr, port, registry, threadPool, selector);

		} catch (UnknownHostException x) {
			throw new BEEPException(x);
		}

	}

	/**
	 * Any exception while building the acceptor, runtime ones included, is wrapped in a
	 * BEEPException.
	 */
	public static SelectionKey listen(InetAddress localInterface, int port,
			ProfileRegistry registry, Executor threadPool, TCPSelector selector)
			throws BEEPException {
		try {
			Acceptor acceptor = new Acceptor(localInterface, port, registry,
					threadPool, selector);
			acceptor.init();
			return acceptor.waitForSelectionKey();
		} catch (Exception e) {
			throw new BEEPException(e);
		}
	}

	/**
	 * Called by initiators (clients) to create a TCP connection to a listener
	 * (server).
	 * 
	 * @param host
	 *            The address of the listener's host.
	 * @param port
	 *            The port number on which the listener is listening.
	 * @param servername
	 *            Name of the server that is being connected to.
	 * @return SelectionKey Selection key of the connector handling the connection.
	 * @exception BEEPException
	 *                A problem was encountered connecting to the listener.
	 */
	public static SelectionKey initiate(InetAddress host, int port,
			ProfileRegistry registry, long startChannelTimeout,
			String servername, Executor threadPool, TCPSelector selector)
			throws BEEPException {
		// Only IOException and InterruptedException are wrapped here; runtime exceptions propagate
		// unchanged, unlike listen.
		try {
			Connector connector = new Connector(host, port, registry, startChannelTimeout,
					servername, threadPool, selector);
			connector.init();
			synchronized (connector) {
				while (connector.getSession() == null && !connector.isClosed()) {
					connector.wait();
				}
			}
			if (connector.getSession() == null) {
				throw new BEEPException(connector.getExceptionInHandling());
			}
			// The session's registration replaced the connector on the key; once it has run,
			// the connector goes back on it and hands the read events on to the session.
			SelectionKey key = connector.getSession().getReadHandler().waitForSelectionKey();
			key.attach(connector);
			return key;

		} catch (IOException x) {
			throw new BEEPException(x);
		} catch (InterruptedException x) {
			throw new BEEPException(x);
		}
	}

}
