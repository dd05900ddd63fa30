/*
 * Wraps a fragment behind a small interface for its view and child fragments, so fragment trees
 * can be walked uniformly. Wrappers are made fresh on each lookup, so the identity of the wrapped
 * fragment decides equality.
 */
package jp.lorlevik.fluctsdk.shared.fragment;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment as the SDK sees it: its view and its child fragments. Two wrappers of one fragment are
 * equal.
 */
public abstract class FragmentWrapper<T> {
    public final T fragment;

    protected FragmentWrapper(T fragment) {
        this.fragment = fragment;
    }

    @Nullable
    public abstract View getView();

    public abstract List<? extends FragmentWrapper<?>> getFragments();

    @Override
    public boolean equals(Object o) {
        // Compares wrapped fragments by reference, so two wrappers of the same fragment are equal,
        // even when they are different subclasses.
        return o instanceof FragmentWrapper && ((FragmentWrapper<?>) o).fragment == fragment;
    }

    @Override
    public int hashCode() {
        // The identity hash matches the reference equality above.
        return System.identityHashCode(fragment);
    }

    /** An AndroidX fragment. */
    public static class Support extends FragmentWrapper<Fragment> {
        public Support(Fragment fragment) {
            super(fragment);
        }

        @Nullable
        @Override
        public View getView() {
            return fragment.getView();
        }

        @Override
        public List<Support> getFragments() {
            // Child fragments are only asked for once the fragment is added; otherwise an empty
            // list is returned.
            return wrap(fragment.isAdded() ? fragment.getChildFragmentManager().getFragments() : new ArrayList<Fragment>());
        }

        static List<Support> wrap(List<Fragment> fragments) {
            List<Support> list = new ArrayList<>();
            for (Fragment f : fragments) {
                list.add(new Support(f));
            }
            return list;
        }
    }
}
