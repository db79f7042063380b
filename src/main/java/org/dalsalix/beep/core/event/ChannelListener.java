package org.dalsalix.beep.core.event;

import java.util.EventListener;

/**
 * An interface to receive notification about channels starting and closing
 * within a session.
 */
public interface ChannelListener extends EventListener {

    /**
     * Receives notification that a channel has been started.
     */
    public void channelStarted(ChannelEvent e);

    /**
     * Receives notification that a channel has been closed.
     */
    public void channelClosed(ChannelEvent e);
}
