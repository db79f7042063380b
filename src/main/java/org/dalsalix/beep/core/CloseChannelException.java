package org.dalsalix.beep.core;

/**
 * CloseChannelException
 * Carries the reply code and diagnostic of a refused
 * <code>close</code> request on channel zero.
 */
public class CloseChannelException extends BEEPException {

    private static final long serialVersionUID = 1904883519012563351L;

    /** The three-digit reply code, such as 550 */
    private int code;

    /**
     * Constructor
     * @param code the reply code
     * @param diagnostic the text that explains the code
     */
    public CloseChannelException(int code, String diagnostic) {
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
