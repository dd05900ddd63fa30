/*
 * Turns a JSON settings document into a CreativeSettings. parse reads two flags and the creatives
 * array. buildSettings turns each array element into a Creative through CreativeFactory. Unless
 * the document says to ignore local settings, FullscreenVideoSettings then drops creatives whose
 * ad network is inactive. Bad elements are skipped one at a time and reported to the optional
 * ErrorListener, so one broken entry does not fail the whole list.
 */
package jp.lorlevik.fluctsdk.internal.adsettings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jp.lorlevik.fluctsdk.internal.fullscreen.params.Creative;
import jp.lorlevik.fluctsdk.internal.fullscreen.params.CreativeEntry;
import jp.lorlevik.fluctsdk.internal.fullscreen.params.CreativeFactory;
import jp.lorlevik.fluctsdk.shared.fullscreenads.FullscreenVideoSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsParser {
    @Nullable
    public ErrorListener errorListener;
    @NonNull
    public final CreativeFactory creativeFactory = new CreativeFactory();
    @NonNull
    public final FullscreenVideoSettings settings;

    @NonNull
    public final List<CreativeEntry> creativeTypes;

    /**
     * Only elements whose class_name is in this set reach the factory; any other element is
     * reported as an error and skipped.
     */
    @NonNull
    public final Set<String> allowedClassNames;

    public SettingsParser(
            @NonNull final FullscreenVideoSettings settings,
            @NonNull final List<CreativeEntry> creativeTypes,
            @NonNull final Set<String> allowedClassNames
    ) {
        this.settings = settings;
        this.creativeTypes = creativeTypes;
        this.allowedClassNames = allowedClassNames;
    }

    @NonNull
    public CreativeSettings parse(@NonNull String json) throws JSONException {
        // Missing or wrongly typed top-level keys throw JSONException to the caller, unlike the
        // per-element errors below. The local name shadows the settings field.
        final JSONObject settings = new JSONObject(json);
        return buildSettings(
                settings.getBoolean("ignore_local_settings"),
                settings.getBoolean("opportunity_based"),
                settings.getJSONArray("creatives")
        );
    }

    @NonNull
    public final CreativeSettings buildSettings(
            final boolean ignoreLocalSettings,
            final boolean opportunityBased,
            @NonNull final JSONArray creativeSettings
    ) {
        final int len = creativeSettings.length();
        List<Creative> creatives = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            // Declared outside the try so the catch can report it; it stays null when element i is
            // not a JSON object.
            JSONObject child = null;
            try {
                child = creativeSettings.getJSONObject(i);
                final String className = child.getString("class_name");
                if (!allowedClassNames.contains(className)) {
                    throw new JSONException("invalid class_name");
                }
                // Only JSONException is caught here, so any other exception from the factory
                // propagates out of buildSettings.
                Creative creative = creativeFactory.parseConfig(child, creativeTypes);
                creatives.add(creative);
            } catch (JSONException exception) {
                if (errorListener != null) {
                    errorListener.onError(child, exception);
                }
            }
        }
        // Example: three valid creatives with networks A, B and A, where only A is active, keep
        // two; with ignoreLocalSettings true, all three are kept.
        if (!ignoreLocalSettings) {
            List<Creative> tmp = new ArrayList<>();
            for (Creative creative : creatives) {
                if (settings.isActive(creative.getAdNetwork())) {
                    tmp.add(creative);
                }
            }
            creatives = tmp;
        }
        return new CreativeSettings(
                ignoreLocalSettings,
                opportunityBased,
                creatives
        );
    }


    public void setErrorListener(ErrorListener listener){
        this.errorListener = listener;
    }

    public interface ErrorListener {
        void onError(@Nullable JSONObject targetBlock, @NonNull Exception exception);
    }
}
