/*
 * Turns repeated reads of a player's position into one-time milestone callbacks: start, the three
 * quartiles, completion, and custom offsets that each carry a URI. start() dispatches a poll, and
 * each poll schedules the next one through the Dispatcher. Each poll then reports in one batch
 * every custom offset already passed, and fires the earliest pending quartile if it has been
 * reached. stop() sets a flag that makes queued polls return without reading the position or
 * scheduling again. Polling ends for good once all five quartile callbacks have been taken.
 */
package jp.lorlevik.fluctsdk.fullscreenads.internal;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class VastProgressTracker {

    /**
     * Kept in ascending offset order; each poll checks only the head entry.
     */
    private final List<QuartileHolder> quartileList;
    /**
     * Entries are removed when reported, so each URI is sent once.
     */
    @NonNull private final List<CustomProgressHolder> customProgressHolderList = new ArrayList<>();
    /**
     * Checked at the top of each poll; start() clears it and stop() sets it.
     */
    private boolean forceStop;
    @NonNull private final Listener listener;
    @NonNull private final VideoPlayer videoPlayer;
    @NonNull private final Dispatcher dispatcher;

    interface Listener {
        void videoViewReachedFirstQuartile();

        void videoViewReachedMidpoint();

        void videoViewReachedThirdQuartile();

        void videoViewReachedComplete();

        void videoViewStarted();

        void videoViewReachedProgressOffset(@NonNull List<String> urlList);
    }

    interface VideoPlayer {
        long getCurrentPosition();
    }

    interface Dispatcher {
        void dispatch(@NonNull Runnable runnable);
    }

    VastProgressTracker(@NonNull final Listener listener,
                        @NonNull final VideoPlayer videoPlayer,
                        @NonNull final Dispatcher dispatcher,
                        final long duration) {
        this.forceStop = false;
        this.listener = listener;
        this.videoPlayer = videoPlayer;
        this.dispatcher = dispatcher;

        quartileList = new ArrayList<>();
        // Offsets are truncated products of the duration: a duration of 10001 ms gives 0, 2500,
        // 5000, 7500 and 10001.
        quartileList.add(new QuartileHolder(0, new Runnable() {
            @Override
            public void run() {
                listener.videoViewStarted();
            }
        }));
        quartileList.add(new QuartileHolder((long)(duration * 0.25), new Runnable() {
            @Override
            public void run() {
                listener.videoViewReachedFirstQuartile();
            }
        }));
        quartileList.add(new QuartileHolder((long)(duration * 0.5), new Runnable() {
            @Override
            public void run() {
                listener.videoViewReachedMidpoint();
            }
        }));
        quartileList.add(new QuartileHolder((long)(duration * 0.75), new Runnable() {
            @Override
            public void run() {
                listener.videoViewReachedThirdQuartile();
            }
        }));
        quartileList.add(new QuartileHolder(duration, new Runnable() {
            @Override
            public void run() {
                listener.videoViewReachedComplete();
            }
        }));
    }

    private void dispatcherUpdate() {
        if (forceStop) { return; }
        dispatcherUpdate(videoPlayer.getCurrentPosition());
    }

    /**
     * Every offset at or before the position is collected in one pass, so offsets 3000 and 4000
     * reached at 4500 arrive as a single callback with two URIs; nothing is dispatched if none are
     * due.
     */
    private void handleCustomProgressTracking(long currentTime) {
        final ListIterator<CustomProgressHolder> listIterator = customProgressHolderList.listIterator();
        final List<String> triggeredList = new ArrayList<>();
        while (listIterator.hasNext()) {
            final CustomProgressHolder holder = listIterator.next();
            if (holder.offset <= currentTime) {
                triggeredList.add(holder.uri);
                listIterator.remove();
            }
        }

        if (triggeredList.size() > 0) {
            dispatcher.dispatch(new Runnable() {
                @Override
                public void run() {
                    listener.videoViewReachedProgressOffset(triggeredList);
                }
            });
        }
    }

    void addCustomProgress(long offset, @NonNull String uri) {
        customProgressHolderList.add(new CustomProgressHolder(offset, uri));
    }

    /**
     * The next poll is queued before this one does its work, so polling continues until stop() or
     * until the last quartile is taken; custom offsets still pending at that point are no longer
     * checked.
     */
    void dispatcherUpdate(long currentTime) {
        if (forceStop) { return; }
        if (quartileList.size() == 0) { return; }

        // Schedule the next poll until all quartiles have fired or tracking is stopped
        dispatcher.dispatch(new Runnable() {
            @Override
            public void run() {
                dispatcherUpdate();
            }
        });

        handleCustomProgressTracking(currentTime);
        // Only the head quartile is tested, so if the position jumps past several offsets they
        // fire one per poll, in order.
        final QuartileHolder quartileHolder = quartileList.get(0);
        if (quartileHolder.offset <= currentTime) {
            quartileList.remove(0);
            dispatcher.dispatch(quartileHolder.callback);
        }
    }

    /**
     * Clears the stop flag and queues a poll that reads the current position.
     */
    void start() {
        forceStop = false;
        dispatcher.dispatch(new Runnable() {
            @Override
            public void run() {
                dispatcherUpdate();
            }
        });
    }

    /**
     * Takes effect at the next poll; callbacks already handed to the dispatcher still run.
     */
    void stop() {
        forceStop = true;
    }

    static class QuartileHolder {
        final private long offset;
        @NonNull final private Runnable callback;

        public QuartileHolder(long offset, @NonNull Runnable callback) {
            this.offset = offset;
            this.callback = callback;
        }
    }

    static class CustomProgressHolder {
        final private long offset;
        @NonNull final private String uri;

        public CustomProgressHolder(long offset, @NonNull String uri) {
            this.offset = offset;
            this.uri = uri;
        }
    }

}
