/*
 * Walks a view's context chain through each ContextWrapper's base context and returns the first
 * Activity found, or null if the chain reaches a context that is no wrapper, such as a plain
 * Context, without one.
 */
package jp.lorlevik.fluctsdk.internal;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * Finds the activity that shows a view, through the view's context.
 */
public class ActivityFinder {

    @Nullable
    public static Activity findActivity(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
