/*
 * Stores log events in a database-backed data source and uploads them in delayed batches driven
 * from the main looper. addEvent stores the event and then calls sendEvents, which posts at most
 * one LogEventSendRunnable 20 seconds out. That runnable starts a LogEventSendTask, whose listener
 * clears the pending marker and schedules another send while rows remain.
 */
package jp.lorlevik.fluctsdk.shared.logevent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

import jp.lorlevik.fluctsdk.internal.DeviceInfo;
import jp.lorlevik.fluctsdk.internal.database.SqlExecutor;
import jp.lorlevik.fluctsdk.internal.event.LogEventDataSource;
import jp.lorlevik.fluctsdk.internal.event.LogEventDatabaseHelper;
import jp.lorlevik.fluctsdk.internal.event.LogEventInsertTask;
import jp.lorlevik.fluctsdk.internal.event.LogEventSendTask;

public class LogEventRecorder_Legacy extends LogEventRecorder {
    private final Handler eventSendHandler;
    private final LogEventDataSource mLogEventDataSource;
    /**
     * Held weakly so the recorder does not keep the context alive; the send task can therefore
     * receive null once the context is collected.
     */
    private final WeakReference<Context> mWeakContext;
    /**
     * Stays non-null from the moment a send is posted until its task reports onFinished; it is the
     * only guard against overlapping sends.
     */
    private Runnable eventSendRunnable = null;

    public LogEventRecorder_Legacy(Context context) {
        this(context, new LogEventDataSource(new SqlExecutor(new LogEventDatabaseHelper(context))));
    }

    @Override
    public void addEvent(LogEvent event) {
        // When this DeviceInfo check fails, the event is dropped entirely rather than stored.
        if (!DeviceInfo.isNotAmazonDevice()) {
            return;
        }
        // Crash events are written directly in this call, so they are stored before addEvent
        // returns; other events go through LogEventInsertTask.
        if (event.isCrashEvent()) {
            mLogEventDataSource.insert(event);
        } else {
            new LogEventInsertTask(mLogEventDataSource).execute(event);
        }
        sendEvents();
    }

    private LogEventRecorder_Legacy(Context context, LogEventDataSource logEventDataSource) {
        this.mWeakContext = new WeakReference<>(context);
        this.mLogEventDataSource = logEventDataSource;
        this.eventSendHandler = new Handler(Looper.getMainLooper());
    }

    private void sendEvents() {
        // Events added while a send is pending only accumulate in the data source; no second timer
        // is started.
        if (this.eventSendRunnable != null) {
            return;
        }
        LogEventSendRunnable runnable = new LogEventSendRunnable();
        this.eventSendRunnable = runnable;
        this.eventSendHandler.postDelayed(runnable, 20000);
    }

    public class LogEventSendListener implements LogEventSendTask.Listener {
        private LogEventSendListener() {
        }

        @Override
        public void onFinished() {
            LogEventRecorder_Legacy.this.eventSendHandler.removeCallbacksAndMessages((Object) null);
            LogEventRecorder_Legacy.this.eventSendRunnable = null;
            // Reschedules only while rows remain, so an empty store ends the cycle until the next
            // addEvent.
            if (LogEventRecorder_Legacy.this.mLogEventDataSource.getCount() > 0) {
                LogEventRecorder_Legacy.this.sendEvents();
            }
        }
    }

    public class LogEventSendRunnable implements Runnable {
        private LogEventSendRunnable() {
        }

        @Override
        public void run() {
            debug_assertValidState();
            LogEventSendTask task = new LogEventSendTask(LogEventRecorder_Legacy.this.mLogEventDataSource, (Context) LogEventRecorder_Legacy.this.mWeakContext.get());
            task.setListener(new LogEventSendListener());
            task.execute(new Void[0]);
        }

        private void debug_assertValidState() {
        }
    }
}
