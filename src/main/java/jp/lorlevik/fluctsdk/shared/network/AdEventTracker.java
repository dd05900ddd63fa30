/*
 * Sends each tracking URL as its own task on one shared pool, so callers return at once and learn
 * nothing of the outcome. sendTrackingEvents fills in the macros of each URL and passes the result
 * to sendTrackingEvent. An exception from the HTTP call is written to the log under TAG and then
 * dropped, with no retry.
 */
package jp.lorlevik.fluctsdk.shared.network;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.internal.loader.HttpClient;
import jp.lorlevik.fluctsdk.internal.loader.HttpRequest;
import jp.lorlevik.fluctsdk.internal.vast.MacroExpander;
import jp.lorlevik.fluctsdk.shared.vast.MacroKeyValue;

/**
 * Fires tracking URLs (a GET each) off the main thread; a failure is only logged.
 */
public class AdEventTracker {
    /**
     * TAG is also the name of every pool thread.
     */
    private static final String TAG = "AdEventTracker";
    /**
     * The pool is static, so all instances share it. A cached pool reuses idle threads and adds
     * new ones as tasks arrive, so a burst of URLs runs in parallel and their order of arrival is
     * not fixed.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, TAG);
        // Daemon threads do not keep the VM alive for requests that are still pending.
        t.setDaemon(true);
        return t;
    });

    public void sendTrackingEvent(final String url) {
        // A null or empty URL returns before any task is queued.
        if (url == null || url.isEmpty()) {
            return;
        }
        executor.execute(() -> {
            try {
                // The response is ignored; only whether the call throws matters.
                new HttpClient().execute(new HttpRequest.HttpRequestBuilder(url).build());
            } catch (Exception e) {
                // Because the catch covers every Exception, a malformed URL or a network error
                // only produces a warning.
                LorlevikInternalLog.w(TAG, e);
            }
        });
    }

    /** Fires each URL with its macros filled in. */
    public void sendTrackingEvents(List<String> urls, MacroKeyValue macros) {
        // Each URL is expanded with the same macros. A URL that expands to null or empty is then
        // skipped by sendTrackingEvent.
        for (String url : urls) {
            sendTrackingEvent(MacroExpander.expandMacros(url, macros));
        }
    }
}
