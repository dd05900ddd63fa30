/*
 * Supplies the endpoint; UrlAdRequestFactory adds all query parameters to it.
 */
package jp.lorlevik.fluctsdk.internal.loader;

public class VideoAdRequestFactory extends UrlAdRequestFactory {
    @Override
    public String getUrl() {
        return "https://sdk.adserver.example/sdk/hb/a/vi/";
    }
}
