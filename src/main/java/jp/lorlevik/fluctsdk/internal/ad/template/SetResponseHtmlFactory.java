/*
 * Produces an HTML page that passes an already fetched ad response to the ad script with
 * setResponse for the group, then displays it in a div named after the unit. The response given to
 * the constructor is stored and written into the page on every build call, alongside the same
 * size, id, config and MRAID placeholders as the group-loading page.
 */
package jp.lorlevik.fluctsdk.internal.ad.template;

import java.util.Locale;

import jp.lorlevik.fluctsdk.internal.DeviceInfo;
import jp.lorlevik.fluctsdk.internal.adview.AdConfig;
import jp.lorlevik.fluctsdk.shared.LogWriter;

public class SetResponseHtmlFactory implements HtmlFactory {
    public static final String TAG = "SetResponseHtmlFactory";

    /**
     * Inserted verbatim as a JavaScript expression in the setResponse call, so it must be a valid
     * literal such as a JSON object string.
     */
    public final String creative;

    public SetResponseHtmlFactory(String creative) {
        this.creative = creative;
    }


    @Override
    public String build(String groupId, String unitId, AdConfig adConfig, String mraidJs, int width, int widthInDp, int heightInDp, LogWriter logWriter) {
        String dlvParams = adConfig.toString();
        logWriter.debug(TAG, String.format(Locale.ROOT, "DlvParams: `%s`", dlvParams));
        // Group and unit ids sit inside single quotes unescaped, so they must not contain one. The
        // creative and then the MRAID code are inserted after the id and size values, so those
        // earlier replacements never scan their text.
        return ("<!DOCTYPE html>" +
            "<html>" +
            "<head>" +
            "  <meta name=\"viewport\" content=\"width=${LORLEVIK_WIDTH}, initial-scale=1.0, user-scalable=no\"/>" +
            "</head>" +
            "<body style=\"padding: 0; margin: 0; overflow: hidden;\">" +
            "  <div class=\"lorlevik-unit-${LORLEVIK_UNIT}\" style=\"overflow: hidden;\"></div>" +
            "  <script type=\"text/javascript\">" +
            "    window.lorlevikSdkEnv = {'isDebug': ${LORLEVIK_SDK_ISDEBUG}};" +
            "  </script>" +
            "  <script type=\"text/javascript\">" +
            "${MRAID_JS_CODE}" +
            "  </script>" +
            "  <script type=\"text/javascript\" src=\"https://scripts.adserver.example/p.js\"></script>" +
            "  <script type=\"text/javascript\">" +
            "    lorlevikAdScript.cmd.push(function (cmd) {" +
            "      cmd.lorlevikSDK.enableFeaturesForSDK({width: ${LORLEVIK_WIDTH_IN_DP}, height: ${LORLEVIK_HEIGHT_IN_DP}});" +
            "      cmd.setConfig({dlvParams: ${LORLEVIK_DLV_PARAMS}});" +
            "      cmd.lorlevikSDK.setResponse('${LORLEVIK_GROUP}', ${LORLEVIK_CREATIVE});" +
            "      cmd.display('.lorlevik-unit-${LORLEVIK_UNIT}', '${LORLEVIK_UNIT}')" +
            "    });" +
            "  </script>" +
            "</body>" +
            "</html>")
            .replace("${LORLEVIK_DLV_PARAMS}", dlvParams)
            .replace("${LORLEVIK_GROUP}", groupId)
            .replace("${LORLEVIK_UNIT}", unitId)
            .replace("${LORLEVIK_WIDTH}", String.valueOf(width))
            .replace("${LORLEVIK_WIDTH_IN_DP}", String.valueOf(widthInDp))
            .replace("${LORLEVIK_HEIGHT_IN_DP}", String.valueOf(heightInDp))
            .replace("${LORLEVIK_SDK_ISDEBUG}", DeviceInfo.isFeatureDisabled() ? "true" : "false")
            .replace("${LORLEVIK_CREATIVE}", creative)
            .replace("${MRAID_JS_CODE}", mraidJs);
    }
}
