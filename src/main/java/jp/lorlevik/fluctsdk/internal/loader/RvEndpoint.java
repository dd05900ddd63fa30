/*
 * Points UrlAdRequestFactory at a fixed endpoint URL under the rv path.
 */
package jp.lorlevik.fluctsdk.internal.loader;

public class RvEndpoint extends UrlAdRequestFactory {
    @Override
    public String getUrl() {
        return "https://ads.example/sdk/a/rv/";
    }
}
