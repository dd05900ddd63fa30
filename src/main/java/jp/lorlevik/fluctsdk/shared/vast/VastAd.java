package jp.lorlevik.fluctsdk.shared.vast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.lorlevik.fluctsdk.internal.vast.element.ViewableTracking;
import jp.lorlevik.fluctsdk.shared.SupportedMime;
import jp.lorlevik.fluctsdk.shared.vast.models.VastCreative;
import jp.lorlevik.fluctsdk.shared.vast.models.VastHasOffsetTracking;
import jp.lorlevik.fluctsdk.shared.vast.models.VastMediaFile;

import org.w3c.dom.NodeList;

/**
 * A parsed VAST ad, wrappers merged in: its linear creative and the URLs to call.
 */
public class VastAd {
    public float lastVersion;
    public ErrorContainer.Code errorCode = ErrorContainer.Code.VAST_ERROR_NO_ERROR;
    public List<String> noAdErrors = new ArrayList<>();
    public List<String> errors = new ArrayList<>();
    public List<String> impressions = new ArrayList<>();
    public ViewableTracking viewableImpression;
    public VastCreative creative;
    /** The &lt;Extension&gt; elements, where verifications stand. */
    public NodeList extensions;
    private List<String> adSystems = new ArrayList<>();
    private List<String> creativeIds = new ArrayList<>();

    public List<String> getAdSystems() {
        return adSystems;
    }

    public void setAdSystems(List<String> adSystems) {
        this.adSystems = adSystems;
    }

    public List<String> getCreativeIds() {
        return creativeIds;
    }

    public void setCreativeIds(List<String> creativeIds) {
        this.creativeIds = creativeIds;
    }

    /** The first video file that the player plays (SupportedMime), or null. */
    public VastMediaFile getMediaFile() {
        if (creative == null) {
            return null;
        }
        for (VastMediaFile file : creative.mediaFiles) {
            for (SupportedMime mime : SupportedMime.values()) {
                if (mime.mime.equalsIgnoreCase(file.type)) {
                    return file;
                }
            }
        }
        return null;
    }

    /** The tracking URLs of an event of the linear creative (start, firstQuartile, complete, ...). */
    public List<String> getVideoTrackingEventUris(String event) {
        List<String> urls = creative == null ? null : creative.trackingEvents.get(event);
        return urls == null ? Collections.<String>emptyList() : urls;
    }

    /** The timed trackings of an event (progress, timeSpentViewing). */
    public List<VastHasOffsetTracking> getOffsetTrackingEventUris(String event) {
        List<VastHasOffsetTracking> list = new ArrayList<>();
        if (creative != null) {
            for (VastHasOffsetTracking t : creative.offsetTrackings) {
                if (t.event.equals(event)) {
                    list.add(t);
                }
            }
        }
        return list;
    }
}
