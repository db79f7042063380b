package org.dalsalix.beep.core;

/**
 * AbortChannelException
 * Thrown by a ReplyListener that can not go on with a channel.
 */
public class AbortChannelException extends BEEPException {

    private static final long serialVersionUID = -4412736092235001468L;

    /**
     * Constructor
     * @param message the detail message
     */
    public AbortChannelException(String message) {
        super(message);
    }
}
