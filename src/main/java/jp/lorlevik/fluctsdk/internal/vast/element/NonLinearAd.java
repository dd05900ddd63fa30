/*
 * Reads one non-linear element into public fields: the first resource of each kind, raw
 * AdParameters, the NonLinearClickThrough URL, click-tracking URLs, and tracking URLs grouped by
 * event. Lookups search all descendants through getElementsByTagName and take the first match
 * wherever a single value is wanted.
 */
package jp.lorlevik.fluctsdk.internal.vast.element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.lorlevik.fluctsdk.internal.network.StringUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NonLinearAd {
    public StaticResource staticResource;
    public String iFrameResource;
    public String htmlResource;
    public String clickThrough;
    public List<String> clickTrackings;
    public Map<String, List<String>> trackingEvents;

    public Node adParameters;

    public NonLinearAd(Element node) {
        // A missing resource element leaves the matching field null.
        final NodeList staticResourceNode = node.getElementsByTagName("StaticResource");
        Node firstNode = staticResourceNode.item(0);
        if (firstNode != null) {
            this.staticResource = new StaticResource((Element) firstNode);
        }

        final NodeList iFrameResourceNode = node.getElementsByTagName("IFrameResource");
        Node iFrameResourceNodeItem = iFrameResourceNode.item(0);
        if (iFrameResourceNodeItem != null) {
            this.iFrameResource = iFrameResourceNodeItem.getTextContent();
        }

        final NodeList htmlResourceNode = node.getElementsByTagName("HTMLResource");
        Node htmlResourceNodeItem = htmlResourceNode.item(0);
        if (htmlResourceNodeItem != null) {
            this.htmlResource = htmlResourceNodeItem.getTextContent();
        }

        // Stored as the raw node, null when there is no AdParameters element.
        this.adParameters = node.getElementsByTagName("AdParameters").item(0);

        final NodeList companionClickThroughNode = node.getElementsByTagName("NonLinearClickThrough");
        final Node companionClickThroughNodeItem = companionClickThroughNode.item(0);
        if (companionClickThroughNodeItem != null) {
            this.clickThrough = companionClickThroughNodeItem.getTextContent();
        }

        // Always initialised; texts rejected by StringUtils.isNotEmpty are not added.
        this.clickTrackings = new ArrayList<String>();
        final NodeList clickTrackingNodes = node.getElementsByTagName("NonLinearClickTracking");
        for (int i = 0; i < clickTrackingNodes.getLength(); i++) {
            final Node clickTrackingNode = clickTrackingNodes.item(i);
            final String textContent = clickTrackingNode.getTextContent();
            if (StringUtils.isNotEmpty(textContent)) {
                this.clickTrackings.add(textContent);
            }
        }

        // Filled from the first TrackingEvents element only, grouped by event attribute in
        // document order. Example: a Tracking with event="pause" and text p1 plus one with
        // event="resume" and text r1 give {pause=[p1], resume=[r1]}. Empty texts create no entry.
        this.trackingEvents = new HashMap<String, List<String>>();

        final NodeList trackingEvents = node.getElementsByTagName("TrackingEvents");
        final Node trackingEventsNodeItem = trackingEvents.item(0);
        if (trackingEventsNodeItem != null) {
            final NodeList trackingNodeItem = ((Element) trackingEventsNodeItem).getElementsByTagName("Tracking");
            for (int i = 0; i < trackingNodeItem.getLength(); i++) {
                final Node trackingNodeItemChild = trackingNodeItem.item(i);
                final String textContent = trackingNodeItemChild.getTextContent();
                if (textContent == null || !StringUtils.isNotEmpty(textContent)) {
                    continue;
                }
                // Tracking elements without an event attribute share one key.
                final String eventName = ((Element) trackingNodeItemChild).getAttribute("event");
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
