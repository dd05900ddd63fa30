/*
 * Accumulates the parsed parts of a VAST ad (errors, impressions, viewability tracking, creatives,
 * ad systems and creative ids) and turns them into VastAd objects. merge folds another builder's
 * data into this one, so several builders can be combined into one. toVastAd then copies the
 * gathered fields into a new VastAd. It either attaches one chosen creative or, in the no-argument
 * form, carries only version, error and identification data.
 */
package jp.lorlevik.fluctsdk.internal.vast;

import java.util.ArrayList;
import java.util.List;

import jp.lorlevik.fluctsdk.internal.vast.element.ViewableTracking;
import jp.lorlevik.fluctsdk.internal.network.StringUtils;
import jp.lorlevik.fluctsdk.shared.vast.ErrorContainer;
import jp.lorlevik.fluctsdk.shared.vast.Utils;
import jp.lorlevik.fluctsdk.shared.vast.VastAd;
import jp.lorlevik.fluctsdk.shared.vast.models.VastCreative;

import org.w3c.dom.NodeList;

public class VastAdBuilder {
    /**
     * Starts at VAST_ERROR_NO_ERROR; within this class it is only copied out, never changed.
     */
    public ErrorContainer.Code errorCode = ErrorContainer.Code.VAST_ERROR_NO_ERROR;
    public List<String> noAdErrors = new ArrayList<String>();
    public List<String> errors = new ArrayList<String>();
    /**
     * adSystems, creativeIds and creatives are final, so merge appends to them in place, while the
     * other lists are replaced by the result of Utils.mergeLists.
     */
    public final List<String> adSystems = new ArrayList<String>();
    public final List<String> creativeIds = new ArrayList<String>();
    public List<String> impressions = new ArrayList<String>();
    public ViewableTracking viewableImpression;
    public NodeList extensions;
    public final List<VastCreative> creatives = new ArrayList<VastCreative>();
    public float lastVersion;
    public String adVersion;

    /**
     * Returns this for chaining. When this builder has no viewableImpression, it adopts the
     * source's object itself. ViewableTracking.merge changes the object it is called on, so a
     * later merge into this builder also changes the ViewableTracking the source refers to.
     */
    public VastAdBuilder merge(final VastAdBuilder source) {
        final Utils<String> utils = new Utils<String>();

        noAdErrors = utils.mergeLists(noAdErrors, source.noAdErrors);
        errors = utils.mergeLists(errors, source.errors);
        impressions = utils.mergeLists(impressions, source.impressions);
        adSystems.addAll(source.adSystems);
        creativeIds.addAll(source.creativeIds);

        // add viewable events
        if (viewableImpression == null) {
            this.viewableImpression = source.viewableImpression;
        } else if (source.viewableImpression != null) {
            this.viewableImpression = viewableImpression.merge(source.viewableImpression);
        }

        // add creatives
        if (source.creatives != null) {
            creatives.addAll(source.creatives);
        }

        return this;
    }

    public void addImpression(String impressionString) {
        if (StringUtils.isNotEmpty(impressionString)) {
            impressions.add(impressionString);
        }
    }

    /**
     * The directly assigned lists (noAdErrors, errors, impressions) are the builder's own list
     * objects, so adding to this builder afterwards is visible through the returned VastAd.
     */
    public VastAd toVastAd(VastCreative creative) {
        VastAd vastAd = new VastAd();
        vastAd.lastVersion = this.lastVersion;
        vastAd.errorCode = this.errorCode;
        vastAd.noAdErrors = noAdErrors;
        vastAd.errors = errors;
        vastAd.impressions = impressions;
        vastAd.viewableImpression = viewableImpression;
        vastAd.creative = creative;
        vastAd.extensions = extensions;
        vastAd.setAdSystems(adSystems);
        vastAd.setCreativeIds(creativeIds);

        return vastAd;
    }

    /**
     * Leaves impressions, viewableImpression, creative and extensions unset on the VastAd; only
     * version, error code, error lists, ad systems and creative ids are carried over.
     */
    public VastAd toVastAd() {
        VastAd vastAd = new VastAd();
        vastAd.lastVersion = this.lastVersion;
        vastAd.errorCode = this.errorCode;
        vastAd.noAdErrors = noAdErrors;
        vastAd.errors = errors;

        vastAd.setAdSystems(adSystems);
        vastAd.setCreativeIds(creativeIds);

        return vastAd;
    }

    /**
     * Strings rejected by StringUtils.isNotEmpty are dropped, so empty error URLs never reach the
     * list.
     */
    public void addError(String errorString) {
        if (StringUtils.isNotEmpty(errorString)) {
            errors.add(errorString);
        }
    }
}
