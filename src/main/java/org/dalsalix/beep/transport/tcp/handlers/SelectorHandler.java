package org.dalsalix.beep.transport.tcp.handlers;

import java.nio.channels.SelectionKey;
import java.util.concurrent.Executor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Subclasses implement run to service a ready event on their channel. The selection key and
 * executor are supplied from outside.
 */
public abstract class SelectorHandler implements Runnable {
    protected SelectionKey selectionKey;
    protected Executor executor;
    /**
     * This stays null until handling a ready event fails. Subclasses record the failure here.
     */
    protected Exception exceptionInHandling = null;
    /**
     * The log is named after the concrete subclass, not this base class.
     */
    protected Log log = LogFactory.getLog(getClass());

    /**
     * Constructor
     * 
     * @param executor
     */
    public SelectorHandler(Executor executor) {
        this.executor = executor;
    }

    /**
     * Set the selection key
     * 
     * @param s
     */
    public synchronized void setSelectionKey(SelectionKey s) {
        selectionKey = s;
        notifyAll();
    }

    /**
     * Waits until the selector thread has registered this handler's channel.
     * 
     * @return selection key
     * @throws InterruptedException
     */
    public synchronized SelectionKey waitForSelectionKey() throws InterruptedException {
        while (selectionKey == null) {
            wait();
        }
        return selectionKey;
    }

    /**
     * Get the selection key
     * 
     * @return selection key
     */
    public SelectionKey getSelectionKey() {
        return selectionKey;
    }

    /**
     * set the executor
     * 
     * @param exec
     */
    public void setExecutor(Executor exec) {
        executor = exec;
    }

    /**
     * get the executor
     * 
     * @return executor
     */
    public Executor getExecutor() {
        return executor;
    }
    
    /**
     * @return The exception that is thrown in handling channel ready event
     */
    public Exception getExceptionInHandling() {
        return exceptionInHandling;
    }
}
