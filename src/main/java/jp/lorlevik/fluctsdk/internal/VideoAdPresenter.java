/*
 * Presents a video ad, from loading its assets to playback, clicks and cleanup. loadAd hands
 * assetListener to the asset loader. On success, AssetListener stores the parsed VAST ad, gives
 * the video and icons to the endcard layout, wires the click handlers and reports the built
 * content. VideoPlayerListener then turns player callbacks into log events and tracking URLs,
 * guarded by the ordered playbackState and one-shot flags. The viewability observer, audio focus
 * and a screen on/off receiver decide play, pause and sound. destroy releases the player,
 * receiver, bitmap and cached video file.
 */
package jp.lorlevik.fluctsdk.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.PowerManager;
import android.util.Log;
import android.util.LruCache;
import android.view.View;

import java.util.Collections;
import java.util.List;

import jp.lorlevik.fluctsdk.LorlevikAdError;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.shared.VideoView;
import jp.lorlevik.fluctsdk.shared.io.CacheService;
import jp.lorlevik.fluctsdk.shared.logevent.LorlevikAsyncTask;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.network.AdEventTracker;
import jp.lorlevik.fluctsdk.shared.network.VideoDownloader;
import jp.lorlevik.fluctsdk.shared.vast.ErrorContainer;
import jp.lorlevik.fluctsdk.shared.vast.MacroKeyValue;
import jp.lorlevik.fluctsdk.shared.vast.Utils;
import jp.lorlevik.fluctsdk.shared.vast.VastAd;
import jp.lorlevik.fluctsdk.shared.vast.VastParser;
import jp.lorlevik.fluctsdk.internal.event.NcrEvent;
import jp.lorlevik.fluctsdk.internal.event.NcrEventListener;
import jp.lorlevik.fluctsdk.internal.loader.ImageLoader;

/**
 * The logic to display video ad.
 */
public class VideoAdPresenter extends NativeAd2 {

    /**
     * Declared in playback order, because each callback compares ordinals: NOT_READY is 0, READY
     * 1, STARTED 2 and so on up to SHOW_ENDCARD 7. A callback fires only while the current ordinal
     * is below its own, so every stage is reported at most once and never after a later stage.
     */
    public enum PlaybackState {
        NOT_READY,
        READY,
        STARTED,
        REACHED_FIRST_QUARTILE,
        REACHED_MIDPOINT,
        REACHED_THIRD_QUARTILE,
        REACHED_COMPLETE,
        SHOW_ENDCARD,
    }

    /**
     * Passed to adLoader.load by loadAd; its callbacks fill vastAd and cacheKey.
     */
    public final AssetListener assetListener = new AssetListener();
    /**
     * Shared by every ViewabilityObserver created in createViewabilityTracker, so a re-created
     * observer still drives play and pause here.
     */
    public final ViewabilityHandler inViewListener = new ViewabilityHandler();
    /**
     * Kept as one final instance because requestAudioFocus and every abandonAudioFocus call must
     * pass the same listener for the release to match the request.
     */
    public final AudioManager.OnAudioFocusChangeListener audioFocusListener =
        new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                VideoAdPresenter.this.onAudioFocusChanged(focusChange);
            }
        };

    public final Context context; // for unregistering a receiver
    public final VideoEndcardLayout playerView;
    public final AudioManager audioManager;
    public final BroadcastReceiver screenReceiver;
    public final IntentFilter receiverFilter;
    public final VideoAd videoAd;
    public final LogEventDataProvider logEventProvider;
    public final AdEventTracker eventTracker;
    public final NativeAdAssetLoader adLoader;
    public final VideoCleanerTask videoCleaner;
    public final LruCache<String, Bitmap> bitmapCache;

    /**
     * Stays null until onAssetLoaded; getClickUrl, vendorImpressionTrackers and the click handlers
     * read it without a null check, so they rely on assets having loaded first.
     */
    public VastAd vastAd;
    /**
     * Key of the loaded assets in bitmapCache; destroy removes that entry.
     */
    public String cacheKey;
    /**
     * Null until the video first becomes ready or the user unlocks the screen, and reset to null
     * when the screen turns off; onVideoClicked ignores taps while it is null.
     */
    public ViewabilityObserver viewabilityTracker;
    /**
     * The user's last sound choice, starting at OFF; resetPlayerUi, the in-view handler and
     * onVideoViewDestroyed restore the sound control from it.
     */
    public VideoEndcardLayout.SoundState soundState = VideoEndcardLayout.SoundState.OFF;
    /**
     * Makes the progress-offset trackers a one-shot send.
     */
    public boolean progressOffsetSent = false;
    /**
     * Limits the FAILED_PLAY log to the first playback error.
     */
    public boolean playFailed = false;
    /**
     * Only moves forward, since each stage callback sets it only after passing its ordinal check.
     */
    public PlaybackState playbackState = PlaybackState.NOT_READY;
    /**
     * Set when the video ends and cleared by resetPlayerUi after it rewinds the video.
     */
    public boolean ended = false;

    /**
     * Builds the default collaborators and delegates to the full constructor; the loader and the
     * presenter share the same bitmap cache.
     */
    public VideoAdPresenter(
        Context context,
        final VideoAd videoAd,
        CacheService cacheService,
        LruCache<String, Bitmap> cache,
        NcrEventListener eventLogger,
        LogEventDataProvider logEventProvider) {
        this(context, videoAd,
             new VideoEndcardLayout(context),
             new AdEventTracker(),
             cache,
             eventLogger,
             (AudioManager) context.getSystemService(Context.AUDIO_SERVICE),
             new NativeAdAssetLoader(videoAd, cacheService, cache, new ImageLoader(), new VideoDownloader(), new VastParser()),
             new VideoCleanerTask(cacheService),
             logEventProvider);
    }

    /**
     * Takes every collaborator from the caller. It registers the sound listener and the tracker
     * finish listener, and it builds the screen receiver and its filter without registering them;
     * registration waits for the player view to become visible.
     */
    public VideoAdPresenter(
        Context context,
        VideoAd videoAd,
        VideoEndcardLayout playerView,
        AdEventTracker eventTracker,
        LruCache<String, Bitmap> bitmapCache,
        NcrEventListener eventLogger,
        AudioManager audioManager,
        NativeAdAssetLoader adLoader,
        VideoCleanerTask videoCleaner,
        LogEventDataProvider logEventProvider) {
        this.context = context;
        this.videoAd = videoAd;
        this.playerView = playerView;
        // User taps on the sound control come back through onSoundStateChanged, which also asks
        // for audio focus.
        this.playerView.setSoundStateChangeListener(new VideoEndcardLayout.SoundStateListener() {
            @Override
            public void onSoundStateChanged(VideoEndcardLayout.SoundState state) {
                VideoAdPresenter.this.onSoundStateChanged(state);
            }
        });
        this.eventTracker = eventTracker;
        this.eventTracker.setOnFinishListener(new ImpressionFinishListener());
        this.bitmapCache = bitmapCache;
        this.eventLogger = eventLogger;
        this.audioManager = audioManager;
        this.adLoader = adLoader;
        this.videoCleaner = videoCleaner;
        this.logEventProvider = logEventProvider;

        // The filter takes both screen-off and user-present, so one receiver can pause on
        // screen-off and resume tracking on unlock.
        screenReceiver = createScreenReceiver();
        receiverFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        receiverFilter.addAction(Intent.ACTION_USER_PRESENT);
    }

    @Override
    public void loadAd(NativeAdListener listener) {
        this.listener = listener;
        adLoader.load(assetListener);
    }

    @Override
    public AdEventTracker getAdEventTracker() {
        return eventTracker;
    }

    @Override
    public List<String> getAdditionalTrackers() {
        // With no parsed ad or no extension creative-view URL there is nothing extra to track, so
        // an empty list is returned.
        if (vastAd == null
            || vastAd.getExtensionCreativeViewUrl() == null) {
            return Collections.emptyList();
        }

        List<String> urls = Collections.singletonList(vastAd.getExtensionCreativeViewUrl());
        // Only for the "afio" vendor, the ${inview_ratio} macro is filled with the current visible
        // ratio at one decimal in US format; for example, 0.567 becomes "0.6".
        if (videoAd.getVendor().equals("afio")) {
            return TrackingMacros.replaceInviewRatio(urls, getVisibleRatio());
        }
        return urls;
    }

    @Override
    public List<String> vendorImpressionTrackers() {
        return vastAd.impressions;
    }

    @Override
    public LruCache<String, Bitmap> getImageCache() {
        return bitmapCache;
    }

    @Override
    public AdResponse getAd() {
        return videoAd;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public String getClickUrl() {
        return vastAd.getVideoClickThroughUri();
    }

    @Override
    public void destroy() {
        // Parent cleanup runs first; after it come the receiver, the media player, the loader, the
        // cached bitmap, the viewability observer and then the cached video file.
        super.destroy();

        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // happens when the view never became visible or was already hidden.
        try {
            context.unregisterReceiver(screenReceiver);
        } catch (IllegalArgumentException ignored) {
            // already unregistered. just same with context.registerReceiver is not called.
        }

        if (this.playerView.getVideoView() != null) {
            this.playerView.getVideoView().releaseMediaPlayer();
        }

        adLoader.cancel();

        if (this.cacheKey != null) {
            bitmapCache.remove(this.cacheKey);
        }

        if (this.viewabilityTracker != null) {
            this.viewabilityTracker.clear();
        }

        if (this.vastAd != null && this.vastAd.getMediaFile() != null) {
            // The media file URI is the cache key that VideoCleanerTask removes on a background
            // thread.
            this.videoCleaner.execute(new String[]{this.vastAd.getMediaFile().uri});
        }
    }

    @Override
    public NcrEvent createEvent(NcrEvent.NcrEventType eventType) {
        NcrEvent event = new NcrEvent(eventType).setMediaType(NcrEvent.NcrMediaType.VIDEO);
        if (this.vastAd != null && this.vastAd.getUniversalId() != null) {
            event.setVastId(this.vastAd.getUniversalId());
        }
        return event;
    }

    /**
     * The choice is stored before audio focus is asked for, so soundState can read ON even when
     * focus is refused.
     */
    public void onSoundStateChanged(VideoEndcardLayout.SoundState state) {
        this.soundState = state;

        if (state == VideoEndcardLayout.SoundState.OFF) {
            this.audioManager.abandonAudioFocus(audioFocusListener);
            playerView.getVideoView().setSoundState(VideoView.SoundState.OFF);
        } else {
            // Full sound is set only when focus is granted; if it is refused, the video keeps its
            // previous sound state.
            int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                playerView.getVideoView().setSoundState(VideoView.SoundState.ON_FULL);
            }
        }
    }

    /**
     * Maps a system focus change onto both the on-screen control and the player: gain gives full
     * sound, a duckable loss gives lowered sound with the control still on, and any other change,
     * known or unlisted, mutes both. The soundState field is not changed here.
     */
    public void onAudioFocusChanged(int focusChange) {
        VideoView.SoundState videoSoundState;
        VideoEndcardLayout.SoundState viewSoundState;
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                videoSoundState = VideoView.SoundState.ON_FULL;
                viewSoundState = VideoEndcardLayout.SoundState.ON;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                videoSoundState = VideoView.SoundState.ON_DUCK;
                viewSoundState = VideoEndcardLayout.SoundState.ON;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            default:
                videoSoundState = VideoView.SoundState.OFF;
                viewSoundState = VideoEndcardLayout.SoundState.OFF;
                break;
        }
        playerView.setSoundControlVisibility(viewSoundState);
        playerView.getVideoView().setSoundState(videoSoundState);
    }

    public void onVideoClicked() {
        // Taps are ignored until a viewability observer exists and while the observer reports the
        // view out of view.
        if (viewabilityTracker == null
            || viewabilityTracker.getViewability() == ViewabilityObserver.ViewabilityState.OUTVIEW) {
            return;
        }

        // While the play icon is showing, a tap only starts playback and hides the icon; it is not
        // logged or tracked as a click.
        if (playerView.getVideoPlayImageView() != null && playerView.getVideoPlayImageView().getVisibility() == View.VISIBLE) {
            playerView.play();
            playerView.setPlayIconVisibility(View.INVISIBLE);
            return;
        }
        // A real click is logged, its trackers are sent and the click-through is opened. A failed
        // open is logged with the URL, and the listener still gets onClicked.
        logEvent(createEvent(NcrEvent.NcrEventType.CLICK));
        sendTrackingEvents(vastAd.getVideoClickTrackings(), "video click");

        if (!openUrl(vastAd.getVideoClickThroughUri())) {
            logEvent(createEvent(NcrEvent.NcrEventType.CANNOT_OPEN_URL).setExtraInfo(vastAd.getVideoClickThroughUri()));
        }
        listener.onClicked();
    }

    public void onCompanionClicked() {
        // Endcard taps count only when the ad has a companion; such a tap logs both a general
        // click and an endcard click.
        if (vastAd.getCompanionAd() == null) {
            return;
        }
        logEvent(createEvent(NcrEvent.NcrEventType.CLICK));
        logEvent(createEvent(NcrEvent.NcrEventType.ENDCARD_CLICK));
        sendTrackingEvents(vastAd.getCompanionAd().clickTrackings, "endcard click");

        if (!openUrl(vastAd.getCompanionAd().clickThrough)) {
            logEvent(createEvent(NcrEvent.NcrEventType.CANNOT_OPEN_URL).setExtraInfo(vastAd.getCompanionAd().clickThrough));
        }
        listener.onClicked();
    }

    /**
     * The receiver ignores broadcasts while the player view is not visible, so only an on-screen
     * player reacts to lock and unlock.
     */
    public BroadcastReceiver createScreenReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (playerView.getVisibility() != View.VISIBLE || intent == null) {
                    return;
                }
                String action = intent.getAction();
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // Without a PowerManager the screen is treated as off, so a screen-off broadcast
                // still pauses playback.
                boolean screenState = pm == null ? false : pm.isInteractive();

                // The screen-off broadcast is checked against isInteractive. On pause the UI
                // resets and the observer is cleared and dropped, which stops in-view callbacks
                // from restarting playback while the screen is off.
                if (Intent.ACTION_SCREEN_OFF.equals(action) && !screenState) {
                    playerView.pause();
                    resetPlayerUi();

                    if (viewabilityTracker != null) {
                        viewabilityTracker.clear();
                        viewabilityTracker = null;
                    }
                } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    // On unlock a fresh observer is built, because screen-off dropped the old one,
                    // and the video seeks to its saved position.
                    createViewabilityTracker();
                    playerView.getVideoView().seekToCurrentTime();
                }
            }
        };
    }

    /**
     * Shows the play icon for non-autoplay ads and hides the endcard. If the video had ended it
     * rewinds and clears ended, so the next play starts from the beginning. It then restores the
     * sound control from the user's choice.
     */
    public void resetPlayerUi() {
        if (!videoAd.getAsset().isAutoPlay()) {
            playerView.setPlayIconVisibility(View.VISIBLE);
        }
        if (playerView.getEndcardVisible()) {
            playerView.setEndcardVisibility(View.INVISIBLE);
        }
        if (this.ended) {
            playerView.resetVideoPosition();
            this.ended = false;
        }
        playerView.setSoundControlVisibility(this.soundState);
    }

    /**
     * Builds the observer from the asset's in-view and out-view ratios; the observer reports
     * changes to inViewListener.
     */
    public final void createViewabilityTracker() {
        ViewabilityObserver.ViewabilityConfig config =
            new ViewabilityObserver.ViewabilityConfig(videoAd.getAsset().getInviewRatio(), videoAd.getAsset().getOutviewRatio());
        viewabilityTracker = new ViewabilityObserver(playerView, config, inViewListener);
    }

    /**
     * A new instance is attached to the player for each onAssetLoaded; all its state lives in the
     * presenter fields, so every callback here reads and updates those.
     */
    public class VideoPlayerListener implements VideoEndcardLayout.VideoEventListener {

        @Override
        public void videoViewBecameReady(int duration) {
            // The observer is created only after the video is ready, so taps and viewability play
            // or pause have no effect before then.
            if (viewabilityTracker == null) {
                createViewabilityTracker();
            }
            // onMainImageLoaded is called on every ready callback, while VIDEO_READY is logged
            // only on the first, through the ordinal check.
            listener.onMainImageLoaded();
            if (playbackState.ordinal() < PlaybackState.READY.ordinal()) {
                logEvent(createEvent(NcrEvent.NcrEventType.VIDEO_READY));
                playbackState = PlaybackState.READY;
            }

        }

        @Override
        public void videoViewUpdatedCurrentTime(int position) {
        }

        @Override
        public void videoViewStarted() {
            // Each stage callback logs its event, sends the VAST trackers for that stage with the
            // "afio" macro filled, and then advances playbackState.
            if (playbackState.ordinal() < PlaybackState.STARTED.ordinal()) {
                logEvent(createEvent(NcrEvent.NcrEventType.VIDEO_START));
                List<String> urls = vastAd.getVideoTrackingEventUris("start");
                if (videoAd.getVendor().equals("afio")) {
                    urls = TrackingMacros.replaceInviewRatio(urls, getVisibleRatio());
                }
                sendTrackingEvents(urls, "video start");
                playbackState = PlaybackState.STARTED;
            }
        }

        @Override
        public void videoViewBecameSkippable() {
        }

        /**
         * Hides both sound icons and shows the endcard only when an endcard image was loaded;
         * ended lets resetPlayerUi rewind later.
         */
        @Override
        public void videoViewEnded() {
            ended = true;
            playerView.setSoundOnIconVisibility(View.INVISIBLE);
            playerView.setSoundOffIconVisibility(View.INVISIBLE);
            if (playerView.hasEndcardImage()) {
                playerView.setEndcardVisibility(View.VISIBLE);
            }
        }

        @Override
        public void videoViewReachedThirdQuartile() {
            // Because the check is ordinal, reaching this stage first means a later first-quartile
            // or midpoint callback is skipped; for example, from REACHED_MIDPOINT (4) this runs
            // and sets 5, after which first quartile (3) no longer passes.
            if (playbackState.ordinal() < PlaybackState.REACHED_THIRD_QUARTILE.ordinal()) {
                logEvent(createEvent(NcrEvent.NcrEventType.VIDEO_THIRD_QUARTILE));
                List<String> urls = vastAd.getVideoTrackingEventUris("thirdQuartile");
                if (videoAd.getVendor().equals("afio")) {
                    urls = TrackingMacros.replaceInviewRatio(urls, getVisibleRatio());
                }
                sendTrackingEvents(urls, "video third quartile");
                playbackState = PlaybackState.REACHED_THIRD_QUARTILE;
            }
        }

        @Override
        public void videoViewReachedFirstQuartile() {
            if (playbackState.ordinal() < PlaybackState.REACHED_FIRST_QUARTILE.ordinal()) {
                logEvent(createEvent(NcrEvent.NcrEventType.VIDEO_FIRST_QUARTILE));
                List<String> urls = vastAd.getVideoTrackingEventUris("firstQuartile");
                if (videoAd.getVendor().equals("afio")) {
                    urls = TrackingMacros.replaceInviewRatio(urls, getVisibleRatio());
                }
                sendTrackingEvents(urls, "video first quartile");
                playbackState = PlaybackState.REACHED_FIRST_QUARTILE;
            }
        }

        @Override
        public void videoViewReachedMidpoint() {
            if (playbackState.ordinal() < PlaybackState.REACHED_MIDPOINT.ordinal()) {
                logEvent(createEvent(NcrEvent.NcrEventType.VIDEO_MIDPOINT));
                List<String> urls = vastAd.getVideoTrackingEventUris("midpoint");
                if (videoAd.getVendor().equals("afio")) {
                    urls = TrackingMacros.replaceInviewRatio(urls, getVisibleRatio());
                }
                sendTrackingEvents(urls, "video midpoint");
                playbackState = PlaybackState.REACHED_MIDPOINT;
            }
        }

        @Override
        public void videoViewReachedComplete() {
            if (playbackState.ordinal() < PlaybackState.REACHED_COMPLETE.ordinal()) {
                logEvent(createEvent(NcrEvent.NcrEventType.VIDEO_COMPLETE));
                // Audio focus is given up once playback completes.
                audioManager.abandonAudioFocus(audioFocusListener);
                List<String> urls = vastAd.getVideoTrackingEventUris("complete");
                if (videoAd.getVendor().equals("afio")) {
                    urls = TrackingMacros.replaceInviewRatio(urls, getVisibleRatio());
                }
                sendTrackingEvents(urls, "video complete");
                playbackState = PlaybackState.REACHED_COMPLETE;
            }
        }

        @Override
        public void videoViewReachedProgressOffset(List<String> urls) {
            // The URLs come from the player rather than the VAST ad, and they are sent only the
            // first time an offset is reached.
            if (!progressOffsetSent) {
                if (videoAd.getVendor().equals("afio")) {
                    urls = TrackingMacros.replaceInviewRatio(urls, getVisibleRatio());
                }
                sendTrackingEvents(urls, "video progress offset");
                progressOffsetSent = true;
            }
        }

        @Override
        public void videoViewErrorOccurred(ErrorContainer errorContainer, List<String> impressions) {
            // Only the first error is logged, but the error trackers, the focus release and
            // onLoadFailed run for every error.
            if (!playFailed) {
                logEvent(createEvent(NcrEvent.NcrEventType.FAILED_PLAY)
                             .setErrorCode(LorlevikErrorCode.VIDEO_PLAY_FAILED)
                             .setVastErrorCode(String.valueOf(errorContainer.errorCode)));
                playFailed = true;
            }
            // The ERRORCODE and TIMESTAMP macros are filled in the error tracking URLs.
            MacroKeyValue token = new MacroKeyValue();
            token.put("ERRORCODE", errorContainer.errorCode.getValueString());
            token.put("TIMESTAMP", Utils.getTimestamp());
            getAdEventTracker().sendTrackingEvents(impressions, token);

            audioManager.abandonAudioFocus(audioFocusListener);
            listener.onLoadFailed(LorlevikErrorCode.LOAD_FAILED);
        }

        @Override
        public void videoViewFailedReady(Exception ex) {
            // Logged with the stack trace, and the listener is told loading failed; no trackers
            // are sent here.
            logEvent(createEvent(NcrEvent.NcrEventType.FAILED_VIDEO_READY)
                .setErrorCode(LorlevikErrorCode.LOAD_FAILED)
                .setStackTrace(Log.getStackTraceString(ex)));
            listener.onLoadFailed(LorlevikErrorCode.LOAD_FAILED);
        }

        @Override
        public void onDetachedFromWindow() {
            // Gives up audio focus when the player leaves the window.
            audioManager.abandonAudioFocus(audioFocusListener);
        }

        @Override
        public void onVisibilityChanged(int visibility) {
            if (visibility == View.VISIBLE) {
                // Registered each time the view becomes visible; the matching unregister happens
                // when it is hidden or destroyed.
                context.registerReceiver(screenReceiver, receiverFilter);

                // Autoplay resumes here only if the observer already reports the view in view;
                // otherwise the in-view callback starts it later.
                if (videoAd.getAsset().isAutoPlay()
                    && viewabilityTracker != null
                    && viewabilityTracker.getViewability() == ViewabilityObserver.ViewabilityState.INVIEW) {
                    playerView.play();
                }
            } else {
                // Hiding pauses, resets the UI and unregisters the receiver, catching the
                // exception thrown if it was never registered.
                playerView.pause();
                resetPlayerUi();
                try {
                    context.unregisterReceiver(screenReceiver);
                } catch (IllegalArgumentException ignored) {
                    // already unregistered. just same with context.registerReceiver is not called.
                }
            }
        }

        @Override
        public void onEndcardShown() {
            // Fires the creativeView trackers once, the first time the endcard is shown.
            if (playbackState.ordinal() < PlaybackState.SHOW_ENDCARD.ordinal()) {
                logEvent(createEvent(NcrEvent.NcrEventType.ENDCARD_VISIBLE));
                List<String> urls = vastAd.getVideoTrackingEventUris("creativeView");
                if (videoAd.getVendor().equals("afio")) {
                    urls = TrackingMacros.replaceInviewRatio(urls, getVisibleRatio());
                }
                sendTrackingEvents(urls, "endcard visible");
                playbackState = PlaybackState.SHOW_ENDCARD;
            }
        }

        @Override
        public void onVideoViewDestroyed(int currentPosition) {
            // Keeps the position the player reached so playback can resume from it, and returns
            // the view to its paused look with the play icon and sound control.
            playerView.getVideoView().setCurrentTime(currentPosition);
            playerView.setEndcardVisibility(View.INVISIBLE);
            playerView.setPlayIconVisibility(View.VISIBLE);
            playerView.setSoundControlVisibility(soundState);
        }
    }

    /**
     * Receives the loader's result: success builds the player content, and the two failure paths
     * log the error and report a failed load.
     */
    public class AssetListener implements NativeAdAssetLoader.AssetListener {

        @Override
        public void onAssetLoaded(NativeAdAssetLoader.AssetHolder holder) {
            // The cache key is stored first so destroy can evict the bitmap entry.
            cacheKey = holder.getCacheKey();

            logEvent(createEvent(NcrEvent.NcrEventType.ASSET_READY));
            VideoView.VideoResources resources =
                new VideoView.VideoResources(holder.getCacheKey(), holder.getVideoPath(), holder.getVideoData());
            playerView.setVideo(resources, new VideoPlayerListener());
            playerView.addSoundOnIcon(holder.getSoundOnIcon());
            playerView.addSoundOffIcon(holder.getSoundOffIcon());
            // vastAd is assigned after setVideo, so the player callbacks that read it rely on not
            // firing before this method returns.
            vastAd = holder.getVastAd();
            if (holder.getEndcardImage() != null) {
                playerView.addEndcardImage(holder.getEndcardImage());
            }
            // In case of non-autoplay, a play icon is displayed
            if (!videoAd.getAsset().isAutoPlay()) {
                playerView.setPlayIcon(holder.getPlayIcon());
            }

            // add listeners
            playerView.getVideoView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onVideoClicked();
                }
            });
            if (playerView.getEndcardImageView() != null) {
                playerView.getEndcardImageView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCompanionClicked();
                    }
                });
            }

            // The listener gets the built content only after the click handlers are wired.
            listener.onLoaded2(createContentBuilder().setVideoView(playerView).build());
        }

        @Override
        public void onVastParseFailed(ErrorContainer errorContainer, List<String> impressions) {
            // errorContainer may be null; the VAST error code is then null and the ERRORCODE macro
            // is left unset.
            String extra = errorContainer != null ? String.valueOf(errorContainer.errorCode) : null;
            logEvent(createEvent(NcrEvent.NcrEventType.VAST_PARSE_ERROR)
                         .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                         .setVastErrorCode(extra));

            MacroKeyValue token = new MacroKeyValue();
            if (errorContainer != null) {
                token.put("ERRORCODE", errorContainer.errorCode.getValueString());
            }
            token.put("TIMESTAMP", Utils.getTimestamp());

            getAdEventTracker().sendTrackingEvents(impressions, token);
            listener.onFailedToLoad(new LorlevikAdError(LorlevikErrorCode.WRONG_CONFIGURATION, ErrorMessage.INTERNAL_ERROR.getMessage()));
        }

        @Override
        public void onAssetLoadFailed(NativeAdAssetLoader.ErrorType type, final Exception ex) {
            NcrEvent.NcrEventType eventType;
            // Both a missing video URL and a failed video download map to VIDEO_LOAD_FAILED; any
            // other type leaves the event type null.
            switch (type) {
                case NO_VIDEO_RESOURCE_URL_IN_VAST:
                    eventType = NcrEvent.NcrEventType.VIDEO_LOAD_FAILED;
                    break;
                case VIDEO_PLAYER_ICON_DOWNLOAD_ERROR:
                    eventType = NcrEvent.NcrEventType.VIDEO_PLAYER_ICON_DOWNLOAD_FAILED;
                    break;
                case ENDCARD_IMAGE_DOWNLOAD_ERROR:
                    eventType = NcrEvent.NcrEventType.ENDCARD_IMAGE_LOAD_FAILED;
                    break;
                case VIDEO_DOWNLOAD_ERROR:
                    eventType = NcrEvent.NcrEventType.VIDEO_LOAD_FAILED;
                    break;
                default:
                    eventType = null;
                    break;
            }

            logEvent(createEvent(eventType)
                         .setErrorCode(LorlevikErrorCode.LOAD_FAILED)
                         .setStackTrace(Log.getStackTraceString(ex)));
            listener.onFailedToLoad(new LorlevikAdError(LorlevikErrorCode.LOAD_FAILED, ErrorMessage.DOWNLOAD_FAILED.getMessage()));
        }
    }

    public class ViewabilityHandler implements ViewabilityObserver.ViewabilityListener {
        /**
         * In view, the sound control is restored from soundState and autoplay ads play. In any
         * other state the video pauses and the play icon shows unless the endcard is visible.
         */
        @Override
        public void onViewabilityChanged(ViewabilityObserver.ViewabilityState state) {
            if (state == ViewabilityObserver.ViewabilityState.INVIEW) {
                playerView.setSoundControlVisibility(soundState);
                if (videoAd.getAsset().isAutoPlay()) {
                    playerView.play();
                }
            } else {
                playerView.setPlayIconVisibility(playerView.getEndcardVisible() ? View.INVISIBLE : View.VISIBLE);
                playerView.pause();
            }
        }
    }

    /**
     * Deletes one cached video in the background; only the first argument is used as the cache
     * key, and the other callbacks do nothing.
     */
    public static class VideoCleanerTask extends LorlevikAsyncTask<String, Void, Void> {
        public final CacheService cacheService;

        public VideoCleanerTask(CacheService cacheService) {
            super(LorlevikAsyncTask.Feature.VIDEO_CLEANER);
            this.cacheService = cacheService;
        }

        @Override
        public Void doInBackground(String... params) {
            cacheService.remove(params[0]);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
        }

        @Override
        public void onCancelled() {
        }

        @Override
        public void onPreExecute() {
        }
    }
}
