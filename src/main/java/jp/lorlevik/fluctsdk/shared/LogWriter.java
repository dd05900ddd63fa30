/*
 * Writes log lines to logcat through Log.println at a chosen level. The convenience methods only
 * pick the level, and the Throwable form logs the full stack trace text.
 */
package jp.lorlevik.fluctsdk.shared;

import android.util.Log;
import android.webkit.ConsoleMessage;

/**
 * Writes the SDK's log lines to logcat.
 */
public class LogWriter {

    /**
     * Each level carries the matching android.util.Log priority constant, which Log.println
     * receives.
     */
    public enum LogLevel {
        VERBOSE(Log.VERBOSE),
        DEBUG(Log.DEBUG),
        INFO(Log.INFO),
        WARN(Log.WARN),
        ERROR(Log.ERROR);

        public final int priority;

        LogLevel(int priority) {
            this.priority = priority;
        }

        /** The level of a WebView console message. */
        public static LogLevel convertFromConsoleMessage(ConsoleMessage.MessageLevel level) {
            // A null level, DEBUG and any level not listed all map to DEBUG; TIP maps down to
            // VERBOSE and LOG to INFO.
            if (level == null) {
                return DEBUG;
            }
            switch (level) {
                case ERROR:
                    return ERROR;
                case WARNING:
                    return WARN;
                case LOG:
                    return INFO;
                case TIP:
                    return VERBOSE;
                default:
                    return DEBUG;
            }
        }
    }

    public void log(LogLevel level, String tag, String message) {
        Log.println(level.priority, tag, message);
    }

    public void verbose(String tag, String message) {
        log(LogLevel.VERBOSE, tag, message);
    }

    public void debug(String tag, String message) {
        log(LogLevel.DEBUG, tag, message);
    }

    public void warn(String tag, String message) {
        log(LogLevel.WARN, tag, message);
    }

    public void warn(String tag, Throwable throwable) {
        // The whole stack trace, causes included, becomes one message.
        log(LogLevel.WARN, tag, Log.getStackTraceString(throwable));
    }
}
