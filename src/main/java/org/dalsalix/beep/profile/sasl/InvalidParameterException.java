package org.dalsalix.beep.profile.sasl;

/**
 * Signals that a parameter given for SASL authentication is missing or
 * invalid.
 */
public class InvalidParameterException extends SASLException {

    private static final long serialVersionUID = 5518203946417723102L;

    /**
     * Constructor
     * @param message the detail message
     */
    public InvalidParameterException(String message) {
        super(message);
    }
}
