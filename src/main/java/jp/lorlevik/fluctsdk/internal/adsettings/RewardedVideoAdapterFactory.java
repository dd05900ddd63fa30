/*
 * Builds RewardedVideoAdapter instances for the manager, forwarding every argument and every
 * reflection exception unchanged. Because the manager receives the factory as a constructor
 * argument, a different factory can be supplied to it.
 */
package jp.lorlevik.fluctsdk.internal.adsettings;

import android.app.Activity;

import java.lang.reflect.InvocationTargetException;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.internal.fullscreen.params.Creative;

public class RewardedVideoAdapterFactory {
    public RewardedVideoAdapter createAdapter(Creative creative, Activity activity, Boolean
            globalTestMode,
                                              Boolean globalDebugMode,
                                              RewardedVideoAdapter.AdapterCallback listener,
                                              LorlevikAdRequestTargeting targeting) throws
            ClassNotFoundException, NoSuchMethodException, InstantiationException,
            IllegalAccessException, InvocationTargetException {
        // Uses the short constructor, so each adapter gets its own Handler on the calling thread
        // and starts in NOT_LOADED.
        return new RewardedVideoAdapter(
                creative, activity, globalTestMode, globalDebugMode, listener, targeting);
    }
}
