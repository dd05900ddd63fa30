/*
 * Turns a URL sent from ad script into a command object, using the URL host as the command name
 * and the query parameters as its arguments. fromUri looks the host up in JsEventName and builds
 * the matching subclass. Callers then read the parameters they need through that subclass's
 * getters.
 */
package jp.lorlevik.fluctsdk.internal.mraidcommand;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class MraidUrlParser {

    @Nullable
    public static MraidUrlParser fromUri(@NonNull Uri uri) {
        String host = uri.getHost();

        JsEventName eventName = JsEventName.fromCommand(host);
        // An unknown host, or a URL with no host, yields null instead of a command.
        if (!JsEventName.isSupported(eventName)) return null;

        switch (eventName) {
            case OPEN:
                return new OpenCommand(uri);
            case PLAY_VIDEO:
                return new PlayVideoCommand(uri);
            case ADD_EVENT_LISTENER:
                return new ListenerCommand(uri);
            default:
                // Reached only if a value passes isSupported but has no case here. This switch and
                // the one in isSupported must therefore be kept in step when a command is added.
                throw new IllegalStateException("Anomaly pattern detected!");
        }
    }

    public static class OpenCommand extends MraidUrlParser {
        public final Uri uri;

        public OpenCommand(Uri urlProperty) {
            uri = urlProperty;
        }

        @Nullable
        public String getUrl() {
            // Null when the URL has no url parameter.
            return uri.getQueryParameter("url");
        }
    }

    public static class PlayVideoCommand extends MraidUrlParser {
        public final Uri uri;

        public PlayVideoCommand(Uri urlProperty) {
            uri = urlProperty;
        }

        @Nullable
        public String getUrl() {
            return uri.getQueryParameter("url");
        }
    }

    public static class ListenerCommand extends MraidUrlParser {
        public final Uri uri;

        public enum ListenerType {
            VIEWABLE_CHANGE, EXPOSURE_CHANGE, READY
        }

        public ListenerCommand(Uri uri) {
            this.uri = uri;
        }

        @Nullable
        public ListenerType getEventType() {
            String type = uri.getQueryParameter("event");
            // Event names match without regard to case, so "ViewableChange" is accepted. Any other
            // value, or a missing parameter, gives null.
            if ("viewableChange".equalsIgnoreCase(type)) {
                return ListenerType.VIEWABLE_CHANGE;
            } else if ("exposureChange".equalsIgnoreCase(type)) {
                return ListenerType.EXPOSURE_CHANGE;
            } else if ("ready".equalsIgnoreCase(type)) {
                return ListenerType.READY;
            }
            return null;
        }
    }
}
