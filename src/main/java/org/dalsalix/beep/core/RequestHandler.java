package org.dalsalix.beep.core;

/**
 * Interface implemented by classes providing support for a profile
 * or application protocol.
 *
 *
 */
public interface RequestHandler {

    /**
     * Processes the incoming MSG.
     * @param requestMessage MessageMSG object for incoming request
     */
    public void receiveMSG(MessageMSG requestMessage);

}
