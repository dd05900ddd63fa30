/*
 * Adds the parameters shared by every ad request to a request that a subclass has already started
 * with its own endpoint and format parameters, then wraps the result in an AdServerTask.
 * Child-directed status, read from the targeting's ChildDirectedConfigs, decides whether age,
 * gender and publisher ID are added and sets the child and underage flags. It may also add a
 * content rating cap, and it is handed to the task so that the task leaves out the advertising ID.
 */
package jp.lorlevik.fluctsdk.internal.loader;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

import jp.lorlevik.fluctsdk.ChildDirectedConfigs;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.MaxAdContentRating;
import jp.lorlevik.fluctsdk.internal.DeviceInfo;
import jp.lorlevik.fluctsdk.shared.MediaId;
import jp.lorlevik.fluctsdk.shared.SupportedMime;

abstract public class AdRequestFactory {
    public AdServerTask buildRequest(Context context, HttpRequest request, MediaId mediaId, LorlevikAdRequestTargeting targeting) {
        HttpRequest.HttpRequestBuilder builder = new HttpRequest.HttpRequestBuilder(request)
                .addQueryParam("G", mediaId.getGroupId())
                .addQueryParam("u", mediaId.getUnitId())
                .addQueryParam("os", "Android")
                .addQueryParam("sv", "9.0.1")
                .addQueryParam("osv", Build.VERSION.RELEASE)
                .addQueryParam("dm", Build.MODEL)
                .addQueryParam("bundle", context.getPackageName())
                .addQueryParam("ns", DeviceInfo.getNetworkTypeName(context))
                .addQueryParam("loc", Locale.getDefault().toString())
                .addQueryParam("make", Build.MANUFACTURER)
                .addQueryParam("hwv", Build.PRODUCT)
                .addQueryParam("apv", DeviceInfo.getAppVersionName(context))
                .addQueryParam("mcc", DeviceInfo.getMobileCountryCode(context))
                .addQueryParam("mnc", DeviceInfo.getMobileNetworkCode(context))
                .addQueryParam("adcount", "1")
                .addQueryParam("mimes", SupportedMime.getDlvParam());

        // Defaults used when no targeting is given: not child-directed and no rating cap, so a
        // null targeting yields child=false, underage=false and no rate parameter.
        boolean isChild = false;
        MaxAdContentRating maxAdContentRating = null;
        if (targeting != null) {
            isChild = ChildDirectedConfigs.isChildForCOPPAOrGDPR(targeting.getChildDirectedConfigs());
            // Child-directed requests drop all targeting fields. The warning is logged only when
            // the caller actually set some, so an empty targeting stays silent.
            if (!isChild) {
                addTargeting(builder, targeting);
            } else if (LorlevikAdRequestTargeting.isTargetingInfoDefined(targeting)) {
                LorlevikInternalLog.w("AdServerClientFactory", "Targeting info is ignored reason IBA disabled.");
            }
            builder.addQueryParam("child", isChild ? "true" : "false");
            builder.addQueryParam("underage", targeting.isUnderAgeOfConsent() ? "true" : "false");

            // Read even for child-directed requests; a null result means no rate parameter is
            // sent.
            maxAdContentRating = ChildDirectedConfigs.getRequiredMaxAdContentRating(
                    targeting.getChildDirectedConfigs());
        } else {
            builder.addQueryParam("child", "false");
            builder.addQueryParam("underage", "false");
        }

        if (maxAdContentRating != null) {
            builder.addQueryParam("rate", maxAdContentRating.label);
        }

        // isChild becomes the task's skipAdvertising flag, which keeps ifa and lmt off
        // child-directed requests.
        return new AdServerTask(context, builder.build(), isChild);
    }

    /**
     * Adds only the fields that are set: a null year of birth or publisher ID is left off, and
     * gender is sent only when isGenderSet accepts it.
     */
    public void addTargeting(HttpRequest.HttpRequestBuilder builder, LorlevikAdRequestTargeting targeting) {
        if (targeting.getYOB() != null) {
            builder.addQueryParam("yob", targeting.getYOB());
        }
        if (isGenderSet(targeting.getGender())) {
            builder.addQueryParam("gender", targeting.getGender().getVal());
        }
        if (targeting.getPublisherProvidedId() != null) {
            builder.addQueryParam("ppid", targeting.getPublisherProvidedId());
        }
    }

    /**
     * Only MALE and FEMALE count as set; null or any other constant leaves gender out of the
     * request.
     */
    public static boolean isGenderSet(LorlevikAdRequestTargeting.LorlevikGender gender) {
        return gender == LorlevikAdRequestTargeting.LorlevikGender.MALE
                || gender == LorlevikAdRequestTargeting.LorlevikGender.FEMALE;
    }
}
