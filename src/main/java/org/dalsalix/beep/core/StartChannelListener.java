package org.dalsalix.beep.core;

/**
 * Registered in a ProfileRegistry for a profile uri; decides whether a peer
 * may start or close a channel of that profile.
 */
public interface StartChannelListener {

    /**
     * @param session the session whose greeting is being built
     * @return true when the profile is to be listed in the greeting
     * @throws BEEPException the profile can not decide
     */
    public boolean advertiseProfile(Session session) throws BEEPException;

    /**
     * Called when the peer asks to start a channel of this profile.
     * @param channel the new channel
     * @param encoding the encoding of the piggybacked data, or null
     * @param data the text of the peer's <code>profile</code> element, or null
     * @throws StartChannelException to refuse the channel with a reply code
     */
    public void startChannel(Channel channel, String encoding, String data)
        throws StartChannelException;

    /**
     * Called when the peer asks to close a channel of this profile.
     * @param channel the channel to close
     * @throws CloseChannelException to refuse the close with a reply code
     */
    public void closeChannel(Channel channel) throws CloseChannelException;
}
