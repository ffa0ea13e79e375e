package com.amazon.geo.platform;

import android.content.Context;
import android.util.Log;

/**
 * Android Platform Logger, with consistent logging style and error reporting
 * throughout Maps Client. The debug, error, specialDebug and wtf methods are
 * no-ops; only devError and devInfo write to the log.
 */
public class APL {
    /**
     * Changing this changes the log tag of every devError call.
     */
    private static final String ERROR_CODE_PREFIX = "AMZ-MAPS-ERROR-";

    public static void error(final String tag, final String message,
            final Throwable t)
    {
    }

    public static void error(final String tag, final String message, final Object... params) {
    }

    public static void debug(final String tag, final String message, final Throwable t) {
    }

    public static void debug(final String tag, final String message) {
    }

    public static void debug(final String tag, final String message, final Object... params) {
    }

    public static void specialDebug(final String tag, final String message, final Context context, Throwable t) {
    }
    
    public static void specialDebug(final String tag, final String message, final Context context) {
    }

    /**
     * Writes an error message to the log, tagged with the display form of the
     * error code.
     *
     * @param errorCode
     *            A code from the enum of allowed error codes
     * @param userMessage
     *            A message designed to be human-readable that explains the
     *            error, potential consequences, and an action on the part of
     *            the developer to resolve this error.
     * @param technicalMessage
     *            A message explaining more technical aspects of the error.
     * @param appPackage
     *            The application's package name
     */
    public static void devError(final ErrorCode errorCode, final String userMessage, final String technicalMessage,
            final String appPackage) {
        // The display form of the error code is the log tag. With userMessage "Key missing",
        // appPackage "p" and technicalMessage "none" the line reads "Key missing for
        // AppPackage[p]. Reason: none.". A null errorCode throws NullPointerException here.
        Log.e(errorCode.displayErrorCode(), String.format("%s for AppPackage[%s]. Reason: %s.", userMessage,
                appPackage, technicalMessage));
    }

    /**
     * Writes an informative message to the log.
     *
     * @param tag
     *            The tag that informs what component should be included in the
     *            log.
     * @param message
     *            A message designed to be human-readable explaining the added
     *            information.
     */
    public static void devInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static void wtf(String tag, final String message, final Throwable t, final String appPackage) {
    }

    public static enum ErrorCode {
        MSP_100,

        MSP_101,

        MSP_102,

        MSP_103,

        MSP_104,

        KEY_200,

        KEY_201,

        KEY_202,

        KEY_203,

        KEY_204,

        KEY_205,

        KEY_206,

        AMZ_300,

        AMZ_301,

        AMZ_302,

        AMZ_401;

        String displayErrorCode() {
            // The enum declares no toString, so this is the constant's name; MSP_100 gives
            // "AMZ-MAPS-ERROR-MSP_100".
            return ERROR_CODE_PREFIX + toString();
        }
    }

    /**
     * Appends params to builder as "key: [value]" pairs. A trailing Throwable is
     * returned instead of being appended; a trailing unpaired value is appended
     * on its own.
     */
    static final Throwable parseParams(Object[] params, StringBuilder builder) {
        Throwable throwable = null;
        if (params != null && params.length != 0) {
            boolean objAdded = false;
            // Pairs use indexes 0,1 then 2,3 and so on, and i + 1 < length stops before an
            // unpaired last element. objAdded becomes true only after the first pair, so it marks
            // that a separator is needed. {"id", 5, "x"} gives "id: [5],  [x]".
            for (int i = 0; i + 1 < params.length; i += 2, objAdded = true) {
                if (objAdded) {
                    builder.append(", ");
                }
                // Null keys and values print as "null" instead of throwing.
                String key = params[i] != null ? params[i].toString() : "null";
                String value = params[i + 1] != null ? params[i + 1].toString() : "null";
                addKeyValue(builder, key, value);
            }
            // This check runs for every length. With an even count the last element was already
            // written above as the value of the last pair.
            Object obj = params[params.length - 1];
            if (obj != null) {
                // A trailing Throwable is always returned to the caller. It is also in builder only
                // if it completed a pair, which happens when the count is even.
                if (obj instanceof Throwable) {
                    throwable = (Throwable) params[params.length - 1];
                } else if (params.length % 2 == 1) {
                    if (objAdded) {
                        builder.append(", ");
                    }

                    addValue(builder, obj.toString());
                }
            }
        }
        return throwable;
    }

    static final void addKeyValue(StringBuilder builder, String key, String value) {
        builder.append(key).append(":");
        addValue(builder, value);
    }

    static final void addValue(StringBuilder builder, String value) {
        builder.append(" [").append(value).append("]");
    }
}
