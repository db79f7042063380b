// A small stand-in for the outside library class InfaMessage, written for this
// project from its callers.
package com.informatica.messages;

import java.util.Locale;

/**
 * A message constant together with the arguments to format it with.
 */
public class InfaMessage {

    private final InfaMessageEnum msgEnum;
    private final Object[] args;

    /**
     * Creates a message.
     *
     * @param msgEnum the message constant
     * @param args the arguments of the message; null is kept as null
     */
    public InfaMessage(InfaMessageEnum msgEnum, Object... args) {
        this.msgEnum = msgEnum;
        this.args = args;
    }

    /**
     * Returns the text of the message in the default locale.
     *
     * @return the message text
     */
    public String getMessage() {
        return msgEnum.getText(Locale.getDefault(), args);
    }

    /**
     * Returns the message code, then ": ", then the message text.
     *
     * @return the message text preceded by its code
     */
    public String getMessageWithCode() {
        return msgEnum.getMsgCode() + ": " + getMessage();
    }

    /**
     * Returns the message text, as {@link #getMessage()} does.
     *
     * @return the message text
     */
    @Override
    public String toString() {
        return getMessage();
    }
}
