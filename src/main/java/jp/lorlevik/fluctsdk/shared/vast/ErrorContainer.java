/*
 * Pairs a numeric VAST error code with a message. VastParser builds one for each failure it
 * reports, and Code.toJsonObject renders a code as a small name/value JSON object.
 */
package jp.lorlevik.fluctsdk.shared.vast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A VAST error: its code (the codes of the VAST specification) and a message.
 */
public class ErrorContainer {

    /**
     * The numbers match the codes used in VAST error reports. VAST_ERROR_NO_ERROR is the default a
     * VastAd starts with.
     */
    public enum Code {
        VAST_ERROR_NO_ERROR(0),
        VAST_ERROR_XML_PARSING(100),
        VAST_ERROR_SCHEMA_VALIDATION(101),
        VAST_ERROR_GENERAL_WRAPPER(300),
        VAST_ERROR_WRAPPER_LIMIT(302),
        VAST_ERROR_NO_ADS(303),
        VAST_ERROR_GENERAL_LINEAR_ERROR(400),
        VAST_ERROR_NO_SUPPORTED_MEDIA(403),
        VAST_ERROR_UNDEFINED(900);

        public final int value;

        Code(int value) {
            this.value = value;
        }

        /**
         * For example, VAST_ERROR_NO_ADS gives {"name":"VAST_ERROR_NO_ADS","value":303}.
         */
        public JSONObject toJsonObject() {
            JSONObject o = new JSONObject();
            try {
                o.put("name", name()).put("value", value);
            } catch (JSONException e) {
                // A put with a non-null key and an int value gives JSONException no occasion, so
                // the checked exception is turned into an unchecked one.
                throw new IllegalStateException(e);
            }
            return o;
        }
    }

    public final Code errorCode;
    public final String message;

    public ErrorContainer(Code errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }
}
