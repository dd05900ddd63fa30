package jp.lorlevik.fluctsdk.shared.vast.models;

/**
 * A tracking URL that fires at a time of the video (progress, timeSpentViewing), in milliseconds.
 */
public class VastHasOffsetTracking {
    public final String event;
    public final long offset;
    public final String uri;

    public VastHasOffsetTracking(String event, long offset, String uri) {
        this.event = event;
        this.offset = offset;
        this.uri = uri;
    }
}
