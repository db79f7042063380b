/*
 * Opens a non-blocking socket channel to one remote address and drives the connect through a
 * TCPSelector. init registers the channel for OP_CONNECT and starts the connect; if it completes
 * at once, handleConnect runs there, otherwise the selector later dispatches run, which finishes
 * the connect and calls handleConnect. Both paths hold connectOpLock and set connectOpFinished, so
 * handleConnect runs at most once. Failures in run are stored in exceptionInHandling, logged and
 * end with close, which sets isClosed and notifies a thread waiting on this object.
 */
package org.dalsalix.beep.transport.tcp.handlers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Executor;

import org.apache.log4j.Logger;
import org.dalsalix.beep.core.BEEPException;
import org.dalsalix.beep.transport.tcp.TCPSelector;

public abstract class ConnectorHandler extends SelectorHandler {
    protected TCPSelector selector = null;
    protected SocketChannel socketChannel = null;
    protected InetSocketAddress remoteAddress = null;
    /**
     * Set once the connect has completed or failed, so run neither finishes it again nor registers
     * for OP_CONNECT again.
     */
    private boolean connectOpFinished = false;
    /**
     * Serializes init and run, so a run dispatched by the selector cannot act while init is still
     * starting the connect.
     */
    private Object connectOpLock = new Object();

    // to detect whether current JVM is running test case
    boolean isTestCase = (System.getProperty("isTest") != null);

    private final Logger LOG4J_LOGGER = Logger.getLogger(this.getClass());
    
    /**
     * Constructs a <code>ConnectorHandler</code> object.
     * 
     * @param addr the address to connect to.
     * @param port the port to connect to.
     * @param selector specifies the <code>TCPSelector</code> the
     *            ConnectorHandler uses to monitor I/O Operations on the channel.
     * @param executor
     * @throws IOException
     */
    protected ConnectorHandler(InetAddress addr, int port, TCPSelector selector, Executor executor)
            throws IOException {
	super(executor);
	this.selector = selector;
	assert (addr != null);
	remoteAddress = new InetSocketAddress(addr, port);
	socketChannel = SocketChannel.open();
	socketChannel.configureBlocking(false);
    }

    public void init() throws IOException {
	synchronized (connectOpLock) {
	    // Registered before connect is called so the selector can report connect readiness when
	    // connect returns false and the connection completes later.
	    selector.registerChannel(socketChannel, SelectionKey.OP_CONNECT, this);
	    boolean connectionEstablished = false;
	    try {
	        connectionEstablished = socketChannel.connect(remoteAddress);
	    } catch (IOException io) {
	        // Marked finished before rethrowing so a later run does not call finishConnect on a
	        // failed attempt.
	        connectOpFinished = true; 
	        throw io;
	    }	
	    // connect returns true only when the connection is made immediately; otherwise completion
	    // is left to run.
	    if (connectionEstablished) {
	        try {
	            socketChannel.finishConnect();
	            handleConnect();
	        } catch (BEEPException e) {
	            // Wrapped so the failure fits the IOException that init declares.
	            throw new IOException(e);
	        } finally {          
	            connectOpFinished = true;    
	        }
	    }
	}
    }

    private boolean isClosed = false;
    public synchronized boolean isClosed() {
    	return isClosed;
    }
    
    /**
     * This is the abstract method invoked when a connection succeeds.
     */
    public abstract void handleConnect() throws BEEPException;

    /**
     * This is the abstract method invoked when the channel is readable
     */
    public abstract void handleRead();

    /**
     * Finishes a pending connection on the channel. It should not
     * be called directly.
     */
    @Override
    public void run() {
	synchronized (connectOpLock) {
	    try {
	        // The key is set through setSelectionKey; without it the channel is treated as closed
	        // and the IOException branch closes it.
	        if (getSelectionKey() == null) {
	        	LOG4J_LOGGER.error("Selection key is not set.");
	            throw new ClosedChannelException();
	        }
	        // finish the connection
	        if (!connectOpFinished && getSelectionKey().isConnectable()
	                && socketChannel.isConnectionPending()) {
	            // This can throw IOException
	            socketChannel.finishConnect();
	            connectOpFinished = true;
	            handleConnect();
	        }
	
	        // Still pending, so interest in OP_CONNECT is registered again to get another call to
	        // run.
	        if (!connectOpFinished) {
	            selector.registerChannel(socketChannel, SelectionKey.OP_CONNECT, this);
	        }
	
	    } catch (IOException e) {
    	        // Kept for callers of getExceptionInHandling.
    	        exceptionInHandling = e;
        	if (isTestCase) {    		
        		System.out.println("ConnectorHandler : IOException");
        		e.printStackTrace();
    	    	}    	    
    		LOG4J_LOGGER.fatal(e.getMessage(), e);
    		close();
	    } catch (BEEPException e) {
		exceptionInHandling = e;
		if (isTestCase) {
			System.out.println("ConnectorHandler : BEEPException");
			e.printStackTrace();
		}
		LOG4J_LOGGER.fatal(e.getMessage(), e);
		close();
	    } catch (CancelledKeyException ck) {
	    	exceptionInHandling = ck;
	    	if (isTestCase) {
                	System.out.println("ConnectorHandler : CancelledKeyException");
                	ck.printStackTrace();
                }
	    	LOG4J_LOGGER.error(ck.getMessage(), ck);
	    	close();
	    } catch (RuntimeException e) {
		if (isTestCase) { 
                	System.out.println("ConnectorHandler : RuntimeException");
                	e.printStackTrace();
                }
		LOG4J_LOGGER.fatal(e.getMessage(), e);
	    	throw e;
	    }
	}
    }

    public void close() {
	try {
	    socketChannel.close();
	} catch (IOException e) {
	    LOG4J_LOGGER.error(e.getMessage(), e);
	}
	// notify wakes one thread waiting on this object's monitor, the same monitor that
	// waitForSelectionKey waits on.
	synchronized(this) {
		isClosed = true;
		this.notify();
	}
    }
}
