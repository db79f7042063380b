/*
 * Checks message lookup two ways: the first test reads texts through getText and through
 * getInfaMessage, and the second plants an empty bundle so a key misses and the fallback is seen.
 */
package org.dalsalix.beep;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.junit.Test;

/**
 * Message texts come from the bundle, formatted with their arguments;
 * a missing key falls back to the message key with the arguments.
 */
public class DalsalixMsgTest {

    @Test
    public void textsAreFormattedFromTheBundle() {
        assertEquals("Timed out after 5 seconds sending a message.",
            DalsalixMsg.getText(DalsalixMsg.SEND_MSG_TIMEOUT_time, Locale.ENGLISH, 5));
        assertEquals("Incorrect sequence number 3, expected 1.",
            DalsalixMsg.INCORRECT_SEQUENCE_NUMBER_seqnum_correctnum.getInfaMessage("3", "1").getMessage());
        // getMessageWithCode puts the message code and a colon before the formatted text.
        assertEquals("DalsaLix_0048: Unknown host.",
            DalsalixMsg.UNKNOWN_HOST.getInfaMessage().getMessageWithCode());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void missingKeyFallsBackToTheKeyAndArguments() throws Exception {
        // The private static bundleMap is reached by reflection so that a bundle can be planted
        // for one locale.
        Field field = DalsalixMsg.class.getDeclaredField("bundleMap");
        field.setAccessible(true);
        Locale bare = new Locale("zz");
        ((Map<Locale, ResourceBundle>) field.get(null)).put(bare, new ListResourceBundle() {
            protected Object[][] getContents() {
                return new Object[0][];
            }
        });
        // On a miss the arguments follow the key in list form: "h" and 7 give "[h, 7]".
        assertEquals("UNKNOWN_HOST [h, 7]", DalsalixMsg.getText(DalsalixMsg.UNKNOWN_HOST, bare, "h", 7));
        // A null argument array gives the bare key, with no brackets.
        assertEquals("UNKNOWN_HOST", DalsalixMsg.getText(DalsalixMsg.UNKNOWN_HOST, bare, (Object[]) null));
    }
}
