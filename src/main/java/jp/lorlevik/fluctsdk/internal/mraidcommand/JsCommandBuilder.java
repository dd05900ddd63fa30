/*
 * Builds JavaScript statements that call functions on window.mraidbridge, one method per bridge
 * call, and returns the source as a string for the caller to evaluate. The only state is the
 * density converter, which only the screen-size call uses to turn pixels into dips.
 */
package jp.lorlevik.fluctsdk.internal.mraidcommand;

import androidx.annotation.NonNull;

import jp.lorlevik.fluctsdk.internal.adview.DensityConverter;
import jp.lorlevik.fluctsdk.internal.viewgeometry.ViewabilityState;

public class JsCommandBuilder {
    @NonNull
    public final DensityConverter converter;

    public JsCommandBuilder(@NonNull DensityConverter converter) {
        this.converter = converter;
    }

    @NonNull
    public String commandCompleted(@NonNull String commandId) {
        // The ID is placed between single quotes exactly as given, so the script parses only when
        // the ID has no quote or backslash.
        return "window.mraidbridge.nativeCallComplete('" + commandId + "');";
    }

    @NonNull
    public String viewabilityState(@NonNull ViewabilityState screenSize) {
        // The screen size arrives in physical pixels and is converted to dips here. The other size
        // and position methods insert their float arguments unchanged.
        return "window.mraidbridge.setScreenSize("
                + converter.pxToDip(screenSize.width) + ","
                + converter.pxToDip(screenSize.height)
                + ");";
    }

    @NonNull
    public String adSize(float width, float height) {
        // The position is always reported at origin 0,0, so only the size varies; for example,
        // (320.0f, 50.0f) yields setCurrentPosition(0,0,320.0,50.0).
        return "window.mraidbridge.setCurrentPosition(0,0," + width + "," + height + ");";
    }

    @NonNull
    public String screenSize(float width, float height) {
        return "window.mraidbridge.setDefaultPosition(0,0," + width + "," + height + ");";
    }

    @NonNull
    public String maxSize(float maxWidth, float maxHeight) {
        return "window.mraidbridge.setMaxSize("
                + maxWidth + ", "
                + maxHeight
                + ");";
    }

    @NonNull
    public String setEnvScript(@NonNull String runtimeId,
                        @NonNull String runtimeVersion,
                        @NonNull String creativeId,
                        boolean isSSLEnabled,
                        boolean isTest) {
        // Each string argument is placed between single quotes exactly as given and must be free
        // of quotes and backslashes for the script to parse. The booleans become the JavaScript
        // literals true and false.
        return "window.mraidbridge.setEnv("
                + "'" + runtimeId + "'"
                + ","
                + "'" + runtimeVersion + "'"
                + ","
                + "'" + creativeId + "'"
                + ","
                + (isSSLEnabled ? "true" : "false")
                + ","
                + (isTest ? "true" : "false")
                + ");";
    }

    @NonNull
    public String exposureChange(int viewability) {
        // Exposure is a whole percentage. Values outside 0 to 100 throw instead of producing a
        // script.
        if (viewability < 0 || viewability > 100) {
            throw new IllegalArgumentException("Invalid viewability value detected.");
        }

        return "window.mraidbridge.setExposure("
                + viewability
                + ");";
    }

    @NonNull
    public String ready() {
        return "window.mraidbridge.notifyReadyEvent();";
    }

    @NonNull
    public String viewableChange(boolean isViewable) {
        return "window.mraidbridge.setIsViewable(" + (isViewable ? "true" : "false" ) + ");";
    }

    @NonNull
    public String state(@NonNull String state) {
        return "window.mraidbridge.setState('" + state + "');";
    }

    @NonNull
    public String supports(boolean sms, boolean tel, boolean calendar, boolean storePicture, boolean inlineVideo) {
        return "window.mraidbridge.setSupports(" + sms + "," + tel + "," + calendar + ","
                + storePicture + "," + inlineVideo + ");";
    }
}
