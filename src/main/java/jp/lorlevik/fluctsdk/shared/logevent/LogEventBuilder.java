/*
 * Accumulates an event's parameters in a JSONObject and freezes them into a LogEvent. The self
 * type T lets subclass setters chain with base setters without casts, provided the subclass's
 * getThis returns this.
 */
package jp.lorlevik.fluctsdk.shared.logevent;

import org.json.JSONException;
import org.json.JSONObject;

import jp.lorlevik.fluctsdk.LorlevikErrorCode;

/**
 * Builds a LogEvent for one endpoint; each setter returns the builder's own type.
 */
public abstract class LogEventBuilder<T extends LogEventBuilder<T>> {
    private final String endpoint;
    private final String eventName;
    private final JSONObject params = new JSONObject();

    protected LogEventBuilder(String endpoint, String eventName) {
        this.endpoint = endpoint;
        this.eventName = eventName;
        // Every event starts with event and ts, in epoch milliseconds; a later setParam with
        // either key replaces them.
        setParam("event", eventName);
        setParam("ts", System.currentTimeMillis());
    }

    public abstract T getThis();

    public T setParam(String key, Object value) {
        try {
            // Null becomes JSONObject.NULL, so the key stays present with an explicit null rather
            // than being removed. A JSONException, such as for a NaN or infinite number, is
            // rethrown as an unchecked exception.
            params.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return getThis();
    }

    public T setErrorCode(LorlevikErrorCode errorCode) {
        return setParam("error_code", errorCode.getCode());
    }

    public T setErrorCode(int errorCode) {
        return setParam("error_code", errorCode);
    }

    public T setAdnwErrorCode(String adnwErrorCode) {
        return setParam("adnw_error_code", adnwErrorCode);
    }

    public T setStackTrace(String stackTrace) {
        return setParam("stack_trace", stackTrace);
    }

    public T setExtraInfo(String extraInfo) {
        return setParam("extra_info", extraInfo);
    }

    public LogEvent build() {
        try {
            // Round-trips through text to copy the params, so setters called after build do not
            // change an event already built.
            return new LogEvent(endpoint, eventName, new JSONObject(params.toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
