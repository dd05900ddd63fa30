/*
 * Builds the full HTML page string for one ad slot from ids, configuration, MRAID script and
 * sizes.
 */
package jp.lorlevik.fluctsdk.internal.ad.template;

import jp.lorlevik.fluctsdk.internal.adview.AdConfig;
import jp.lorlevik.fluctsdk.shared.LogWriter;

public interface HtmlFactory {
    String build(String groupId, String unitId, AdConfig adConfig, String mraidJs, int width, int widthInDp, int heightInDp, LogWriter logWriter);
}
