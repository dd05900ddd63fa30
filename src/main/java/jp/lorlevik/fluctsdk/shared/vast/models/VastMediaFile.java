/*
 * One MediaFile element. VastAd.getMediaFile compares type against SupportedMime without regard to
 * case. width, height and bitrate are null when the attribute was missing or not a number.
 */
package jp.lorlevik.fluctsdk.shared.vast.models;

/**
 * A video file of a linear creative.
 */
public class VastMediaFile {
    public final String uri;
    public final String type;
    public final String delivery;
    public final Float width;
    public final Float height;
    public final Float bitrate;

    public VastMediaFile(String uri, String type, String delivery, Float width, Float height, Float bitrate) {
        this.uri = uri;
        this.type = type;
        this.delivery = delivery;
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
    }
}
