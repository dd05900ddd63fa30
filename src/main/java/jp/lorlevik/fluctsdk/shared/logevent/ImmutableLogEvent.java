package jp.lorlevik.fluctsdk.shared.logevent;

/**
 * A log event frozen for sending: its parameters as JSON text.
 */
public class ImmutableLogEvent {
    public final String endpoint;
    public final String name;
    public final String json;

    public ImmutableLogEvent(String endpoint, String name, String json) {
        this.endpoint = endpoint;
        this.name = name;
        this.json = json;
    }
}
