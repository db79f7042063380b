package org.dalsalix.beep.core.event;

/**
 * 
 * <p>An adapter that allows a ChannelListener to be created by only
 * overriding the necessary methods.</p>
 *
 *
 */
public class ChannelAdapter implements ChannelListener {

    /**
     * Receives notification that a channel has been started
     * @param e ChannelEvent
     */
    public void channelStarted(ChannelEvent e) {}

    /**
     * Receives notification that a channel has been closed
     * @param e   ChannelEvent
     */
    public void channelClosed(ChannelEvent e) {}

}
