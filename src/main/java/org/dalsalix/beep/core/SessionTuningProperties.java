package org.dalsalix.beep.core;

/**
 * The tuning state of a session: whether it is authenticated and encrypted.
 */
public class SessionTuningProperties {

    private volatile boolean authenticated = false;

    private volatile boolean encrypted = false;

    /**
     * Marks the session as authenticated.
     */
    public void setAuthenticated() {
        authenticated = true;
    }

    /**
     * Marks the session as encrypted, once TLS is in place.
     */
    public void setEncrypted() {
        encrypted = true;
    }

    /**
     * @return true once the session is encrypted
     */
    public boolean getEncrypted() {
        return encrypted;
    }
}
