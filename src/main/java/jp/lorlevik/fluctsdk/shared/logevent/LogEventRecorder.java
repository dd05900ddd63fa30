package jp.lorlevik.fluctsdk.shared.logevent;

import android.content.Context;

import jp.lorlevik.fluctsdk.shared.LogWriter;

/**
 * Takes the SDK's log events and sends them; the one for the process keeps them in memory
 * (LogEventRecorder_InMemory).
 */
public abstract class LogEventRecorder {
    private static LogEventRecorder instance;

    public abstract void addEvent(LogEvent event);

    public static synchronized LogEventRecorder getInstance(Context context) {
        if (instance == null) {
            instance = new LogEventRecorder_InMemory(context, new LogWriter());
        }
        return instance;
    }
}
