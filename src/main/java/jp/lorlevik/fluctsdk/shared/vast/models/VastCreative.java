/*
 * A mutable holder that VastParser.parseLinear fills from one Linear element. The collections are
 * final, so only their contents change. mergeTrackings appends a wrapper creative's URLs so the
 * inline ad's and the wrappers' trackers fire together.
 */
package jp.lorlevik.fluctsdk.shared.vast.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A linear creative: its video files, duration, tracking URLs by event, timed trackings and click
 * URLs.
 */
public class VastCreative {
    public String id;
    /**
     * null when Duration is missing or cannot be read.
     */
    public Integer durationMillis;
    /**
     * null when skipoffset is missing or cannot be read, or is a percentage while the duration is
     * unknown.
     */
    public Integer skipOffsetMillis;
    public final List<VastMediaFile> mediaFiles = new ArrayList<>();
    /**
     * Maps an event name to its URLs in document order. It holds only trackings with no usable
     * offset.
     */
    public final Map<String, List<String>> trackingEvents = new HashMap<>();
    public final List<VastHasOffsetTracking> offsetTrackings = new ArrayList<>();
    public String clickThrough;
    public final List<String> clickTrackings = new ArrayList<>();

    /** Adds a wrapper's trackings to this creative's. */
    public void mergeTrackings(VastCreative wrapper) {
        // Wrapper URLs are appended after this creative's own, and duplicates are kept. For
        // example, start [a] merged with a wrapper's start [b] gives [a, b]. An event only the
        // wrapper has gets a new list.
        for (Map.Entry<String, List<String>> e : wrapper.trackingEvents.entrySet()) {
            List<String> urls = trackingEvents.get(e.getKey());
            if (urls == null) {
                urls = new ArrayList<>();
                trackingEvents.put(e.getKey(), urls);
            }
            urls.addAll(e.getValue());
        }
        // id, durations, media files and clickThrough stay as they are; only the tracking lists
        // grow.
        offsetTrackings.addAll(wrapper.offsetTrackings);
        clickTrackings.addAll(wrapper.clickTrackings);
    }
}
