/*
 * Reads the Google advertising id and its limit-ad-tracking flag on a LorlevikAsyncTask tagged
 * GOOGLE_AD_ID, then passes the outcome to a callback. doInBackground wraps a successful read in a
 * Succeed result and any of the four caught exceptions in a Failed result. onPostExecute forwards
 * that result to the callback. InfoProvider holds the Play Services call: the two-argument
 * constructor uses AdvertisingIdClient.getAdvertisingIdInfo, and the three-argument one accepts
 * any other provider.
 */
package jp.lorlevik.fluctsdk.internal.adid;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

import jp.lorlevik.fluctsdk.shared.adid.AdIdClient;
import jp.lorlevik.fluctsdk.shared.logevent.LorlevikAsyncTask;

public class AdIdFetchTask extends LorlevikAsyncTask<Void, Void, AdIdClient.Result> {

    public interface InfoProvider {
        AdvertisingIdClient.Info fetchInfo(Context context)
                throws GooglePlayServicesNotAvailableException,
                IOException,
                GooglePlayServicesRepairableException;
    }

    public final Context context;

    public final AdIdClient.Callback callback;

    public final InfoProvider infoProvider;

    /**
     * The default provider calls Play Services directly with the given context.
     */
    public AdIdFetchTask(Context context, AdIdClient.Callback callback) {
        this(context, callback, new InfoProvider() {
            @Override
            public AdvertisingIdClient.Info fetchInfo(Context context)
                    throws GooglePlayServicesNotAvailableException,
                    IOException,
                    GooglePlayServicesRepairableException {
                return AdvertisingIdClient.getAdvertisingIdInfo(context);
            }
        });
    }

    public AdIdFetchTask(Context context, AdIdClient.Callback callback, InfoProvider infoProvider) {
        super(LorlevikAsyncTask.Feature.GOOGLE_AD_ID);
        this.context = context;
        this.callback = callback;
        this.infoProvider = infoProvider;
    }

    @Override
    public AdIdClient.Result doInBackground(Void... params) {
        try {
            // An exception of any type other than the four listed in the catch is not turned into
            // a Failed result here.
            final AdvertisingIdClient.Info adInfo = infoProvider.fetchInfo(context);
            // Succeed carries both the id string and whether the user has limited ad tracking.
            return new AdIdClient.Succeed(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
        } catch (IOException | IllegalStateException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            return new AdIdClient.Failed(e);
        }
    }

    @Override
    public void onPostExecute(AdIdClient.Result result) {
        // Passes on the single Result object built in doInBackground, whether it is Succeed or
        // Failed.
        callback.onResult(result);
    }

    /**
     * No setup is needed before the background fetch.
     */
    @Override
    public void onPreExecute() {
    }

    @Override
    public void onCancelled() {
    }
}
