package jp.lorlevik.fluctsdk;

import android.content.Context;
import android.widget.FrameLayout;

import jp.lorlevik.fluctsdk.internal.ad.template.HtmlFactory;
import jp.lorlevik.fluctsdk.internal.ad.template.LoadByGroupHtmlFactory;
import jp.lorlevik.fluctsdk.internal.adview.LorlevikAdViewDelegate;
import jp.lorlevik.fluctsdk.shared.LogWriter;

/**
 * A banner ad: a view whose work LorlevikAdViewDelegate does. loadAd starts the load, and the
 * listener hears how it ends; unloadAd releases it.
 */
public class LorlevikAdView extends FrameLayout {

    public interface Listener {
        void onLoaded();

        void onFailedToLoad(LorlevikErrorCode errorCode);

        void onLeftApplication();

        void onUnloaded();
    }

    private final LorlevikAdViewDelegate delegate;

    public LorlevikAdView(Context context, String groupId, String unitId, int width, int height,
                          LorlevikAdRequestTargeting targeting, Listener listener) {
        this(context, groupId, unitId, width, height, targeting, listener, new LoadByGroupHtmlFactory());
    }

    /** With the page that shows the ad, e.g. one that shows a creative fetched beforehand. */
    LorlevikAdView(Context context, String groupId, String unitId, int width, int height,
                   LorlevikAdRequestTargeting targeting, Listener listener, HtmlFactory htmlFactory) {
        super(context);
        delegate = new LorlevikAdViewDelegate(this, groupId, unitId, width, height, targeting, listener,
                new LogWriter(), htmlFactory);
    }

    public void loadAd() {
        delegate.load();
    }

    public void unloadAd() {
        delegate.destroy();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        delegate.attachToFragment();
    }
}
