/*
 * A RelativeLayout that stacks a full-size video player, an optional end-card image, a centred
 * play button and a pair of sound toggle icons, and switches which of them are visible. setVideo
 * must run first: it stores the resources and listener, and createVideoView adds the VideoView
 * whose id the sound icons and end card are anchored to. addSoundOnIcon, addSoundOffIcon and
 * addEndcardImage read videoView without a null check, so they need that view to exist. The video
 * and end card are shown one at a time through setEndcardVisibility, and the two sound icons are
 * shown one at a time through setSoundControlVisibility. Window detach, window visibility changes
 * and end-card display are passed on to the VideoEventListener.
 */
package jp.lorlevik.fluctsdk.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.lorlevik.fluctsdk.R;
import jp.lorlevik.fluctsdk.shared.VideoView;

public class VideoEndcardLayout extends RelativeLayout {
    /**
     * Null until createVideoView runs; the play, pause and reset helpers check for null, but the
     * icon and end-card builders do not.
     */
    public VideoView videoView;
    public VideoView.VideoResources videoResources;
    public ImageView endcardImageView;
    public ImageView soundOffImageView;
    public ImageView soundOnImageView;
    public ImageView playIconView;
    /**
     * The same object is also handed to the VideoView in createVideoView, so it receives both
     * player callbacks and this layout's callbacks.
     */
    public VideoEventListener listener;
    public SoundStateListener soundStateListener;

    public VideoEndcardLayout(Context context) {
        super(context);
    }

    public void setSoundOnImageView(ImageView soundOnImageView) {
        this.soundOnImageView = soundOnImageView;
    }

    public void setSoundOffImageView(ImageView soundOffImageView) {
        this.soundOffImageView = soundOffImageView;
    }

    /**
     * Each call builds a new 42dp square icon centred in the layout and adds it; the field keeps
     * only the latest one.
     */
    public void setPlayIcon(Bitmap playIcon) {
        playIconView = new ImageView(getContext());
        playIconView.setVisibility(View.VISIBLE);
        playIconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        playIconView.setImageBitmap(playIcon);
        playIconView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // videoView is used without a null check, so the icon must not be clicked before
                // setVideo has run.
                videoView.play();
                // Any value other than VISIBLE takes the else branch, which shows the video and
                // hides the end card.
                setEndcardVisibility(View.INVISIBLE);
                playIconView.setVisibility(View.INVISIBLE);
            }
        });
        // For example, at density 2.0 this gives 84 px for both width and height.
        int buttonSize = dpToPx(42);
        RelativeLayout.LayoutParams iconParam = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        iconParam.addRule(CENTER_HORIZONTAL);
        iconParam.addRule(CENTER_VERTICAL);
        playIconView.setLayoutParams(iconParam);
        addView(playIconView);
    }

    public void play2() {
        if (videoView != null) {
            videoView.play();
        }
    }

    public void resetVideoPosition() {
        if (videoView != null) {
            videoView.resetPosition();
        }
    }

    public ImageView getEndcardImageView() {
        return endcardImageView;
    }

    /**
     * False before addEndcardImage has added an image, and false while the end card is INVISIBLE
     * or GONE.
     */
    public boolean getEndcardVisible() {
        return (endcardImageView != null && endcardImageView.getVisibility() == View.VISIBLE);
    }

    public ImageView getVideoPlayImageView() {
        return playIconView;
    }

    public VideoView getVideoView() {
        return videoView;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (listener != null) {
            listener.onDetachedFromWindow();
        }
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        // The listener is told before the superclass handles the change.
        if (listener != null) {
            listener.onVisibilityChanged(visibility);
        }
        super.onWindowVisibilityChanged(visibility);
    }

    /**
     * VISIBLE hides the video and shows the end card. Any other value, GONE included, shows the
     * video and sets the end card to INVISIBLE. Nothing happens unless both views exist.
     * onEndcardShown fires on every VISIBLE call, even when the end card is already showing.
     */
    public void setEndcardVisibility(int visibility) {
        if (videoView != null && endcardImageView != null) {
            if (visibility == View.VISIBLE) {
                videoView.setVisibility(View.INVISIBLE);
                endcardImageView.setVisibility(View.VISIBLE);
                if (listener != null) {
                    listener.onEndcardShown();
                }
            } else {
                videoView.setVisibility(View.VISIBLE);
                endcardImageView.setVisibility(View.INVISIBLE);

            }
        }
    }

    public void setPlayIconVisibility(int visibility) {
        if (playIconView != null) {
            playIconView.setVisibility(visibility);
        }
    }

    public void setSoundControlVisibility(SoundState soundState) {
        // Both icons must have been added; otherwise neither one changes. ON shows the sound-on
        // icon and hides the sound-off icon, and OFF does the reverse.
        if (soundOffImageView != null && soundOnImageView != null) {
            soundOffImageView.setVisibility(soundState == SoundState.ON ? INVISIBLE : VISIBLE);
            soundOnImageView.setVisibility(soundState == SoundState.ON ? VISIBLE : INVISIBLE);
        }
    }

    /**
     * Stores both values before createVideoView, which reads them from the fields.
     */
    public void setVideo(
            VideoView.VideoResources videoResources,
            VideoEventListener videoEventListener) {
        this.videoResources = videoResources;
        this.listener = videoEventListener;
        createVideoView();
    }

    /**
     * The resource, listener and id are set, and the view is added, before init runs as the last
     * step. The id lets the relative rules in createSoundIconParams and addEndcardImage find this
     * view. Each call adds another VideoView and repoints the field.
     */
    public final void createVideoView() {
        videoView = new VideoView(getContext());
        videoView.setResource(videoResources);
        videoView.setListener(this.listener);
        videoView.setId(R.id.fluctsdk_video_view);

        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        params.addRule(CENTER_IN_PARENT);
        addView(videoView, params);

        videoView.init();
    }

    public void addSoundOnIcon(Bitmap soundOnBitmap) {
        soundOnImageView = new ImageView(getContext());
        // The icon starts hidden, while the sound-off icon starts visible, so the pair first shows
        // the muted state.
        soundOnImageView.setVisibility(INVISIBLE);
        soundOnImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        soundOnImageView.setImageBitmap(soundOnBitmap);
        // 12dp of padding on each side of the 50dp icon leaves a 26dp area for the bitmap.
        int soundTogglePadding = getSoundIconPaddingDips();
        soundOnImageView.setPadding(
                soundTogglePadding,
                soundTogglePadding,
                soundTogglePadding,
                soundTogglePadding);
        // onTouch runs for every event of a gesture (down, move, up), so the icon swap and the
        // mute run on each one. Only ACTION_UP reaches soundStateListener, so the listener hears
        // once per tap. Returning true consumes the gesture, so the later events keep arriving
        // here.
        soundOnImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setSoundControlVisibility(SoundState.OFF);
                videoView.setSoundState(VideoView.SoundState.OFF);

                if (soundStateListener != null && event.getAction() == MotionEvent.ACTION_UP) {
                    soundStateListener.onSoundStateChanged(SoundState.OFF);
                }
                return true;
            }
        });
        soundOnImageView.setLayoutParams(createSoundIconParams());
        addView(soundOnImageView);
    }

    /**
     * A 50dp square aligned to the bottom-right corner of videoView. videoView must already exist,
     * because its id is read here.
     */
    public final RelativeLayout.LayoutParams createSoundIconParams() {
        int soundIconSize = dpToPx(50);
        RelativeLayout.LayoutParams soundIconParams = new RelativeLayout.LayoutParams(
                soundIconSize,
                soundIconSize);
        soundIconParams.addRule(ALIGN_BOTTOM, videoView.getId());
        soundIconParams.addRule(ALIGN_RIGHT, videoView.getId());
        return soundIconParams;
    }

    public void addEndcardImage(Bitmap endcardImage) {
        // With a null bitmap endcardImageView stays null, so hasEndcardImage returns false and
        // setEndcardVisibility does nothing.
        if (endcardImage == null) {
            return;
        }
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        // The four align rules give the image the same bounds as the video, so it covers the
        // player exactly.
        params.addRule(ALIGN_BOTTOM, videoView.getId());
        params.addRule(ALIGN_RIGHT, videoView.getId());
        params.addRule(ALIGN_TOP, videoView.getId());
        params.addRule(ALIGN_LEFT, videoView.getId());
        endcardImageView = new ImageView(getContext());
        endcardImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        endcardImageView.setAdjustViewBounds(true);

        endcardImageView.setImageBitmap(endcardImage);
        addView(endcardImageView, params);
        // The image starts hidden, so the video is shown first.
        endcardImageView.setVisibility(INVISIBLE);
    }

    public void addSoundOffIcon(Bitmap soundOffBitmap) {
        soundOffImageView = new ImageView(getContext());
        soundOffImageView.setVisibility(VISIBLE);
        soundOffImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        soundOffImageView.setImageBitmap(soundOffBitmap);
        int soundTogglePadding = getSoundIconPaddingDips();
        soundOffImageView.setPadding(
                soundTogglePadding,
                soundTogglePadding,
                soundTogglePadding,
                soundTogglePadding);
        soundOffImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setSoundControlVisibility(SoundState.ON);
                // The player is set to ON_FULL, while the layout-level state reported to the
                // listener is ON.
                videoView.setSoundState(VideoView.SoundState.ON_FULL);

                if (soundStateListener != null && event.getAction() == MotionEvent.ACTION_UP) {
                    soundStateListener.onSoundStateChanged(SoundState.ON);
                }
                return true;
            }
        });
        soundOffImageView.setLayoutParams(createSoundIconParams());
        addView(soundOffImageView);
    }

    /**
     * You can know hasEndcardImage or not.
     *
     * @return hasEndcardImage
     */
    public boolean hasEndcardImage() {
        return (null != endcardImageView);
    }

    /**
     * applyDimension multiplies by the display density, and the cast drops the fraction; for
     * example, 50dp at density 1.5 gives 75 px.
     */
    private int dpToPx(int dp) {
        float px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics());
        return (int) px;
    }

    private int getSoundIconPaddingDips() {
        float sizeDpAsPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                12,
                getResources().getDisplayMetrics());
        return (int) sizeDpAsPx;
    }

    public void pause() {
        if (videoView != null) {
            videoView.pause();
        }
    }

    /**
     * There is no null check, so addSoundOffIcon or setSoundOffImageView must have set the view
     * first.
     */
    public void setSoundOffIconVisibility(int visibility) {
        soundOffImageView.setVisibility(visibility);
    }

    /**
     * There is no null check, so addSoundOnIcon or setSoundOnImageView must have set the view
     * first.
     */
    public void setSoundOnIconVisibility(int visibility) {
        soundOnImageView.setVisibility(visibility);
    }

    public void setSoundStateChangeListener(SoundStateListener soundStateListener) {
        this.soundStateListener = soundStateListener;
    }

    /**
     * A two-state value used by this layout and its listener, kept apart from
     * VideoView.SoundState, which the touch handlers map to OFF and ON_FULL.
     */
    public enum SoundState {
        ON,
        OFF
    }

    public interface SoundStateListener {
        void onSoundStateChanged(SoundState soundState);
    }

    /**
     * Extends the player listener, so one object handles both playback events and this layout's
     * detach, visibility and end-card events.
     */
    public interface VideoEventListener extends VideoView.Listener {
        void onDetachedFromWindow();

        void onVisibilityChanged(int visibility);

        void onEndcardShown();
    }
}
