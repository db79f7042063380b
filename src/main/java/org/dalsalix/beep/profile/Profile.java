package org.dalsalix.beep.profile;

import org.dalsalix.beep.core.BEEPException;
import org.dalsalix.beep.core.StartChannelListener;

/**
 * A BEEP profile: something that can be registered for one or more profile
 * URIs and that handles the channels started with those URIs.
 */
public interface Profile {

    /**
     * Initializes the profile and returns the listener to register for the
     * given uri.
     *
     * @param uri the profile URI the listener is registered for
     * @param config the configuration of the profile
     * @return the listener that starts and closes channels for <code>uri</code>
     * @throws BEEPException if the profile cannot be initialized
     */
    public StartChannelListener init(String uri, ProfileConfiguration config)
        throws BEEPException;
}
