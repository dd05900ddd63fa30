/*
 * Builds and reuses the view tree that a native ad is shown in, following the resource ids in a
 * LorlevikViewBinder. getOrCreateView inflates the base layout once and finds the item views in
 * it; later calls detach and return that same view. Callers then set text with bindContent and put
 * the image or video into the media view with attachMediaView, and clearViews resets the views
 * before they show another ad. For image ads, getOrCreateView must run before attachMediaView,
 * because that is where the ImageView is created.
 */
package jp.lorlevik.fluctsdk.internal;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import jp.lorlevik.fluctsdk.LorlevikNativeAdAdchoiceView;
import jp.lorlevik.fluctsdk.LorlevikNativeAdContent;
import jp.lorlevik.fluctsdk.LorlevikNativeAdIconView;
import jp.lorlevik.fluctsdk.LorlevikNativeAdMediaView;
import jp.lorlevik.fluctsdk.LorlevikViewBinder;

/**
 * ネイティブ広告のViewを保持・生成するためのクラス
 */
public class NativeAdViewHolder {
    public enum ImageType {
        ICON, ADCHOICE, MAIN_IMAGE
    }

    public final LorlevikViewBinder binder;
    /**
     * An item view stays null when the binder has no id for it; the bind and clear methods check
     * for null before using any of them.
     */
    public TextView titleView;
    public TextView descriptionView;
    public LorlevikNativeAdIconView iconView;
    public Button callToActionView;
    public TextView productNameView;
    public TextView advertiserNameView;
    public LorlevikNativeAdAdchoiceView adchoiceView;
    public LorlevikNativeAdMediaView mediaView;
    /**
     * Replaced by a new ImageView on each getOrCreateView call for an image ad.
     */
    public ImageView imageView;
    /**
     * Inflated once and reused on every later getOrCreateView call.
     */
    public View baseView;

    public NativeAdViewHolder(LorlevikViewBinder binder) {
        this.binder = binder;
    }

    public View getOrCreateView(ViewGroup parent, Context context, LorlevikNativeAdContent.AdType adType, LayoutInflater layoutInflater) {
        // ImageViewは動的に生成する
        if (adType == LorlevikNativeAdContent.AdType.IMAGE) {
            createImageView(context);
        }

        // AdapterView does not support removeView, so container views left by earlier calls are
        // removed only from other kinds of parent.
        if (!(parent instanceof AdapterView)) {
            removeContainerViews(parent);
        }

        if (baseView == null) {
            baseView = createContainerView(parent, binder, layoutInflater);

            createItemViews(baseView);
        } else {
            // A reused base view is detached from whatever parent it had, so the caller can add it
            // again without it ending up with two parents.
            final ViewGroup viewParent = (ViewGroup) baseView.getParent();
            if (viewParent != null) {
                viewParent.removeView(baseView);
            }
        }

        return baseView;
    }

    /**
     * Does nothing when there is no media view. An image ad adds the ImageView made in
     * getOrCreateView; anything else adds the content's video view, centred at its own size.
     */
    public void attachMediaView(LorlevikNativeAdContent nativeAdContent) {
        if (mediaView == null) {
            return;
        }

        if (nativeAdContent.getAdType() == LorlevikNativeAdContent.AdType.IMAGE) {
            mediaView.addView(imageView);
        } else {
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            mediaView.addView(nativeAdContent.getVideoView(), params);
        }
    }

    public Button getCallToActionView() {
        return callToActionView;
    }

    public LorlevikNativeAdIconView getIconView() {
        return iconView;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public TextView getProductNameView() {
        return productNameView;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public LorlevikNativeAdAdchoiceView getAdchoiceView() {
        return adchoiceView;
    }

    /**
     * Looks up only the views whose id the binder supplies; this runs once, when the base view is
     * first inflated.
     */
    public final void createItemViews(View baseView) {
        if (binder.getTitleId() != null) {
            titleView = baseView.findViewById(binder.getTitleId());
        }
        if (binder.getDescriptionId() != null) {
            descriptionView = baseView.findViewById(binder.getDescriptionId());
        }
        if (binder.getIconId() != null) {
            iconView = baseView.findViewById(binder.getIconId());
        }
        if (binder.getCallToActionLabelId() != null) {
            callToActionView = baseView.findViewById(binder.getCallToActionLabelId());
        }
        if (binder.getProductNameId() != null) {
            productNameView = baseView.findViewById(binder.getProductNameId());
        }
        if (binder.getAdvertiserNameId() != null) {
            advertiserNameView = baseView.findViewById(binder.getAdvertiserNameId());
        }
        if (binder.getAdchoiceId() != null) {
            adchoiceView = baseView.findViewById(binder.getAdchoiceId());
        }
        if (binder.getMainMediaLayoutId() != null) {
            mediaView = baseView.findViewById(binder.getMainMediaLayoutId());
        }
    }

    public final void createImageView(final Context context) {
        // FIT_CENTER with adjusted bounds keeps the whole image in view at its own aspect ratio.
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(true);
    }

    /**
     * Empties texts and drawables and drops the click listeners on the title, icon,
     * call-to-action, product name and adchoice views. Removing all media children also detaches
     * the previous image or video view.
     */
    public void clearViews() {
        if (titleView != null) {
            titleView.setText("");
            titleView.setOnClickListener(null);
        }
        if (descriptionView != null) {
            descriptionView.setText("");
        }
        if (iconView != null) {
            iconView.setImageDrawable(null);
            iconView.setOnClickListener(null);
        }
        if (callToActionView != null) {
            callToActionView.setText("");
            callToActionView.setOnClickListener(null);
        }
        if (productNameView != null) {
            productNameView.setText("");
            productNameView.setOnClickListener(null);
        }
        if (advertiserNameView != null) {
            advertiserNameView.setText("");
        }
        if (adchoiceView != null) {
            adchoiceView.setImageDrawable(null);
            adchoiceView.setOnClickListener(null);
        }
        if (mediaView != null) {
            mediaView.removeAllViews();
        }
    }

    /**
     * Sets only the text fields; icon, adchoice and media content are not touched here.
     */
    public void bindContent(LorlevikNativeAdContent content) {
        if (titleView != null) {
            titleView.setText(content.getTitle());
        }

        if (descriptionView != null) {
            descriptionView.setText(content.getDescription());
        }

        if (callToActionView != null) {
            callToActionView.setText(content.getCallToActionLabel());
        }
        if (productNameView != null) {
            productNameView.setText(content.getProductName());
        }

        if (advertiserNameView != null) {
            advertiserNameView.setText(content.getAdvertiserName());
        }
    }

    public final View createContainerView(ViewGroup parent, LorlevikViewBinder binder, LayoutInflater layoutInflater) {
        final int id = binder.getBaseLayoutId();
        // With attachToRoot set to false, the parent supplies layout params but the view is not
        // added to it; the tag marks the view for removeContainerViews.
        final View containerView = layoutInflater.inflate(id, parent, false);
        containerView.setTag("LORLEVIK_NATIVE_AD_CONTAINER_VIEW");
        return containerView;
    }

    public final void removeContainerViews(ViewGroup parent) {
        // Removes the direct children that carry the container tag set by createContainerView.
        for (int i = 0; i < parent.getChildCount(); i++) {
            final View child = parent.getChildAt(i);
            if ("LORLEVIK_NATIVE_AD_CONTAINER_VIEW".equals(child.getTag())) {
                parent.removeView(child);
            }
        }
    }
}
