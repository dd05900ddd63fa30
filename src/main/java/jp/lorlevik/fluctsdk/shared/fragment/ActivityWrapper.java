package jp.lorlevik.fluctsdk.shared.fragment;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import java.util.Collections;
import java.util.List;

/**
 * An activity as the SDK sees it: its root view and its fragments. Only AndroidX fragments are
 * looked at; another activity has none.
 */
public class ActivityWrapper<A extends Activity, F extends FragmentWrapper<?>> {
    public final A activity;
    private final List<F> fragments;

    ActivityWrapper(A activity, List<F> fragments) {
        this.activity = activity;
        this.fragments = fragments;
    }

    public static ActivityWrapper<? extends Activity, ? extends FragmentWrapper<?>> from(Activity activity) {
        if (activity instanceof FragmentActivity) {
            FragmentActivity fa = (FragmentActivity) activity;
            return new ActivityWrapper<>(fa, FragmentWrapper.Support.wrap(fa.getSupportFragmentManager().getFragments()));
        }
        return new ActivityWrapper<>(activity, Collections.<FragmentWrapper<?>>emptyList());
    }

    public List<F> getFragments() {
        return fragments;
    }

    public View getRoot() {
        return activity.getWindow().getDecorView();
    }
}
