/*
 * Reads one icon element into public fields: placement and size attributes, timing converted to
 * milliseconds, and the first resource of each kind. It also collects the view-tracking URLs and,
 * from the first IconClicks element, the click-through and click-tracking URLs.
 * getElementsByTagName searches all descendants, so the first matching element at any depth is
 * used.
 */
package jp.lorlevik.fluctsdk.internal.vast.element;

import java.util.ArrayList;
import java.util.List;

import jp.lorlevik.fluctsdk.shared.vast.Utils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IconAd {
    public String program;
    public Float width;
    public Float height;
    public Float xPosition;
    public Float yPosition;
    public Integer durationMillis;
    public Integer offsetMillis;
    public String apiFramework;
    public StaticResource staticResource;
    public String iFrameResource;
    public String htmlResource;
    public Float pxRatio;

    public String iconClickThrough;
    public List<String> iconViewTrackings;
    public List<String> iconClickTrackings;
    public IconAd(final Element node) {

        this.program = node.getAttribute("program");
        // Numeric attributes are parsed with Utils.tryParseFloat; program and apiFramework are
        // read as they are and are empty strings when absent.
        this.width = Utils.tryParseFloat(node.getAttribute("width"));
        this.height = Utils.tryParseFloat(node.getAttribute("height"));
        this.xPosition = Utils.tryParseFloat(node.getAttribute("xPosition"));
        this.yPosition = Utils.tryParseFloat(node.getAttribute("yPosition"));
        // duration and offset are both converted by Utils.timeToMilliseconds, passing 0 as its
        // second argument.
        this.durationMillis = Utils.timeToMilliseconds(node.getAttribute("duration"), 0);
        this.offsetMillis = Utils.timeToMilliseconds(node.getAttribute("offset"), 0);
        this.apiFramework = node.getAttribute("apiFramework");
        this.pxRatio = Utils.tryParseFloat(node.getAttribute("pxratio"));

        // if there are any static resources, make sure to add this
        final NodeList staticResourceNode = node.getElementsByTagName("StaticResource");
        Node staticResourcesNodeItem = staticResourceNode.item(0);
        if (staticResourcesNodeItem != null) {
            this.staticResource = new StaticResource((Element) staticResourcesNodeItem);
        }

        // if there are any iFrame resources, make sure to add those
        final NodeList iFrameResourceNode = node.getElementsByTagName("IFrameResource");
        Node iFrameResourceNodeItem = iFrameResourceNode.item(0);
        if (iFrameResourceNodeItem != null) {
            this.iFrameResource = iFrameResourceNodeItem.getTextContent();
        }

        // if there are any HTML resources, make sure to add those
        final NodeList htmlResourceNode = node.getElementsByTagName("HTMLResource");
        Node htmlResourceNodeItem = htmlResourceNode.item(0);
        if (htmlResourceNodeItem != null) {
            this.htmlResource = htmlResourceNodeItem.getTextContent();
        }

        // add icon trackings
        this.iconViewTrackings = new ArrayList<String>();

        // Each IconViewTracking text is added as it is, empty ones included. Both tracking lists
        // are always initialised, so they are empty rather than null when nothing is found.
        final NodeList iconViewTrackingNodes = node.getElementsByTagName("IconViewTracking");
        if (iconViewTrackingNodes.getLength() > 0) {
            for (int i = 0; i < iconViewTrackingNodes.getLength(); i++) {
                final Node iconViewTrackingNode = iconViewTrackingNodes.item(i);
                this.iconViewTrackings.add(iconViewTrackingNode.getTextContent());
            }
        }

        // add icon click trackings
        this.iconClickTrackings = new ArrayList<String>();

        final NodeList iconClicksNode = node.getElementsByTagName("IconClicks");
        final Node iconClicksNodeItem = iconClicksNode.item(0);
        // Click URLs are searched only inside the first IconClicks element. Without one,
        // iconClickThrough stays null and iconClickTrackings stays empty.
        if (iconClicksNodeItem != null) {
            final NodeList iconClickThroughNodes = ((Element) iconClicksNodeItem).getElementsByTagName("IconClickThrough");
            final Node iconClickThroughNode = iconClickThroughNodes.item(0);

            if (iconClickThroughNode != null) {
                this.iconClickThrough = iconClickThroughNode.getTextContent();
            }

            final NodeList iconClickTrackingNodes = ((Element) iconClicksNodeItem).getElementsByTagName("IconClickTracking");
            // Texts are added without filtering, in document order.
            for (int i = 0; i < iconClickTrackingNodes.getLength(); i++) {
                final Node iconClickTrackingNode = iconClickTrackingNodes.item(i);
                this.iconClickTrackings.add(iconClickTrackingNode.getTextContent());
            }
        }
    }
}
