/*
 * Groups events by their endpoint and POSTs each group as one JSON array, returning every group
 * paired with its response so the caller can tell which events got through. The grouping map keeps
 * first-seen order, so results follow the order in which endpoints first appear in the input. An
 * empty input sends nothing and returns an empty list. Requests run on the calling thread, one
 * after another, and block it. The static helpers judge a response and format log text.
 */
package jp.lorlevik.fluctsdk.internal.event;

import android.content.Context;

import androidx.core.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.lorlevik.fluctsdk.internal.loader.HttpClient;
import jp.lorlevik.fluctsdk.internal.loader.HttpMethod;
import jp.lorlevik.fluctsdk.internal.loader.HttpRequest;
import jp.lorlevik.fluctsdk.internal.loader.HttpResponse;
import jp.lorlevik.fluctsdk.shared.LogWriter;
import jp.lorlevik.fluctsdk.shared.logevent.ImmutableLogEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends log events, one POST of a JSON array per endpoint. A request that cannot be made gives a
 * null response.
 */
public class LogEventSender<E extends ImmutableLogEvent> {
    private static final String TAG = "LogEventSender";
    private final LogWriter logcat;

    public LogEventSender(Context context, LogWriter logcat) {
        this.logcat = logcat;
    }

    public List<Pair<HttpResponse, List<E>>> send(List<E> events) {
        // Input A, B, C, where A and C go to e1 and B goes to e2, gives two requests: e1 with [A,
        // C], then e2 with [B].
        Map<String, List<E>> byEndpoint = new LinkedHashMap<>();
        for (E event : events) {
            List<E> list = byEndpoint.get(event.endpoint);
            if (list == null) {
                list = new ArrayList<>();
                byEndpoint.put(event.endpoint, list);
            }
            list.add(event);
        }
        List<Pair<HttpResponse, List<E>>> results = new ArrayList<>();
        for (Map.Entry<String, List<E>> entry : byEndpoint.entrySet()) {
            // Stays null if an event's text does not parse as JSON or the request throws, so the
            // group is still reported, with a null response.
            HttpResponse response = null;
            try {
                JSONArray body = new JSONArray();
                for (E event : entry.getValue()) {
                    body.put(new JSONObject(event.json));
                }
                response = new HttpClient().execute(new HttpRequest.HttpRequestBuilder(entry.getKey())
                        .setMethod(HttpMethod.POST)
                        .addHeader("Content-Type", "application/json")
                        .setTag(body.toString())
                        .build());
            } catch (IOException | JSONException e) {
                logcat.warn(TAG, e);
            }
            results.add(new Pair<>(response, entry.getValue()));
        }
        return results;
    }

    public static boolean isSuccessful(HttpResponse response) {
        // Integer division picks the status class: 204 gives 2 and counts as success, 302 gives 3
        // and fails, and so does a null response.
        return response != null && response.getStatusCode() / 100 == 2;
    }

    public static String formatEventMessage(ImmutableLogEvent event) {
        return String.format(Locale.ROOT, "LogEvent %s: %s", event.name, event.json);
    }

    public static String formatSentMessage(int count, String destination) {
        return String.format(Locale.ROOT, "%d LogEvents sent to %s", count, destination);
    }
}
