/*
 * Reads a tracking URL from the first Tracking element under a given node, and tells whether that
 * node holds exactly one Tracking whose event is creativeView.
 */
package jp.lorlevik.fluctsdk.internal.vast.element;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Tracking {
    public final String trackingUrl;

    /**
     * Requires at least one Tracking descendant. With none, item(0) returns null and
     * getTextContent throws a NullPointerException.
     */
    public Tracking(Element linearTrackingNode) {
        final NodeList trackingNodes = linearTrackingNode.getElementsByTagName("Tracking");
        final Node trackingNode = trackingNodes.item(0);
        final String textContent = trackingNode.getTextContent();
        this.trackingUrl = textContent;
    }

    /**
     * Returns true only for exactly one Tracking descendant whose event attribute equals
     * creativeView, case included. Zero, two or more, or a missing event attribute all give false.
     */
    public static boolean hasCreativeView(Element linearTrackingNode) {
        final NodeList trackingNodes = linearTrackingNode.getElementsByTagName("Tracking");
        if ( trackingNodes.getLength() != 1 ) {
            return false;
        }
        final Node node = trackingNodes.item(0);
        final Node event = node.getAttributes().getNamedItem("event");
        if ( event == null ) {
            return false;
        }
        final String eventName = event.getNodeValue();
        return eventName.equals("creativeView");
    }
}
