package org.dalsalix.beep.core;

/**
 * BEEPException
 * Signals that a BEEP operation failed.
 */
public class BEEPException extends Exception {

    private static final long serialVersionUID = -3226011458733392262L;

    /**
     * Constructor
     * @param message the detail message
     */
    public BEEPException(String message) {
        super(message);
    }

    /**
     * Constructor
     * @param cause the cause of the failure
     */
    public BEEPException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructor
     * @param message the detail message
     * @param cause the cause of the failure
     */
    public BEEPException(String message, Throwable cause) {
        super(message, cause);
    }
}
