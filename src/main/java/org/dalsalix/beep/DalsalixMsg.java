package org.dalsalix.beep;

import com.informatica.messages.InfaMessage;
import com.informatica.messages.InfaMessageEnum;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Message codes of the BEEP core, resolved through the
 * org.dalsalix.beep.DalsaLixMessages resource bundle.
 */
public enum DalsalixMsg implements InfaMessageEnum {

    /**
     * The first value is the key looked up in the resource bundle; the second is the text getText
     * returns when that key or the bundle is missing.
     */
    INVALID_MESSAGE_TYPE_msgtype_correcttype("DalsaLix_0001", "INVALID_MESSAGE_TYPE_msgtype_correcttype"),
    INVALID_PARSER_CONFIGURATION("DalsaLix_0002", "INVALID_PARSER_CONFIGURATION"),
    ERR_MALFORMED_XML_MSG("DalsaLix_0003", "ERR_MALFORMED_XML_MSG"),
    UNKNOWN_OPERATION_ELEMENT("DalsaLix_0004", "UNKNOWN_OPERATION_ELEMENT"),
    UNINITIALIZED_CHANNEL_command("DalsaLix_0005", "UNINITIALIZED_CHANNEL_command"),
    CHANNEL_STATE_command_state("DalsaLix_0006", "CHANNEL_STATE_command_state"),
    BEEP_STATE_state("DalsaLix_0007", "BEEP_STATE_state"),
CHANNEL_WINDOW_OVERFLOW("DalsaLix_0008","CHANNEL_WINDOW_OVERFLOW"),
 DUPLICATE_FRAME_msgno("DalsaLix_0009","DUPLICATE_FRAME_msgno"),
    UNSOLICITED_REPLY("DalsaLix_0010","UNSOLICITED_REPLY"),
    INCORRECT_MESSAGE_NUMBER_msgnum_correctnum("DalsaLix_0011","INCORRECT_MESSAGE_NUMBER_msgnum_correctnum"),
    INCORRECT_SEQUENCE_NUMBER_seqnum_correctnum("DalsaLix_0012","INCORRECT_SEQUENCE_NUMBER_seqnum_correctnum"),
REPLY_OUT_OF_ORDER("DalsaLix_0013","REPLY_OUT_OF_ORDER"),
MALFORMED_HEADER("DalsaLix_0014","MALFORMED_HEADER"),
    UNSUPPORTED_ENCODING("DalsaLix_0015","UNSUPPORTED_ENCODING"),
 INVALID_REPLY_reply("DalsaLix_0016","INVALID_REPLY_reply"),
 ERR_PROFILE_NOT_SENT_msg("DalsaLix_0017","ERR_PROFILE_NOT_SENT_msg"),
 GREETING_FAILED("DalsaLix_0018","GREETING_FAILED"),
 SESSION_REJECTED_channel("DalsaLix_0019","SESSION_REJECTED_channel"),
 WAITING_FOR_REPLY("DalsaLix_0020","WAITING_FOR_REPLY"),
 ERR_CHANNEL_STATE_state("DalsaLix_0021","ERR_CHANNEL_STATE_state"),
 PAYLOAD_OVERSIZED("DalsaLix_0022","PAYLOAD_OVERSIZED"),
 CHANNEL_NOT_EXIST("DalsaLix_0023","CHANNEL_NOT_EXIST"),
 INVALID_CONTENT_TYPE("DalsaLix_0024","INVALID_CONTENT_TYPE"),
 MALFORMED_PROFILE("DalsaLix_0025","MALFORMED_PROFILE"),
PCDATA_EXCEED_MAXIMUM("DalsaLix_0026","PCDATA_EXCEED_MAXIMUM"),
    ILLEGAL_STATE_TRANSITION_oldstate_newstate("DalsaLix_0027","ILLEGAL_STATE_TRANSITION_oldstate_newstate"),
 ENCODING_NOT_SUPPORTED_encoding("DalsaLix_0028","ENCODING_NOT_SUPPORTED_encoding"),
 AUTHENTICATION_FAILED("DalsaLix_0029","AUTHENTICATION_FAILED"),
 USERNAME_MISSING_OTP_DB("DalsaLix_0030","USERNAME_MISSING_OTP_DB"),
 OTP_DB_CORRUPTED_user("DalsaLix_0031","OTP_DB_CORRUPTED_user"),
 RESPONSE_NOT_SENT("DalsaLix_0032","RESPONSE_NOT_SENT"),
 INVALID_OTP_VALUE_index("DalsaLix_0033","INVALID_OTP_VALUE_index"),
INVALID_OTP_WORD_word("DalsaLix_0034","INVALID_OTP_WORD_word"),
    SASLOTP_PROFILE_UNINITIALIZED("DalsaLix_0035","SASLOTP_PROFILE_UNINITIALIZED"),
OTP_DATA_NOT_FOUND("DalsaLix_0036","OTP_DATA_NOT_FOUND"),
INIT_HEX_VALUES_NOT_SUITABLE("DalsaLix_0037","INIT_HEX_VALUES_NOT_SUITABLE"),
    ILLEGAL_HASH_value("DalsaLix_0038","ILLEGAL_HASH_value"),
 INVALID_BLOB_DATA("DalsaLix_0039","INVALID_BLOB_DATA"),
TLS_NOT_INSTALLED("DalsaLix_0040","TLS_NOT_INSTALLED"),
PROVIDER_NOT_FOUND_provider("DalsaLix_0041","PROVIDER_NOT_FOUND_provider"),
SEQ_NOT_SENT("DalsaLix_0042","SEQ_NOT_SENT"),
SEQ_FRAME_ERROR_arg("DalsaLix_0043","SEQ_FRAME_ERROR_arg"),
    CORRUPT_INPUT_STREAM_arg("DalsaLix_0044","CORRUPT_INPUT_STREAM_arg"),
    MALFORMED_HEADER_arg_length("DalsaLix_0045","MALFORMED_HEADER_arg_length"),
    MALFORMED_HEADER_NO_CRLF("DalsaLix_0046","MALFORMED_HEADER_NO_CRLF"),
MALFORMED_BEEP_FRAME("DalsaLix_0047","MALFORMED_BEEP_FRAME"),
UNKNOWN_HOST("DalsaLix_0048","UNKNOWN_HOST"),
MALFORMED_HEADER_arg_length_offset("DalsaLix_0049","MALFORMED_HEADER_arg_length_offset"),
    ANONYMOUS_AUTHENTICATION_FAILED("DalsaLix_0050","ANONYMOUS_AUTHENTICATION_FAILED"),
    SASL_STATUS_NULL("DalsaLix_0051","SASL_STATUS_NULL"),
    SASL_OTP_CHALLENGE_FAILED("DalsaLix_0052","SASL_OTP_CHALLENGE_FAILED"),
    INVALID_SEED("DalsaLix_0053","INVALID_SEED"),
UNKNOWN_SERVER_CHALLENGE_arg("DalsaLix_0054","UNKNOWN_SERVER_CHALLENGE_arg"),
    UNKNOWN_CHALLENGE_ALGORITHM("DalsaLix_0055","UNKNOWN_CHALLENGE_ALGORITHM"),
    ERR_UNKNOWN_OPERATION_ELEMENT_MSG("DalsaLix_0056","ERR_UNKNOWN_OPERATION_ELEMENT_MSG"),
    AUTHENTICATION_FAILED_status("DalsaLix_0057","AUTHENTICATION_FAILED_status"),
    SSL_ENGINE_HANDSHAKE_ERROR_msg("DalsaLix_0058","SSL_ENGINE_HANDSHAKE_ERROR_msg"),
    SSL_HANDSHAKE_UNEXPECTED_EOF("DalsaLix_0059","SSL_HANDSHAKE_UNEXPECTED_EOF"),
    SSL_HANDSHAKE_UNEXPECTED_op_status("DalsaLix_0060","SSL_HANDSHAKE_UNEXPECTED_op_status"),
    SSL_HANDSHAKE_IO_ERROR_msg("DalsaLix_0061","SSL_HANDSHAKE_IO_ERROR_msg"),
    SSL_KEY_STORE_NAME_MISSING("DalsaLix_0062","SSL_KEY_STORE_NAME_MISSING"),
    SECURE_SESSION_REQUIRED("DalsaLix_0063","SECURE_SESSION_REQUIRED"),
    AUTH_FAILED_SESSION_TERMINATED("DalsaLix_0064","AUTH_FAILED_SESSION_TERMINATED"),
    SEND_MSG_TIMEOUT_time("DalsaLix_0065","SEND_MSG_TIMEOUT_time"),
    CANNOT_SEND_MSG_time("DalsaLix_0066","CANNOT_SEND_MSG_time"),
    TIMEDOUT_WAITING_FOR_REPLY_time("DalsaLix_0067","TIMEDOUT_WAITING_FOR_REPLY_time"),
CANNOT_GET_REPLY_time("DalsaLix_0068","CANNOT_GET_REPLY_time"),
INTERRUPTED_WHILE_SENDING_MESSAGE("DalsaLix_0069","INTERRUPTED_WHILE_SENDING_MESSAGE"),
TIME_OUT_DURING_AUTH_msg("DalsaLix_0070", "TIME_OUT_DURING_AUTH_msg");

    private final String msgCode;
    private final String msgKey;
    private static final String resourceBaseName = "org.dalsalix.beep.DalsaLixMessages";
    /**
     * Caches one bundle per locale. Locale keys must not be null, because ConcurrentHashMap
     * rejects null keys.
     */
    private static ConcurrentHashMap<Locale, ResourceBundle> bundleMap = new ConcurrentHashMap<Locale, ResourceBundle>();

    /**
     * The default locale is read on each call, so changing it later selects and caches another
     * bundle.
     */
    public static ResourceBundle getResourceBundle() {
        return getResourceBundle(Locale.getDefault());
    }

    private static ResourceBundle getResourceBundle(Locale locale) {
        // A concurrent miss may load the bundle twice; the last put is kept.
        ResourceBundle bundle = bundleMap.get(locale);
        if (bundle == null) {
            // This throws MissingResourceException when no bundle is found. getText and
            // isAvailable catch it and treat it like a missing key.
            bundle = ResourceBundle.getBundle(resourceBaseName, locale, DalsalixMsg.class.getClassLoader());
            bundleMap.put(locale, bundle);
        }
        return bundle;
    }

    /**
     * Constructor for this enum type.
     *
     * @param msgCode the key in the resource bundle for this message.
     */
    private DalsalixMsg(String msgCode, String msgKey) {
        // Only msgCode is used for lookup; msgKey serves only as fallback text.
        this.msgCode = msgCode;
        this.msgKey = msgKey;
    }

    public String getMsgCode() {
        return msgCode;
    }

    public String getMsgKey() {
        return msgKey;
    }

    public InfaMessage getInfaMessage() {
        return getInfaMessage(this);
    }

    public InfaMessage getInfaMessage(Object... args) {
        return getInfaMessage(this, args);
    }

    public String getText(Locale locale, Object... args) {
        return getText(this, locale, args);
    }

    /**
     * This method takes an enum message Id and returns an InfaMessage object.
     *
     * @param msgId - Message Id of an enum value corresponding to the InfaMessage in the properties file.
     * @return InfaMessage object corresponding to the enum passed.
     */
    public static InfaMessage getInfaMessage(DalsalixMsg msgId) {
        // The cast passes null as the array itself rather than as a one-element array holding
        // null. Null args later make getText skip formatting.
        return new InfaMessage(msgId, (Object[]) null);
    }

    /**
     * This method takes an enum message Id and returns an InfaMessage object.
     *
     * @param msgId
     * - Message Id of an enum value corresponding to the InfaMessage in the properties file.
     * @param args
     * - variable length arguments
     * @return InfaMessage object corresponding to the enum passed.
     */
    public static InfaMessage getInfaMessage(DalsalixMsg msgId, Object... args) {
        return new InfaMessage(msgId, args);
    }

    /**
     * This method takes an enum message Id and returns the message corresponding to the passed enum.
     *
     * @param msgId
     * - Message Id of an enum value corresponding to the message string in the properties file.
     * @return message string corresponding to the enum passed.
     */
    public static String getText(DalsalixMsg msgId) {
        // Null args return the pattern exactly as stored, with quotes and braces left unformatted.
        return getText(msgId, Locale.getDefault(), (Object[]) null);
    }

    /**
     * This method takes an enum message Id and returns the message corresponding to the passed enum.
     *
     * @param msgId
     * - Message Id of an enum value corresponding to the message string in the properties file.
     * @param args
     * - variable length arguments
     * @return message string corresponding to the enum passed.
     */
    public static String getText(DalsalixMsg msgId, Object... args) {
        return getText(msgId, Locale.getDefault(), args);
    }

    public static String getText(DalsalixMsg msgId, Locale locale, Object... args) {
        String unformattedMsg;
        try {
            unformattedMsg = getResourceBundle(locale).getString(msgId.getMsgCode());
            // Only null skips MessageFormat. An empty array is still formatted, so '' becomes '
            // and a placeholder with no argument stays as "{0}".
            if (args == null) {
                return unformattedMsg;
            }
            // The same locale as the bundle is used, so numbers and dates in the arguments follow
            // it.
            MessageFormat formatter = new MessageFormat(unformattedMsg, locale);
            return formatter.format(args);
        } catch (MissingResourceException e) {
            // Falls back to the message key plus the arguments. For example, UNKNOWN_HOST with
            // ("h", 7) gives "UNKNOWN_HOST [h, 7]".
            return (args == null) ? msgId.getMsgKey() : msgId.getMsgKey() + " " + Arrays.deepToString(args);
        }
    }

    /**
     * This method takes an enum message Id and checks if the message corresponding to the passed enum is available in
     * the resource bundle.
     *
     * @param msgId
     * - Message Id of an enum value corresponding to the message string in the properties file.
     * @return return true if the message corresponding to the enum passed is available else return false.
     */
    public static boolean isAvailable(DalsalixMsg msgId) {
        // Checks the default locale only, so getText with another locale may still fall back.
        try {
            String message = getResourceBundle().getString(msgId.getMsgCode());
            return message != null;
        } catch (MissingResourceException e) {
            // the message is not in the bundle
        }
        return false;
    }

}
