/*
 * Finds the fragment that contains a given view. It flattens the activity's fragment tree, maps
 * each fragment's root view to its fragment, then walks up the view's parents until one of them
 * matches. The activity is looked up from the view through ActivityFinder each time it is needed,
 * and findFragment throws IllegalStateException when none is found.
 */
package jp.lorlevik.fluctsdk.internal.fragmentfinder;

import android.app.Activity;
import android.view.View;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.ObjectsCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.lorlevik.fluctsdk.internal.ActivityFinder;
import jp.lorlevik.fluctsdk.shared.fragment.ActivityWrapper;
import jp.lorlevik.fluctsdk.shared.fragment.FragmentWrapper;

public class FragmentFinder {

    public final View view;

    public FragmentFinder(@NonNull View view) {
        this.view = view;
    }

    @Nullable
    public FragmentWrapper<?> findFragment() {
        List<FragmentWrapper<?>> fragments = collectFragments(requireActivityWrapper().getFragments());
        HashMap<View, FragmentWrapper<?>> viewToFragment = new HashMap<>();
        // If nested fragments share one view, the later put wins. That is the nested fragment,
        // because collectFragments lists parents first.
        for (FragmentWrapper<?> fragment : fragments) {
            final View fragmentView = fragment.getView();
            if (fragmentView != null) {
                viewToFragment.put(fragmentView, fragment);
            }
        }
        View findTargetView = view;
        // The activity root itself is never looked up, so reaching it ends the search with null.
        // The wrapper is fetched again on every iteration.
        while (!ObjectsCompat.equals(findTargetView, requireActivityWrapper().getRoot())) {
            final FragmentWrapper<?> found = viewToFragment.get(findTargetView);
            if (found != null) {
                return found;
            }
            ViewParent parent = findTargetView.getParent();
            // A detached view, or one whose parent is not a View, ends the walk without a match.
            if (!(parent instanceof View)) {
                break;
            }
            findTargetView = (View) parent;
        }
        return null;
    }

    @Nullable
    public final ActivityWrapper<? extends Activity, ? extends FragmentWrapper<?>> findActivityWrapper() {
        Activity activity = ActivityFinder.findActivity(view);
        if (activity != null) {
            return ActivityWrapper.from(activity);
        }
        return null;
    }

    @NonNull
    public final ActivityWrapper<? extends Activity, ? extends FragmentWrapper<?>> requireActivityWrapper() {
        ActivityWrapper<? extends Activity, ? extends FragmentWrapper<?>> wrapper = findActivityWrapper();
        if (wrapper == null) {
            throw new IllegalStateException();
        } else {
            return wrapper;
        }
    }

    /**
     * ネストしたFragmentもすべて取得して単一階層に。
     *
     * @param children 対象のFragmentのリスト。
     * @return fragmentのリスト。
     */
    public List<FragmentWrapper<?>> collectFragments(List<? extends FragmentWrapper<?>> children) {
        List<FragmentWrapper<?>> collection = new ArrayList<>();
        // Depth-first preorder: each fragment comes just before all of its nested fragments, so A
        // with children B and C gives A, B, C.
        for (FragmentWrapper<?> fragment : children) {
            collection.add(fragment);
            collection.addAll(collectFragments(fragment.getFragments()));
        }
        return collection;
    }
}
