package org.dalsalix.beep.transport.tcp.handlers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Executor;

import org.dalsalix.beep.core.BEEPException;
import org.dalsalix.beep.transport.tcp.TCPNonBlockingSession;
import org.dalsalix.beep.transport.tcp.TCPSelector;

/**
 * This class monitors a listening TCP port for incoming connections and
 * hands each accepted socket to <code>handleAccept</code>.
 */
public abstract class AcceptorHandler extends SelectorHandler {
    protected TCPSelector selector = null;
    protected ServerSocket serverSocket = null;
    protected ServerSocketChannel serverChannel = null;

    /**
     * Constructs an <code>AcceptorHandler</code> object.
     * 
     * @param addr the address to listen for connections on.
     * @param port the port to listen for connections on.
     * @param selector specifies the <code>TCPSelector</code> the AcceptorHandler
     *            uses to monitor I/O Operations
     * @param executor
     * @throws IOException
     */
    protected AcceptorHandler(InetAddress addr, int port, TCPSelector selector, Executor executor)
            throws IOException {
	super(executor);
	this.selector = selector;
	serverChannel = ServerSocketChannel.open();
	// A channel must be non-blocking before it can be registered with a selector, which init does.
	serverChannel.configureBlocking(false);
	serverSocket = serverChannel.socket();	

	InetSocketAddress sa = null;
	// A null address binds the wildcard address, so the port listens on every local interface.
	if (addr == null) {
	    sa = new InetSocketAddress(port);
	} else {
	    sa = new InetSocketAddress(addr, port);
	}

	// SO_REUSEADDR only takes effect if set before bind. It stays off unless the system property
	// is "true", in any case; an unset property gives false.
	serverSocket.setReuseAddress(getValueOfReuseFlag());
	// Up to 100 pending connections may queue before the handler accepts them.
	serverSocket.bind(sa, 100);
    }
    
    private boolean getValueOfReuseFlag() {
    	return Boolean.valueOf(System.getProperty("INFABEEP_ENABLE_REUSEADDR"));
    }

    public void init() throws IOException {
	// Accept events are only delivered after this registration, not from the constructor.
	selector.registerChannel(serverChannel, SelectionKey.OP_ACCEPT, this);
    }

    /**
     * This is the abstract method invoked when a new connection is accepted.
     * 
     * @param socket the newly accepted socket.
     * @return a new TCPNonBlockingSession
     * @throws BEEPException
     */
    public abstract TCPNonBlockingSession handleAccept(Socket socket) throws BEEPException;

    /**
     * Accepts a pending connection and passes it to
     * <code>handleAccept</code>. It should not be called directly.
     */
    @Override
    public void run() {
	SocketChannel sc = null;
	boolean exceptionEncountered = false;
	try {	    
	        // On a non-blocking channel, accept returns null when no connection is pending.
	        sc = serverSocket.getChannel().accept();
	        if (sc == null) {
	            log.debug("The socket channel returned by accept is null. The other side probably closed or died abruptly.");
	        } else {
	            // The accepted socket must be non-blocking so it can be registered with the
	            // selector.
	            sc.configureBlocking(false);
	        }
	        // Reenable interest in connections.
	        selector.addChannelInterests(serverSocket.getChannel(), SelectionKey.OP_ACCEPT, this);

	        if (sc != null) {
	            handleAccept(sc.socket());
	        }
	
	} catch (IOException e) {
	    log.debug("The other side probably closed or died abruptly.", e);
	    exceptionEncountered = true;
	} catch (BEEPException e) {
	    log.debug("The other side probably closed or died abruptly.", e);
	    exceptionEncountered = true;
	}
	try {
	    // The accepted channel is closed only when accept or handleAccept failed. On success it
	    // stays open for the new session.
	    if (exceptionEncountered && sc != null) {
	        sc.close();
	    }
	} catch (IOException e) {
	    log.debug("IOException occured while closing the socket channel.", e);
	}
    }

    /**
     * Closes the Server socket and ends any listening operations.
     */
    public void close() {
	try {
	    // Closing the ServerSocket also closes its channel.
	    getServerSocket().close();
	} catch (IOException e) {
	    log.debug("An error occured while closing the server socket.", e);
	}
    }

    public ServerSocket getServerSocket() {
	return serverSocket;
    }
}
