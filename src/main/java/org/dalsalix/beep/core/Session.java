package org.dalsalix.beep.core;

import org.dalsalix.beep.core.event.ChannelListener;
import org.dalsalix.beep.core.event.SessionListener;

/**
 * A BEEP session (RFC 3080): the channels over one transport connection.
 */
public interface Session {

    /**
     * Asks the peer to start a channel of the given profile and waits for its
     * answer.
     * @param profileUri the profile's uri
     * @param listener the channel's own reply listener, used for MSGs sent
     *                 with a null listener; may be null
     * @return the started channel
     * @throws StartChannelException the peer refused, with its reply code
     * @throws BEEPTimeoutException no answer came within the session's
     *                              start-channel timeout
     * @throws BEEPException the session ended or could not send
     */
    public Channel startChannel(String profileUri, ReplyListener listener)
        throws BEEPException;

    /**
     * Closes every channel, then the session, then the connection.
     * @throws BEEPException the peer refused a close or the session ended
     */
    public void close() throws BEEPException;

    /**
     * Ends the session at once, without asking the peer.
     * @param reason why the session ends
     */
    public void terminate(String reason);

    /**
     * @return the tuning properties of this session
     */
    public SessionTuningProperties getTuningProperties();

    /**
     * @return the credential this side was given, or null
     */
    public SessionCredential getLocalCredential();

    /**
     * @return the credential the peer was given, or null
     */
    public SessionCredential getPeerCredential();

    /**
     * @param listener is told when the greeting arrives and when the session ends
     */
    public void addSessionListener(SessionListener listener);

    /**
     * @param listener is told when channels start and close
     */
    public void addChannelListener(ChannelListener listener);
}
