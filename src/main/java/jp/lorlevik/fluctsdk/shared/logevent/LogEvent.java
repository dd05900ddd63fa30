package jp.lorlevik.fluctsdk.shared.logevent;

import org.json.JSONObject;

/**
 * One event of the SDK's log: its name, its parameters and the endpoint it is sent to.
 */
public class LogEvent {
    public final String endpoint;
    public final String name;
    public final JSONObject params;

    public LogEvent(String endpoint, String name, JSONObject params) {
        this.endpoint = endpoint;
        this.name = name;
        this.params = params;
    }

    public boolean isCrashEvent() {
        return "crash".equals(name);
    }

    public String logMessage() {
        return name + " " + params;
    }

    public ImmutableLogEvent copyAsImmutable() {
        return new ImmutableLogEvent(endpoint, name, params.toString());
    }
}
