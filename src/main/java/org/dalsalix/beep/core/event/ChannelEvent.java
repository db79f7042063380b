package org.dalsalix.beep.core.event;

import java.util.EventObject;

import org.dalsalix.beep.core.Channel;

/**
 * A channel started or closed; its source is the channel.
 */
public class ChannelEvent extends EventObject {

    private static final long serialVersionUID = -1405373870361307129L;

    /**
     * @param channel the channel the event is about
     */
    public ChannelEvent(Channel channel) {
        super(channel);
    }
}
