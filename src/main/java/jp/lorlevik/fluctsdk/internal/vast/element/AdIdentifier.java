/*
 * Copies an identifier element's idRegistry and idValue attributes and its text into fields. An
 * absent attribute yields an empty string, as DOM getAttribute returns.
 */
package jp.lorlevik.fluctsdk.internal.vast.element;

import org.w3c.dom.Element;

public class AdIdentifier {
    public String idRegistry;
    public String idValue;
    public String idContent;

    public AdIdentifier(Element node) {
        this.idRegistry = node.getAttribute("idRegistry");
        this.idValue = node.getAttribute("idValue");
        this.idContent = node.getTextContent();
    }
}
