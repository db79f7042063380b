// A small stand-in for the outside library class InfaMessageEnum, written for this
// project from its callers.
package com.informatica.messages;

import java.util.Locale;

/**
 * A message constant: a code, a key, and a way to turn it into text.
 */
public interface InfaMessageEnum {

    /**
     * Returns the message code, for example "DalsaLix_0064".
     *
     * @return the message code
     */
    String getMsgCode();

    /**
     * Returns the message key, a symbolic name of the message.
     *
     * @return the message key
     */
    String getMsgKey();

    /**
     * Returns the text of this message in the given locale, formatted with the given arguments.
     *
     * @param locale the locale of the text
     * @param args the arguments of the message, or null for none
     * @return the message text
     */
    String getText(Locale locale, Object... args);
}
