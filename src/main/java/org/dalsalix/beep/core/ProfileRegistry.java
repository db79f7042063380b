package org.dalsalix.beep.core;

import java.util.Hashtable;
import java.util.Set;

/**
 * Maps profile uris to the StartChannelListeners that serve them. Each session
 * works on its own clone.
 */
public class ProfileRegistry implements Cloneable {

    private Hashtable<String, StartChannelListener> listeners =
        new Hashtable<String, StartChannelListener>();

    /**
     * Registers a listener for a profile, replacing any earlier one.
     * @param uri the profile's uri
     * @param listener the listener that starts and closes its channels
     */
    public void addStartChannelListener(String uri, StartChannelListener listener) {
        listeners.put(uri, listener);
    }

    /**
     * @param uri a profile's uri
     * @return its listener, or null when the profile is not registered
     */
    public StartChannelListener getStartChannelListener(String uri) {
        return listeners.get(uri);
    }

    /**
     * @return the registered profile uris
     */
    public Set<String> getProfiles() {
        return listeners.keySet();
    }

    /**
     * @return a registry with the same listeners that can be changed on its own
     */
    @SuppressWarnings("unchecked")
    public Object clone() {
        try {
            ProfileRegistry copy = (ProfileRegistry) super.clone();
            copy.listeners = (Hashtable<String, StartChannelListener>) listeners.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
