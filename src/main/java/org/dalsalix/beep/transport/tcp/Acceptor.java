/*
 * Turns each accepted TCP socket into a listener-side BEEP session that uses the same registry,
 * executor and selector as this acceptor.
 */
package org.dalsalix.beep.transport.tcp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.Executor;

import org.dalsalix.beep.core.BEEPException;
import org.dalsalix.beep.core.ProfileRegistry;
import org.dalsalix.beep.transport.tcp.handlers.AcceptorHandler;

public class Acceptor extends AcceptorHandler {
	private ProfileRegistry registry;


	protected Acceptor(InetAddress addr, int port, ProfileRegistry registry,
			Executor executor, TCPSelector selector) throws IOException {
		super(addr, port, selector, executor);

		this.registry = registry;
	}

	@Override
	public TCPNonBlockingSession handleAccept(Socket s) throws BEEPException {
        try {
            // Nagle's algorithm is switched off so that small BEEP frames go out at once. Failing
            // to do so aborts the accept with a BEEPException.
            s.setTcpNoDelay(true);
        } catch (SocketException x) {
        	throw new BEEPException(x);
        }

		return TCPNonBlockingSession.createListener(
                s, registry, executor, selector);
	}
}
