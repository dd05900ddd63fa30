/*
 * Pairs each HTTP method with its wire name; toString returns that name, so string concatenation
 * yields, for example, "GET".
 */
package jp.lorlevik.fluctsdk.internal.loader;

public enum HttpMethod {
    GET("GET"),
    POST("POST");

    public final String value;

    HttpMethod(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
