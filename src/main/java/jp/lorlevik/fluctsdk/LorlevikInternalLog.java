package jp.lorlevik.fluctsdk;

import java.util.Locale;

import jp.lorlevik.fluctsdk.shared.LogWriter;

/**
 * The SDK's own static log calls; a message with arguments is a format string.
 */
public class LorlevikInternalLog {
    private static final LogWriter writer = new LogWriter();
    private static final int CHUNK = 4000;

    public static void v(String tag, String message, Object... args) {
        writer.verbose(tag, format(message, args));
    }

    public static void d(String tag, String message, Object... args) {
        writer.debug(tag, format(message, args));
    }

    /** Logs a long text in parts, as logcat cuts long lines. */
    public static void dLarge(String tag, String message) {
        if (message == null) {
            return;
        }
        for (int i = 0; i < message.length(); i += CHUNK) {
            writer.debug(tag, message.substring(i, Math.min(message.length(), i + CHUNK)));
        }
    }

    public static void w(String tag, String message) {
        writer.warn(tag, message);
    }

    public static void w(String tag, Throwable throwable) {
        writer.warn(tag, throwable);
    }

    private static String format(String message, Object... args) {
        return args.length == 0 ? message : String.format(Locale.ROOT, message, args);
    }
}
