package jp.lorlevik.fluctsdk.shared;

import android.os.Build;

/**
 * Facts about the device that some ad networks need.
 */
public class DeviceDetector {
    public boolean isPixelDevice() {
        return "Google".equalsIgnoreCase(Build.MANUFACTURER) && Build.MODEL != null && Build.MODEL.startsWith("Pixel");
    }
}
