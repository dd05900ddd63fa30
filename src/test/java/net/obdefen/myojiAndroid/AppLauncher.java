package net.obdefen.myojiAndroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/**
 * Runs the app as its host does, with the stand-in for its server: the manifest's launcher activity, then each
 * activity that the one in front starts.
 */
final class AppLauncher {
    private AppLauncher() {
    }

    /** Launches the launcher activity and follows the activities it hands on to, until one of the given class is in front. */
    static <T extends Activity> T startUntil(Class<T> wanted) throws Exception {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        installContentProviders(app);
        Activity front = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        for (int second = 0; second < 30 && !wanted.isInstance(front); second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                front = launch(next);
            }
        }
        return wanted.cast(front);
    }

    /** Creates the content providers that the manifest declares, as the device does when the app starts. */
    private static void installContentProviders(Application app) throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
    }

    /**
     * Lets the app work, its background threads and then its main looper, until the condition holds
     * (at most 20 seconds); tells whether it holds.
     */
    static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    /** Starts the activity that an intent names and brings it to the front. */
    static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
