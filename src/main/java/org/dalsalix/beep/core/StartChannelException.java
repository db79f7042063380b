package org.dalsalix.beep.core;

/**
 * StartChannelException
 * Carries the reply code and diagnostic of a refused
 * <code>start</code> request on channel zero.
 */
public class StartChannelException extends BEEPException {

    private static final long serialVersionUID = 6021637738830412215L;

    /** The three-digit reply code, such as 550 */
    private int code;

    /**
     * Constructor
     * @param code the reply code
     * @param diagnostic the text that explains the code
     */
    public StartChannelException(int code, String diagnostic) {
        super(diagnostic);
        this.code = code;
    }

    /**
     * @return the reply code
     */
    public int getCode() {
        return code;
    }
}
