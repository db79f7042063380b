package org.dalsalix.beep.core;

/**
 * BEEPInterruptedException
 * Signals that a thread waiting on a BEEP operation was interrupted, for
 * example because its session ended.
 */
public class BEEPInterruptedException extends BEEPException {

    private static final long serialVersionUID = 2958340192659317734L;

    /**
     * Constructor
     * @param message the detail message
     */
    public BEEPInterruptedException(String message) {
        super(message);
    }
}
