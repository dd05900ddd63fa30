/*
 * Wraps a StaticResource element: its creativeType attribute, plus its text content kept as the
 * resource URL.
 */
package jp.lorlevik.fluctsdk.internal.vast.element;

import org.w3c.dom.Element;

public class StaticResource {
    public String creativeType;
    public String resourceUrl;

    public StaticResource(final Element node) {
        this.creativeType = node.getAttribute("creativeType");
        this.resourceUrl = node.getTextContent();
    }
}
