package jp.lorlevik.fluctsdk.shared.logevent;

import android.os.AsyncTask;

/**
 * The SDK's background tasks: work in doInBackground, result on the main thread. Each names the
 * feature it serves.
 */
@SuppressWarnings("deprecation")
public abstract class LorlevikAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    public enum Feature {
        GOOGLE_AD_ID,
        AD_SERVER_REQUEST,
        XML_PARSE_URL,
        IMAGE_DOWNLOAD,
        VIDEO_CLEANER
    }

    public final Feature feature;

    protected LorlevikAsyncTask(Feature feature) {
        this.feature = feature;
    }
}
