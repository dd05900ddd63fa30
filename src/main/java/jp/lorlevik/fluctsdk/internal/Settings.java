/*
 * Holds an enabled flag that starts true. getInstance lazily creates one shared instance on first
 * call, but the public constructor and the public static field still allow other instances.
 */
package jp.lorlevik.fluctsdk.internal;

public class Settings {
    public boolean enabled;
    public static Settings instance;

    public static Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    public Settings() {
        // デフォルトは有効
        this.enabled = true;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }
}
