/*
 * Points UrlAdRequestFactory at a fixed endpoint URL under the vi path.
 */
package jp.lorlevik.fluctsdk.internal.loader;

public class ViEndpoint extends UrlAdRequestFactory {
    @Override
    public String getUrl() {
        return "https://ads.example/sdk/a/vi/";
    }
}
