package jp.lorlevik.fluctsdk.eventlogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Gathers items and hands them to the callback in one batch, on its own thread: when the batch is
 * full, or a delay after its first item. The items that the callback gives back are kept for the
 * next batch.
 */
public class EventLogger<E> {

    public interface ICallback<E> {
        /** Handles a batch; returns the items that failed. */
        List<E> debounced(List<E> events);
    }

    private final long delayMilli;
    private final ICallback<E> callback;
    private final int size;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "EventLogger");
        t.setDaemon(true);
        return t;
    });
    private final List<E> pending = new ArrayList<>();
    private boolean scheduled;

    public EventLogger(long delayMilli, ICallback<E> callback, int size) {
        this.delayMilli = delayMilli;
        this.callback = callback;
        this.size = size;
    }

    public synchronized void schedule(E event) {
        pending.add(event);
        if (pending.size() >= size) {
            executor.execute(this::flush);
        } else if (!scheduled) {
            scheduled = true;
            executor.schedule(this::flush, delayMilli, TimeUnit.MILLISECONDS);
        }
    }

    private void flush() {
        List<E> batch;
        synchronized (this) {
            scheduled = false;
            if (pending.isEmpty()) {
                return;
            }
            batch = new ArrayList<>(pending);
            pending.clear();
        }
        List<E> failures = callback.debounced(batch);
        synchronized (this) {
            pending.addAll(0, failures);
        }
    }
}
