/*
 * Supplies the endpoint on which UrlAdRequestFactory builds this request type.
 */
package jp.lorlevik.fluctsdk.internal.loader;

public class RewardAdRequestFactory extends UrlAdRequestFactory {
    @Override
    public String getUrl() {
        return "https://sdk.adserver.example/sdk/hb/a/rv/";
    }
}
