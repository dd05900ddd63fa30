/*
 * Static helpers that each construct one Android framework object or set one framework field, so
 * callers reach those platform APIs through a single call. They share no state and need no call
 * order.
 */
package androidx.tracing;

import android.net.Uri;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.webkit.TracingConfig;

import java.util.Map;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static android.app.job.JobInfo.TriggerContentUri m(Uri uri, int flags) {
        return new android.app.job.JobInfo.TriggerContentUri(uri, flags);
    }

    public static android.media.session.MediaSessionManager.RemoteUserInfo m(String packageName, int pid, int uid) {
        return new android.media.session.MediaSessionManager.RemoteUserInfo(packageName, pid, uid);
    }

    /**
     * Overwrites the editor info's public field with the given array, replacing any earlier value.
     */
    public static void m(EditorInfo editorInfo, String[] contentMimeTypes) {
        editorInfo.contentMimeTypes = contentMimeTypes;
    }

    /**
     * Empty body, so a call has no effect.
     */
    public static void noOp() {
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static TracingConfig.Builder m() {
        return new TracingConfig.Builder();
    }
}
