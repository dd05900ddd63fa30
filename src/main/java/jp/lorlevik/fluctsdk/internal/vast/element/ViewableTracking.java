/*
 * Collects viewability tracking URLs from an impression element into three lists, for Viewable,
 * NotViewable and ViewUndetermined descendants. merge can then fold another instance's lists into
 * this one's.
 */
package jp.lorlevik.fluctsdk.internal.vast.element;

import java.util.ArrayList;
import java.util.List;

import jp.lorlevik.fluctsdk.internal.network.StringUtils;
import jp.lorlevik.fluctsdk.shared.vast.Utils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ViewableTracking {
    public List<String> viewableUrls = new ArrayList<String>();
    public List<String> notViewableUrls = new ArrayList<String>();
    public List<String> viewUndeterminedUrls = new ArrayList<String>();

    public ViewableTracking(Element impression) {
        collectTrackingUrls(impression, "Viewable", viewableUrls);
        collectTrackingUrls(impression, "NotViewable", notViewableUrls);
        collectTrackingUrls(impression, "ViewUndetermined", viewUndeterminedUrls);
    }

    /**
     * Appends the non-empty texts of every tagName descendant, at any depth, in document order.
     * Being final, it cannot be overridden by a subclass while the constructor is calling it.
     */
    public final void collectTrackingUrls(Element impression, String tagName, List<String> urls) {
        NodeList viewableList = impression.getElementsByTagName(tagName);
        for (int i = 0; i < viewableList.getLength(); i++) {
            String textContent = viewableList.item(i).getTextContent();
            if (StringUtils.isNotEmpty(textContent)) {
                urls.add(textContent);
            }
        }
    }

    /**
     * Each list is replaced by Utils.mergeLists of this instance's list and the source's; this
     * object is changed and returned.
     */
    public ViewableTracking merge(ViewableTracking source) {
        final Utils<String> utils = new Utils<String>();

        viewableUrls = utils.mergeLists(viewableUrls, source.viewableUrls);
        notViewableUrls = utils.mergeLists(notViewableUrls, source.notViewableUrls);
        viewUndeterminedUrls = utils.mergeLists(viewUndeterminedUrls, source.viewUndeterminedUrls);

        return this;
    }
}
