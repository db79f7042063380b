package org.dalsalix.beep.profile.sasl;

import org.dalsalix.beep.core.BEEPException;

/**
 * Signals a failure during SASL authentication.
 */
public class SASLException extends BEEPException {

    private static final long serialVersionUID = -3172986543208765431L;

    /**
     * Constructor
     * @param message the detail message
     */
    public SASLException(String message) {
        super(message);
    }

    /**
     * Constructor
     * @param cause the cause of the failure
     */
    public SASLException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructor
     * @param message the detail message
     * @param cause the cause of the failure
     */
    public SASLException(String message, Throwable cause) {
        super(message, cause);
    }
}
