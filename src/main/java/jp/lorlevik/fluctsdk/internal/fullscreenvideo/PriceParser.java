package jp.lorlevik.fluctsdk.internal.fullscreenvideo;

public class PriceParser {

    // Price points have the form "<prefix>_<price>"; returns null when it cannot be parsed.
    public static Double parsePrice(String pricePoint) {
        final String[] split = pricePoint.split("_");
        if (split.length != 2) {
            return null;
        }
        try {
            return Double.parseDouble(split[split.length - 1]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
