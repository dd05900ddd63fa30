/*
 * Pairs a creative class name with a builder that flattens a creative's JSON config into string
 * parameters.
 */
package jp.lorlevik.fluctsdk.internal.fullscreen.params;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public interface CreativeEntry {
    String getClassName();

    Map<String, String> buildParams(JSONObject data) throws JSONException;
}
