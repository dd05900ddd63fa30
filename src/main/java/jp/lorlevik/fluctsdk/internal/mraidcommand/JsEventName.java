/*
 * Maps the command names used in bridge URLs to enum values and decides which of those values are
 * acted on.
 */
package jp.lorlevik.fluctsdk.internal.mraidcommand;

import androidx.annotation.Nullable;

public enum JsEventName {
    OPEN("open"),
    PLAY_VIDEO("playVideo"),
    ADD_EVENT_LISTENER("addEventListener");

    public final String command;

    JsEventName(String command) {
        this.command = command;
    }

    @Nullable
    public static JsEventName fromCommand(@Nullable String command) {
        // Matching is a case-insensitive scan over all values, so "PLAYVIDEO" returns PLAY_VIDEO.
        // Null or unmatched input returns null.
        if (command == null) return null;

        for (JsEventName event : JsEventName.values()) {
            if (event.command.equalsIgnoreCase(command))
                return event;
        }

        return null;
    }

    public static boolean isSupported(@Nullable JsEventName eventName) {
        // Null counts as unsupported, so callers can pass the result of fromCommand straight in.
        if (eventName == null) return false;

        // Exclude unsupported commands.
        switch (eventName) {
            case OPEN:
            case ADD_EVENT_LISTENER:
            case PLAY_VIDEO:
                return true;
            default:
                return false;
        }
    }
}
