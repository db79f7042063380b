package org.dalsalix.beep.core;

/**
 * BEEPTimeoutException
 * Signals that a BEEP operation timed out.
 */
public class BEEPTimeoutException extends BEEPException {

	private static final long serialVersionUID = 7362750243793183179L;

	/**
     * Constructor
     * @param message the detail message
     */
    public BEEPTimeoutException(String message) {
        // Only the message is kept; no cause is attached.
        super(message);
    }
    
}
