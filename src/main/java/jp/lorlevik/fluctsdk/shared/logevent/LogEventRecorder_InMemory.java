/*
 * Records log events in memory and uploads them in batches. addEvent makes an immutable copy of
 * each event on a background thread and hands it to an EventLogger. The EventLogger later calls
 * debounced with a batch, and tryRequest sends that batch through a LogEventSender and returns the
 * events whose requests failed. Collaborators come from IDependencies: the two-argument
 * constructor wires the real sender, logger and endpoint formatter, and the three-argument one
 * accepts substitutes.
 */
package jp.lorlevik.fluctsdk.shared.logevent;

import android.content.Context;
import android.net.Uri;

import androidx.core.util.Pair;

import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.lorlevik.fluctsdk.eventlogger.EventLogger;
import jp.lorlevik.fluctsdk.internal.event.LogEventSender;
import jp.lorlevik.fluctsdk.internal.loader.HttpResponse;
import jp.lorlevik.fluctsdk.shared.LogWriter;

public class LogEventRecorder_InMemory extends LogEventRecorder {

    private static final String TAG = "LogEventRecorder_InMemory";

    private final Context applicationContext;
    private final IDependencies deps;
    private final EventLogger<ImmutableLogEvent> logger;
    private final LogWriter logcat;

    /**
     * Initialized as a field, so it is already assigned when the constructor body passes it to
     * newLogger.
     */
    public final EventLogger.ICallback<ImmutableLogEvent> callback = new EventLogger.ICallback<ImmutableLogEvent>() {
        @Override
        public List<ImmutableLogEvent> debounced(List<ImmutableLogEvent> events) {
            return tryRequest(events);
        }
    };
    /**
     * A cached pool reuses an idle thread or starts a new one for each addEvent, so copying and
     * scheduling never run on the caller's thread.
     */
    private final ExecutorService warmer = Executors.newCachedThreadPool();

    @Override
    public void addEvent(final LogEvent mutable) {
        warmer.execute(new Runnable() {
            @Override
            public void run() {
                final ImmutableLogEvent event = mutable.copyAsImmutable();
                logger.schedule(event);
                logcat.debug(TAG, LogEventSender.formatEventMessage(event));
            }
        });
    }

    public LogEventRecorder_InMemory(Context context, LogWriter logcat) {
        this(context, logcat, new IDependencies() {
            @Override
            public LogEventSender<ImmutableLogEvent> newLogEventSender(Context context, LogWriter logcat) {
                return new LogEventSender<>(context, logcat);
            }

            @Override
            public EventLogger<ImmutableLogEvent> newLogger(long delayMilli, EventLogger.ICallback<ImmutableLogEvent> callback, int size) {
                return new EventLogger<>(delayMilli, callback, size);
            }

            @Override
            public String retrieveEndpoint(URL url) {
                return Uri.parse(url.toString()).buildUpon().clearQuery().build().toString();
            }
        });
    }

    public LogEventRecorder_InMemory(Context context, LogWriter logcat, IDependencies deps) {
        // Keeps the application context, which lives as long as the process, rather than the
        // context passed in.
        applicationContext = context.getApplicationContext();
        this.logcat = logcat;
        // Passes a 20000 ms delay and a size of 10 to the logger factory.
        logger = deps.newLogger(20000, callback, 10);
        this.deps = deps;
    }

    /**
     * Builds a fresh LogEventSender for every batch. send yields pairs of a response and the
     * events it carried. Each successful pair is logged with its count and query-free endpoint,
     * and each failed pair's events are added to the returned list, which is empty when every
     * response succeeds.
     */
    private List<ImmutableLogEvent> tryRequest(List<ImmutableLogEvent> events) {
        List<ImmutableLogEvent> failures = new LinkedList<>();
        for (Pair<HttpResponse, List<ImmutableLogEvent>> pair :
                deps.newLogEventSender(applicationContext, logcat).send(events)) {
            if (LogEventSender.isSuccessful(pair.first)) {
                String destination = deps.retrieveEndpoint(pair.first.getRequest().getUrl());
                logcat.debug(TAG, LogEventSender.formatSentMessage(pair.second.size(), destination));
            } else {
                logcat.warn(TAG, "failed to send LogEvents");
                failures.addAll(pair.second);
            }
        }

        return failures;
    }

    public interface IDependencies {
        LogEventSender<ImmutableLogEvent> newLogEventSender(Context context, LogWriter logcat);
        EventLogger<ImmutableLogEvent> newLogger(long delayMilli, EventLogger.ICallback<ImmutableLogEvent> callback, int size);
        String retrieveEndpoint(URL url);
    }
}
