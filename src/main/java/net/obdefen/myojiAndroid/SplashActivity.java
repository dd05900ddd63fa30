/*
 * Shows the splash layout for one second, then starts TopActivity and finishes, so Back does not
 * return here. Meanwhile it starts Mobile Ads initialization with an empty completion callback and
 * registers test device ids for every later ad request.
 */
package net.obdefen.myojiAndroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Arrays;
import java.util.List;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);
        Handler handler = new Handler();
        // A Handler created on the main thread posts to the main looper, so the Runnable can start
        // an activity.
        handler.postDelayed(new splashHandler(), 1000);
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
          @Override
          public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });
        // 広告のテスト端末
        List<String> testDeviceIds = Arrays.asList("B51E16706BC2A4CEC17B9566E584EF9A", "A1FF1F4D492EF4EA539E43442701BBD2");
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);
        
    }

    class splashHandler implements Runnable{
        public void run() {
            Intent intent = new Intent(getApplication(), TopActivity.class);
            startActivity(intent);
            // Finishing removes the splash from the back stack.
            SplashActivity.this.finish();
        }
    }
}
