/*
 * Runs one native ad request from start to rendered view and reports each stage to a Listener.
 * loadAd checks its preconditions and then starts an AdServerTask. ResponseHandler turns the reply
 * into a NativeAd2, or into a no-fill or error result. RouterCallbacks carries the ad's results
 * back: a successful load stores the content, and renderView then builds and binds the views from
 * it. Every stage and failure is logged through onNcrEvent, which adds the router's shared state
 * (media id, advertising info, response, targeting) to each event. destroy, and any reload, tears
 * down the previous ad and task.
 */
package jp.lorlevik.fluctsdk.internal;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.Locale;

import jp.lorlevik.fluctsdk.ChildDirectedConfigs;
import jp.lorlevik.fluctsdk.LorlevikAdError;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.LorlevikNativeAdContent;
import jp.lorlevik.fluctsdk.LorlevikViewBinder;
import jp.lorlevik.fluctsdk.internal.event.NcrEvent;
import jp.lorlevik.fluctsdk.internal.event.NcrEvent.NcrEventType;
import jp.lorlevik.fluctsdk.internal.event.NcrEventListener;
import jp.lorlevik.fluctsdk.internal.loader.AdServerTask;
import jp.lorlevik.fluctsdk.internal.loader.HttpResponse;
import jp.lorlevik.fluctsdk.internal.loader.NativeAdRequestFactory;
import jp.lorlevik.fluctsdk.shared.AdvertisingInfo;
import jp.lorlevik.fluctsdk.shared.MediaId;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;
import jp.lorlevik.fluctsdk.shared.network.AdEventTracker;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeAdRouter implements NcrEventListener {

    private static final String TAG = "NativeAdRouter";
    /**
     * Held weakly so the router does not keep the Context alive; loadAd and renderView fail with
     * ILLEGAL_STATE once it has been collected.
     */
    public final WeakReference<Context> contextRef;
    public final MediaId mediaId;
    public final LorlevikViewBinder binder;
    public final Listener listener;
    public final NativeAdRequestFactory requestFactory;
    public AdServerTask adServerTask;
    public final NativeAdFactory adFactory;
    public final AdEventTracker eventTracker;
    public final LogEventDataProvider dataProvider;
    public final LogEventRecorder eventRecorder;
    public final AdvertisingInfoProvider infoProvider;
    public final NativeAdViewHolder viewHolder;
    /**
     * A single instance serves as the listener for each ad this router loads.
     */
    public final RouterCallbacks callbacks = new RouterCallbacks();

    /**
     * The fields from here down are filled during a load: nativeAd and noFillResponse when the
     * response arrives, content when the ad reports loaded, and targeting when the request starts.
     */
    public NativeAd2 nativeAd;
    public LorlevikNativeAdContent content;
    public AdResponse adResponse;
    public NoFillResponse noFillResponse;
    public LorlevikAdRequestTargeting targeting;
    public AdvertisingInfo advertisingInfo;

    public NativeAdRouter(Context context, MediaId mediaId, LorlevikViewBinder binder, Listener listener) {
        this(
                context,
                mediaId,
                binder,
                listener,
                new NativeAdRequestFactory(),
                new NativeAdFactory(context),
                new AdEventTracker(),
                LogEventDataProvider.getInstance(context),
                LogEventRecorder.getInstance(context.getApplicationContext()),
                new AdvertisingInfoProvider(),
                new NativeAdViewHolder(binder)
        );
    }

    public NativeAdRouter(
            Context context,
            MediaId mediaId,
            LorlevikViewBinder binder,
            Listener listener,
            NativeAdRequestFactory requestFactory,
            NativeAdFactory adFactory,
            AdEventTracker eventTracker,
            LogEventDataProvider dataProvider,
            LogEventRecorder eventRecorder,
            AdvertisingInfoProvider infoProvider,
            NativeAdViewHolder viewHolder
    ) {
        this.contextRef = new WeakReference<>(context);
        this.mediaId = mediaId;
        this.binder = binder;
        this.listener = listener;
        this.requestFactory = requestFactory;
        this.adFactory = adFactory;
        this.eventTracker = eventTracker;
        this.dataProvider = dataProvider;
        this.eventRecorder = eventRecorder;
        this.infoProvider = infoProvider;
        this.viewHolder = viewHolder;
    }

    /**
     * The DESTROY event is logged first, while adResponse and the other fields are still set, so
     * the event carries them. Only after that are the task, the ad and the references cleared.
     */
    public void destroy() {
        this.onNcrEvent(new NcrEvent(NcrEventType.DESTROY));
        this.cancelAdServerTask();
        this.destroyNativeAd();
        this.clearReferences();
    }

    public final void destroyNativeAd() {
        if (this.nativeAd != null) {
            this.nativeAd.destroy();
        }
    }

    /**
     * noFillResponse, targeting and advertisingInfo are left set, so events logged later still
     * include them.
     */
    public final void clearReferences() {
        this.nativeAd = null;
        this.content = null;
        this.adResponse = null;
        this.adServerTask = null;
    }

    /**
     * Sends one tracking request for each URL in the stored no-fill response, then logs a single
     * NOFILL event. It does nothing if no response body was ever received.
     */
    public final void sendNoFillImpressions() {
        // noFillResponse is null when no no-fill response has been received
        if (this.noFillResponse == null) {
            return;
        }

        for (String url : this.noFillResponse.getTrackingUrls()) {
            this.eventTracker.sendTrackingEvent(url);
            LorlevikInternalLog.d(TAG, "send no ad impression. URL is " + url);
        }

        this.onNcrEvent(new NcrEvent(NcrEventType.NOFILL)
                .setErrorCode(LorlevikErrorCode.NO_ADS)
        );
    }

    /**
     * The checks run in a fixed order, and each one ends the load with a listener failure:
     * child-directed targeting, missing context, binder validation, then Play Services status.
     * Only if all pass is any previous ad destroyed and a new request started.
     */
    public void loadAd(LorlevikAdRequestTargeting targeting) {

        Context context = this.contextRef.get();

        // Child-directed and GDPR "True" case check
        if (targeting != null
                && ChildDirectedConfigs.isChildForCOPPAOrGDPR(targeting.getChildDirectedConfigs())) {
            listener.onFailedToLoad(new LorlevikAdError(
                    LorlevikErrorCode.NOT_CERTIFIED_ADNETWORK_BY_GOOGLE_PLAY,
                    ErrorMessage.NOT_CERTIFIED_ADNETWORK_BY_GOOGLE_PLAY.getMessage())
            );
            // ネットワークを利用しないのでログは送信しない
            return;
        }

        if (context == null) {
            listener.onFailedToLoad(new LorlevikAdError(
                    LorlevikErrorCode.ILLEGAL_STATE,
                    ErrorMessage.CONTEXT_UNAVAILABLE.getMessage()
            ));
            return;
        }

        // Of these early checks, only a binder failure is logged as an event.
        BinderValidity binderValidity = validateBinder(this.binder);

        if (binderValidity != BinderValidity.VALID) {
            ErrorMessage errorMessage;
            switch (binderValidity) {
                case INVALID_TITLE:
                    errorMessage = ErrorMessage.NATIVE_AD_NOT_SET_TITLE;
                    break;
                case INVALID_MAINMEDIA:
                    errorMessage = ErrorMessage.NATIVE_AD_NOT_SET_MAINMEDIA;
                    break;
                default:
                    errorMessage = ErrorMessage.INTERNAL_ERROR;
                    break;
            }
            LorlevikErrorCode code = LorlevikErrorCode.BAD_REQUEST;
            this.listener.onFailedToLoad(new LorlevikAdError(
                    code,
                    errorMessage.getMessage()
            ));
            // log the binder setting error
            this.onNcrEvent(new NcrEvent(NcrEvent.NcrEventType.FAILED_READY)
                    .setErrorCode(code));
            return;
        }

        // Any nonzero status fails the load, with the code included in the message; for example a
        // status of 2 appears in the message text.
        int errorCode = this.infoProvider.getPlayServicesStatus(context);
        if (errorCode != 0) {
            this.listener.onFailedToLoad(new LorlevikAdError(
                    LorlevikErrorCode.ADVERTISING_ID_UNAVAILABLE,
                    String.format(
                            Locale.ROOT,
                            ErrorMessage.PLAY_SERVICES_UNAVAILABLE_FORMAT.getMessage(),
                            errorCode)
            ));
            return;
        }

        // destroy also logs a DESTROY event and sets adServerTask to null. So the next line only
        // cancels a task when no previous ad existed.
        if (this.nativeAd != null) {
            destroy();
        }
        this.cancelAdServerTask();

        // register to internal field for event logging
        this.targeting = targeting;

        try {
            // create async task
            this.adServerTask = this.requestFactory.createRequest(context, mediaId, binder, targeting);
            // set callback for responseHandler
            this.adServerTask.setCallback(new ResponseHandler());
            // start async task
            this.adServerTask.execute();
        } catch (Exception e) {
            onNcrEvent(new NcrEvent(NcrEventType.CRASH)
                    .setStackTrace(Log.getStackTraceString(e))
            );
            // uncaught exceptions are as if disappearing, so output log
            LorlevikInternalLog.d(TAG, e.toString());
            // rethrow to the caller
            throw e;
        }
    }

    /**
     * Title is checked before main media, so a binder missing both reports INVALID_TITLE.
     */
    public final BinderValidity validateBinder(LorlevikViewBinder binder) {
        if (!binder.hasElement(LorlevikViewBinder.Element.TITLE)) {
            return BinderValidity.INVALID_TITLE;
        }

        if (!binder.hasElement(LorlevikViewBinder.Element.MAIN_MEDIA)) {
            return BinderValidity.INVALID_MAINMEDIA;
        }

        return BinderValidity.VALID;
    }

    /**
     * Works only after the ad has reported loaded, since both content and nativeAd must be set;
     * before that it fails with NOT_READY and returns null.
     */
    public View renderView(ViewGroup container) {
        if (this.content == null || this.nativeAd == null) {
            listener.onFailedToRender(new LorlevikAdError(
                    LorlevikErrorCode.NOT_READY, ErrorMessage.NOT_READY.getMessage()
            ));
            return null;
        }

        Context ctx = contextRef.get();
        if (ctx == null) {
            listener.onFailedToRender(new LorlevikAdError(
                    LorlevikErrorCode.ILLEGAL_STATE,
                    ErrorMessage.CONTEXT_UNAVAILABLE.getMessage()
            ));
            return null;
        }

        // clearViewsで毎回ビューを初期化している
        View rootView = this.viewHolder.getOrCreateView(
                container,
                ctx,
                this.content.getAdType(),
                LayoutInflater.from(ctx)
        );

        // The ad receives the root view first; then the views are cleared and filled with this
        // content, so nothing from an earlier bind remains.
        this.nativeAd.setView(rootView);
        this.viewHolder.clearViews();
        this.viewHolder.bindContent(this.content);

        this.viewHolder.attachMediaView(content);

        // Clickable Elements
        this.nativeAd.attachClickListener(this.viewHolder.getTitleView());
        // The icon is loaded only when both the view and the URL exist; the same rule applies to
        // the ad-choice image below.
        if (this.viewHolder.getIconView() != null && this.content.getIconURL() != null) {
            this.nativeAd.loadImage(this.content.getIconURL(), this.viewHolder.getIconView(),
                    NativeAdViewHolder.ImageType.ICON);
        }
        if (this.viewHolder.getCallToActionView() != null) {
            this.nativeAd.attachClickListener(this.viewHolder.getCallToActionView());
        }
        if (this.viewHolder.getProductNameView() != null) {
            this.nativeAd.attachClickListener(this.viewHolder.getProductNameView());
        }
        // AdChoiceImage
        if (this.viewHolder.getAdchoiceView() != null
                && this.content.getAdchoiceURL() != null) {
            this.nativeAd.loadImage(this.content.getAdchoiceURL(),
                    this.viewHolder.getAdchoiceView(), NativeAdViewHolder.ImageType.ADCHOICE);
        }

        // Only image ads load a main image here; other types get their media through
        // attachMediaView.
        if (this.content.getAdType() == LorlevikNativeAdContent.AdType.IMAGE) {
            this.nativeAd.loadImage(this.content.getMainImageURL(),
                    this.viewHolder.getImageView(), NativeAdViewHolder.ImageType.MAIN_IMAGE);
        }

        return rootView;
    }

    @Override
    public void onNcrEvent(NcrEvent ncrEvent) {
        // MediaIdとAdvertisingInfoはすべてのイベント共通で保持するパラメータ
        ncrEvent.setMediaId(this.mediaId)
                .setDataProvider(this.dataProvider)
                .setAdInfo(this.advertisingInfo)
                .addElementFlags(this.binder); // ViewBinderから各要素の有無確認
        // adResponseが存在している場合のみ使用する.
        if (this.adResponse != null) {
            ncrEvent.addRequestInfo(this.adResponse);
        } else if (this.noFillResponse != null) {
            // adResponseは無いが、nofillレスポンスが存在していればインプレッションURLを使用する
            ncrEvent.addTrackingInfo(this.noFillResponse);
        }
        // ユーザのターゲティング情報
        if (this.targeting != null) {
            ncrEvent.setUserTargetingInfo(this.targeting);
        }

        this.eventRecorder.addEvent(ncrEvent.build());
    }

    public final void cancelAdServerTask() {
        if (this.adServerTask != null) {
            // Passing true also interrupts the task if it is already running.
            this.adServerTask.cancel(true);
        }
    }

    public interface Listener {
        void onLoaded(LorlevikNativeAdContent content);

        void onFailedToLoad(LorlevikAdError error);

        void onFailedToRender(LorlevikAdError error);

        void onClicked();

        void onLoggingImpression();
    }

    /**
     * bind結果を表すenum.
     */
    public enum BinderValidity {
        VALID,
        INVALID_TITLE,
        INVALID_MAINMEDIA,
    }

    /**
     * Handles the server reply for the current request and reports the result to the router's
     * listener.
     */
    public class ResponseHandler implements
            AdServerTask.AdServerCallback {

        @Override
        public void onSuccess(HttpResponse response, AdServerTask.AdvertisingHolder advertisingHolder) {
            try {
                // Stored before anything else, so every event logged from here on carries the
                // advertising info.
                advertisingInfo = advertisingHolder.getAdvertisingInfo();
                // 受け取ったnofillレスポンスを保管
                noFillResponse = new NoFillResponse(response.getBody());
                // no-fillを判定と設定ファイルの分解を行う
                nativeAd = adFactory.createAd(response.getBody(), NativeAdRouter.this, dataProvider);

                // A null ad means the server had nothing to serve. The no-fill impressions are
                // sent before the failure is reported.
                if (nativeAd == null) {
                    sendNoFillImpressions();
                    listener.onFailedToLoad(new LorlevikAdError(
                            LorlevikErrorCode.NO_ADS,
                            ErrorMessage.NO_ADS.getMessage()
                    ));
                    return;
                }
            } catch (JSONException e) {
                // 内部的に例外があった場合にはそれは内部例外として報告
                sendNoFillImpressions();
                onNcrEvent(new NcrEvent(NcrEventType.FAILED_MAKE_AD_CONFIG)
                        .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                        .setStackTrace(Log.getStackTraceString(e))
                );
                listener.onFailedToLoad(new LorlevikAdError(
                        LorlevikErrorCode.WRONG_CONFIGURATION,
                        ErrorMessage.INTERNAL_ERROR.getMessage()
                ));
                return;
            }

            // adResponse is set before the REQUEST event is logged, so that event includes the
            // request info.
            adResponse = nativeAd.getAd();
            onNcrEvent(new NcrEvent(NcrEventType.REQUEST_LORLEVIK));
            // From here the results arrive through RouterCallbacks.
            nativeAd.loadAd(callbacks);
        }

        @Override
        public void onError(HttpResponse response, Exception exception,
                AdServerTask.AdvertisingHolder advertisingHolder) {
            // response/exceptionどちらがnullでもここで代入しておく
            advertisingInfo = advertisingHolder.getAdvertisingInfo();

            LorlevikErrorCode errorCode = ErrorMapper.toErrorCode(response, exception);
            String message = ErrorMapper.toErrorMessage(errorCode);

            // loggings
            onNcrEvent(new NcrEvent(NcrEventType.FAILED_REQUEST)
                    .setErrorCode(errorCode)
                    .setStackTrace(Log.getStackTraceString(exception))
            );

            // when meta error
            if (response != null && message == null) {
                try {
                    message = new JSONObject(response.getBody()).getString("messages");
                } catch (JSONException ex) {
                    message = ErrorMessage.INTERNAL_ERROR.getMessage();
                }
            }

            listener.onFailedToLoad(new LorlevikAdError(errorCode, message));
        }
    }

    public class RouterCallbacks implements NativeAd2.NativeAdListener {

        @Override
        public void onLoaded2(LorlevikNativeAdContent lorlevikNativeAdContent) {
            // Stored here because renderView refuses to render until this content is set.
            NativeAdRouter.this.content = lorlevikNativeAdContent;
            listener.onLoaded(lorlevikNativeAdContent);
        }

        @Override
        public void onClicked() {
            listener.onClicked();
        }

        @Override
        public void onFailedToLoad(LorlevikAdError error) {
            // A load failure sends the no-fill impressions before it reports, just like the
            // no-fill path in ResponseHandler.
            sendNoFillImpressions();
            listener.onFailedToLoad(error);
        }

        @Override
        public void onLoggingImpression() {
            listener.onLoggingImpression();
        }

        @Override
        public void onLoadFailed(LorlevikErrorCode errorCode) {
            // Tracking is stopped before reporting. The failure is reported as a render failure,
            // not a load failure.
            if (NativeAdRouter.this.nativeAd != null) {
                NativeAdRouter.this.nativeAd.stopTracking();
            }
            sendNoFillImpressions();
            listener.onFailedToRender(new LorlevikAdError(
                    errorCode,
                    ErrorMessage.DOWNLOAD_FAILED.getMessage()
            ));
        }

        @Override
        public void onMainImageLoaded() {
            if (NativeAdRouter.this.nativeAd != null) {
                // Tracking starts only once the main image has loaded.
                NativeAdRouter.this.nativeAd.startTracking();
            }
        }
    }
}
