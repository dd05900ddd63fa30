/*
 * parseVast parses the string and hands the document to parseDocument. That method reads one
 * level, merges it into the outer builder and either finishes on an InLine or fetches the next
 * wrapper. Each fetch calls parseDocument again from its callback with the merged builder, the
 * same wrapperCreatives list and depth + 1. The chain is therefore asynchronous from the first
 * wrapper on. Every path ends in fail, finish or a fetch whose callback continues, and both fail
 * and finish call the listener directly. For that reason setListener must come before parseVast.
 */
package jp.lorlevik.fluctsdk.shared.vast;

import java.util.ArrayList;
import java.util.List;

import jp.lorlevik.fluctsdk.internal.vast.VastAdBuilder;
import jp.lorlevik.fluctsdk.internal.vast.XmlDocumentParser;
import jp.lorlevik.fluctsdk.internal.vast.element.ViewableTracking;
import jp.lorlevik.fluctsdk.shared.vast.models.VastCreative;
import jp.lorlevik.fluctsdk.shared.vast.models.VastHasOffsetTracking;
import jp.lorlevik.fluctsdk.shared.vast.models.VastMediaFile;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses a VAST document into a VastAd: the first &lt;Ad&gt;, following &lt;Wrapper&gt;s (fetched, at
 * most five deep) to the &lt;InLine&gt; ad, whose first linear creative with a playable file is the
 * ad's creative; the wrappers' URLs are added to it. The listener hears the ad or the VAST error.
 */
public class VastParser {

    /**
     * The ad is passed on failure too, with what was gathered so far and its errorCode set, so its
     * error URLs can still be used.
     */
    public interface Listener {
        void vastParserParsedSuccessfully(VastAd ad);

        void vastParserFailedToParse(VastAd ad, ErrorContainer container);
    }

    /**
     * depth counts fetched wrappers. Documents at depths 0 to 4 may fetch, and a wrapper found at
     * depth 5 fails with VAST_ERROR_WRAPPER_LIMIT, so at most five wrapper fetches happen.
     */
    private static final int MAX_WRAPPER_DEPTH = 5;
    /**
     * The same parser both parses the first string and fetches the wrapper documents.
     */
    private final XmlDocumentParser xmlParser = new XmlDocumentParser();
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void parseVast(String xml) {
        Document document;
        try {
            document = xmlParser.parseString(xml);
        } catch (Exception e) {
            // No document means no data, so a fresh builder carries the error.
            fail(new VastAdBuilder(), ErrorContainer.Code.VAST_ERROR_XML_PARSING, e.toString());
            return;
        }
        // The top level has no parent, starts with an empty list of wrapper creatives and is at
        // depth 0.
        parseDocument(document, null, new ArrayList<VastCreative>(), 0);
    }

    private void parseDocument(Document document, VastAdBuilder parent, final List<VastCreative> wrapperCreatives,
                               final int depth) {
        // level holds only this document's data. builder is the outer builder when one exists, so
        // a schema failure at depth n still reports the data merged from earlier levels.
        VastAdBuilder level = new VastAdBuilder();
        final VastAdBuilder builder = parent == null ? level : parent;
        Element vast = document.getDocumentElement();
        if (vast == null || !"VAST".equals(vast.getTagName())) {
            fail(builder, ErrorContainer.Code.VAST_ERROR_SCHEMA_VALIDATION, "No VAST element.");
            return;
        }
        level.adVersion = vast.getAttribute("version");
        Float version = Utils.tryParseFloat(level.adVersion);
        // A version that is not a number, or is missing, becomes 0. For example "4.1" gives 4.1f.
        level.lastVersion = version == null ? 0f : version;
        // Only the first Ad is read. If it has both InLine and Wrapper, InLine wins.
        Element ad = child(vast, "Ad");
        Element inline = ad == null ? null : child(ad, "InLine");
        Element wrapper = ad == null ? null : child(ad, "Wrapper");
        if (inline == null && wrapper == null) {
            // Without an ad, the Error URLs sit directly under VAST. They go to noAdErrors and are
            // merged in before failing with VAST_ERROR_NO_ADS.
            for (Element error : children(vast, "Error")) {
                level.noAdErrors.add(error.getTextContent().trim());
            }
            fail(parent == null ? level : parent.merge(level), ErrorContainer.Code.VAST_ERROR_NO_ADS, "No ad.");
            return;
        }
        Element body = inline != null ? inline : wrapper;
        for (Element e : children(body, "AdSystem")) {
            level.adSystems.add(e.getTextContent().trim());
        }
        for (Element e : children(body, "Impression")) {
            level.addImpression(e.getTextContent().trim());
        }
        for (Element e : children(body, "Error")) {
            level.addError(e.getTextContent().trim());
        }
        Element viewable = child(body, "ViewableImpression");
        if (viewable != null) {
            level.viewableImpression = new ViewableTracking(viewable);
        }
        Element extensions = child(body, "Extensions");
        if (extensions != null) {
            level.extensions = extensions.getChildNodes();
        }
        Element creatives = child(body, "Creatives");
        // Only creatives with a Linear child are kept, so creatives and creativeIds stay the same
        // length and in document order.
        for (Element creative : creatives == null ? new ArrayList<Element>() : children(creatives, "Creative")) {
            Element linear = child(creative, "Linear");
            if (linear != null) {
                level.creatives.add(parseLinear(creative, linear));
                level.creativeIds.add(creative.getAttribute("id"));
            }
        }
        // merge combines this level into the outer builder. The result is what finish, fail and
        // the next fetch work on.
        final VastAdBuilder merged = parent == null ? level : parent.merge(level);
        if (inline != null) {
            // Only the InLine's own creatives are candidates for playback. The wrapper creatives
            // are used only to add their trackings.
            finish(merged, level.creatives, wrapperCreatives);
            return;
        }
        // This is added before the depth check, so the list carries every wrapper's creatives down
        // to the InLine.
        wrapperCreatives.addAll(level.creatives);
        Element tag = child(wrapper, "VASTAdTagURI");
        if (depth + 1 > MAX_WRAPPER_DEPTH) {
            fail(merged, ErrorContainer.Code.VAST_ERROR_WRAPPER_LIMIT, "Too many wrappers.");
            return;
        }
        // A missing VASTAdTagURI is still fetched, with an empty address.
        xmlParser.fetchAsync(tag == null ? "" : tag.getTextContent().trim(), new XmlDocumentParser.ParseCallback() {
            @Override
            public void parsedSuccessfully(Document document) {
                parseDocument(document, merged, wrapperCreatives, depth + 1);
            }

            @Override
            public void failedToParse(int reason, Throwable throwable) {
                // Any fetch or parse failure of a wrapper ends the whole parse with
                // VAST_ERROR_GENERAL_WRAPPER. The message is the throwable's text, or "null".
                fail(merged, ErrorContainer.Code.VAST_ERROR_GENERAL_WRAPPER, String.valueOf(throwable));
            }
        });
    }

    /**
     * Takes the first creative, in document order, whose ad has a file of a SupportedMime type.
     * Every wrapper creative's trackings are merged into it before the ad is reported. When no
     * creative qualifies, including when there are none, the parse fails with
     * VAST_ERROR_NO_SUPPORTED_MEDIA.
     */
    private void finish(VastAdBuilder builder, List<VastCreative> creatives, List<VastCreative> wrapperCreatives) {
        for (VastCreative creative : creatives) {
            VastAd ad = builder.toVastAd(creative);
            if (ad.getMediaFile() != null) {
                for (VastCreative wrapperCreative : wrapperCreatives) {
                    creative.mergeTrackings(wrapperCreative);
                }
                listener.vastParserParsedSuccessfully(ad);
                return;
            }
        }
        fail(builder, ErrorContainer.Code.VAST_ERROR_NO_SUPPORTED_MEDIA, "No media file that the player plays.");
    }

    /**
     * Reads one Linear element. Duration is parsed first because skipoffset and percentage
     * tracking offsets are measured against it.
     */
    private static VastCreative parseLinear(Element creative, Element linear) {
        VastCreative c = new VastCreative();
        c.id = creative.getAttribute("id");
        Element duration = child(linear, "Duration");
        // For example, "00:00:30.5" gives 30500. A duration that cannot be read gives null.
        c.durationMillis = duration == null ? null : Utils.timeToMilliseconds(duration.getTextContent(), null);
        c.skipOffsetMillis = offsetMillis(linear.getAttribute("skipoffset"), c.durationMillis);
        Element mediaFiles = child(linear, "MediaFiles");
        for (Element f : mediaFiles == null ? new ArrayList<Element>() : children(mediaFiles, "MediaFile")) {
            // width, height and bitrate become null when they are missing or not numbers.
            c.mediaFiles.add(new VastMediaFile(f.getTextContent().trim(), f.getAttribute("type"), f.getAttribute("delivery"),
                    Utils.tryParseFloat(f.getAttribute("width")), Utils.tryParseFloat(f.getAttribute("height")),
                    Utils.tryParseFloat(f.getAttribute("bitrate"))));
        }
        Element trackingEvents = child(linear, "TrackingEvents");
        for (Element t : trackingEvents == null ? new ArrayList<Element>() : children(trackingEvents, "Tracking")) {
            String event = t.getAttribute("event");
            String url = t.getTextContent().trim();
            Integer offset = offsetMillis(t.getAttribute("offset"), c.durationMillis);
            // A tracking whose offset parses goes into the timed list. Any other tracking,
            // including one with an offset that cannot be read, is grouped by event name with its
            // URLs kept in document order.
            if (offset != null) {
                c.offsetTrackings.add(new VastHasOffsetTracking(event, offset, url));
            } else {
                List<String> urls = c.trackingEvents.get(event);
                if (urls == null) {
                    urls = new ArrayList<>();
                    c.trackingEvents.put(event, urls);
                }
                urls.add(url);
            }
        }
        Element videoClicks = child(linear, "VideoClicks");
        if (videoClicks != null) {
            // Only the first ClickThrough is used, but every ClickTracking is collected.
            Element clickThrough = child(videoClicks, "ClickThrough");
            c.clickThrough = clickThrough == null ? null : clickThrough.getTextContent().trim();
            for (Element t : children(videoClicks, "ClickTracking")) {
                c.clickTrackings.add(t.getTextContent().trim());
            }
        }
        return c;
    }

    /** An offset "HH:MM:SS(.mmm)" or "n%" of the duration, in milliseconds; null when there is none. */
    private static Integer offsetMillis(String offset, Integer durationMillis) {
        // For example, with a duration of 30500, "10%" gives Math.round(30500 * 10f / 100) = 3050
        // and "00:00:05" gives 5000. A percentage with no known duration gives null.
        if (offset == null || offset.isEmpty()) {
            return null;
        }
        if (offset.endsWith("%")) {
            Float percent = Utils.tryParseFloat(offset.substring(0, offset.length() - 1));
            return percent == null || durationMillis == null ? null : Math.round(durationMillis * percent / 100);
        }
        return Utils.timeToMilliseconds(offset, null);
    }

    private void fail(VastAdBuilder builder, ErrorContainer.Code code, String message) {
        // The code is stored on the builder so the VastAd handed to the listener carries it as its
        // errorCode.
        builder.errorCode = code;
        listener.vastParserFailedToParse(builder.toVastAd(), new ErrorContainer(code, message));
    }

    /**
     * Looks only at direct children and matches the tag name exactly. Nested elements and other
     * cases are not found.
     */
    private static Element child(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && name.equals(node.getNodeName())) {
                list.add((Element) node);
            }
        }
        return list;
    }
}
