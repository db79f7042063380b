package org.dalsalix.beep.profile.sasl;

/**
 * Signals that the authenticator used for SASL authentication could not be
 * reached or did not answer in time, as opposed to a rejected identity.
 */
public class SASLAuthenticatorNotAvailableException extends SASLException {

    private static final long serialVersionUID = -806129457330182865L;

    /**
     * Constructor
     * @param message the detail message
     */
    public SASLAuthenticatorNotAvailableException(String message) {
        super(message);
    }

    /**
     * Constructor
     * @param message the detail message
     * @param cause the cause of the failure
     */
    public SASLAuthenticatorNotAvailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
