/*
 * Holds the outcome of parsing ad settings: two flags and the list of creatives kept, as final
 * references that are exposed both as public fields and through getters.
 */
package jp.lorlevik.fluctsdk.internal.adsettings;

import androidx.annotation.NonNull;

import java.util.List;

import jp.lorlevik.fluctsdk.internal.fullscreen.params.Creative;

public class CreativeSettings {
    public final boolean ignoreLocalSettings;
    public final boolean opportunityBased;
    /**
     * The list reference is stored as given; when ignoreLocalSettings is false it has already been
     * filtered against local settings.
     */
    @NonNull
    public final List<Creative> creatives;

    public CreativeSettings(
            final boolean ignoreLocalSettings,
            final boolean opportunityBased,
            @NonNull final List<Creative> creatives
    ) {
        this.ignoreLocalSettings = ignoreLocalSettings;
        this.opportunityBased = opportunityBased;
        this.creatives = creatives;
    }

    @NonNull
    public List<Creative> getCreatives() {
        return creatives;
    }

    public boolean isIgnoreLocalSettings() {
        return ignoreLocalSettings;
    }
}
