/*
 * Reads one companion element into public fields: size and layout attributes, the first resource
 * of each kind, alt text, the click-through URL, click-tracking URLs, and tracking URLs grouped by
 * event name. Child lookups use getElementsByTagName, which searches all descendants in document
 * order. The first match anywhere beneath the element is therefore taken, not only a direct child.
 * The no-argument constructor leaves every field null.
 */
package jp.lorlevik.fluctsdk.internal.vast.element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.lorlevik.fluctsdk.internal.network.StringUtils;
import jp.lorlevik.fluctsdk.shared.vast.Utils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CompanionAd {
    public Float width;
    public Float height;
    public String id;
    public Float assetWidth;
    public Float assetHeight;
    public Float expandedWidth;
    public Float expandedHeight;
    public String apiFramework;
    public String adSlotId;
    public StaticResource staticResource;
    public String iFrameResource;
    public String htmlResource;
    public String altText;
    public String companionClickThrough;
    public List<String> companionClickTrackings;
    public Map<String, List<String>> trackingEvents;
    public Float pxRatio;

    public Node adParameters;

    public CompanionAd() {
    }

    public CompanionAd(Element element) {
        // Numeric attributes go through Utils.tryParseFloat; absent string attributes come back as
        // empty strings rather than null.
        this.width = Utils.tryParseFloat(element.getAttribute("width"));
        this.height = Utils.tryParseFloat(element.getAttribute("height"));
        this.id = element.getAttribute("id");
        this.assetWidth = Utils.tryParseFloat(element.getAttribute("assetWidth"));
        this.assetHeight = Utils.tryParseFloat(element.getAttribute("assetHeight"));
        this.expandedWidth = Utils.tryParseFloat(element.getAttribute("expandedWidth"));
        this.expandedHeight = Utils.tryParseFloat(element.getAttribute("expandedHeight"));
        this.apiFramework = element.getAttribute("apiFramework");
        // The attribute names adslotID and pxratio are matched exactly, case included.
        this.adSlotId = element.getAttribute("adslotID");
        this.pxRatio = Utils.tryParseFloat(element.getAttribute("pxratio"));

        final NodeList staticResourceNode = element.getElementsByTagName("StaticResource");
        Node firstNode = staticResourceNode.item(0);
        // Only the first StaticResource, IFrameResource and HTMLResource are kept; any further
        // ones are ignored, and a missing one leaves its field null.
        if (firstNode != null) {
            this.staticResource = new StaticResource((Element) firstNode);
        }

        final NodeList iFrameResourceNode = element.getElementsByTagName("IFrameResource");
        Node iFrameResourceNodeNode = iFrameResourceNode.item(0);
        if (iFrameResourceNodeNode != null) {
            this.iFrameResource = iFrameResourceNodeNode.getTextContent();
        }

        final NodeList htmlResourceNode = element.getElementsByTagName("HTMLResource");
        Node node = htmlResourceNode.item(0);
        if (node != null) {
            this.htmlResource = node.getTextContent();
        }

        // Stored as the raw DOM node, null when there is no AdParameters element.
        this.adParameters = element.getElementsByTagName("AdParameters").item(0);

        final NodeList altTextNode = element.getElementsByTagName("AltText");
        Node altTextNodeItem = altTextNode.item(0);
        if (altTextNodeItem != null) {
            this.altText = altTextNodeItem.getTextContent();
        }

        final NodeList companionClickThroughNode = element.getElementsByTagName("CompanionClickThrough");
        Node item = companionClickThroughNode.item(0);
        if (item != null) {
            this.companionClickThrough = item.getTextContent();
        }

        // Always initialised, so it is empty rather than null when there are no trackers; entries
        // with empty text are skipped.
        this.companionClickTrackings = new ArrayList<String>();

        final NodeList companionClickTrackingNode = element.getElementsByTagName("CompanionClickTracking");
        for (int i = 0; i < companionClickTrackingNode.getLength(); i++) {
            Node companionClickTracking = companionClickTrackingNode.item(i);
            final String textContent = companionClickTracking.getTextContent();
            if (StringUtils.isNotEmpty(textContent)) {
                this.companionClickTrackings.add(textContent);
            }
        }

        // Maps each event attribute to its URLs in document order. Only the first TrackingEvents
        // element is read, but its Tracking elements are found at any depth. Example: two Tracking
        // elements with event="start" and texts u1 and u2 give {start=[u1, u2]}. Elements without
        // an event attribute share a single key.
        this.trackingEvents = new HashMap<String, List<String>>();

        final NodeList trackingEvents = element.getElementsByTagName("TrackingEvents");
        Node firstTrackingEvent = trackingEvents.item(0);

        if (firstTrackingEvent != null) {
            final NodeList trackingNodes = ((Element) firstTrackingEvent).getElementsByTagName("Tracking");

            for (int i = 0; i < trackingNodes.getLength(); i++) {
                final Element trackingNode = (Element) trackingNodes.item(i);
                final String textContent = trackingNode.getTextContent();
                // Empty tracking texts are skipped, so no URL list gets an empty entry and no key
                // is created for them.
                if (textContent == null || !StringUtils.isNotEmpty(textContent)) {
                    continue;
                }
                final String eventName = trackingNode.getAttribute("event");
                List<String> urls = this.trackingEvents.get(eventName);
                if (urls == null) {
                    urls = new ArrayList<String>();
                    this.trackingEvents.put(eventName, urls);
                }
                urls.add(textContent);

            }
        }
    }
}
