package net.obdefen.myojiAndroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;

import com.android.billingclient.api.ProxyBillingActivity;
import com.google.android.gms.internal.play_billing.zzd;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test side only: the Play Store, for the real Play billing client under Robolectric. Its billing service (the
 * client's own AIDL interface, {@code zzd} in billing 4.0.0) is bound by the client as on a device; its purchase
 * screen answers the client's ProxyBillingActivity with "paid" when a test calls {@link #pay()}. Without it the
 * client finds no store and every purchase stays unpaid.
 */
final class FakePlayStore {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The item that the last purchase flow asked for. */
    String askedSku;
    /** Purchase tokens that the app consumed. */
    final List<String> consumed = new ArrayList<>();
    /** Items that the user owns, by type ("subs" or "inapp"). */
    private final Map<String, String> owned = new HashMap<>();

    private FakePlayStore() {
    }

    /** Puts the Play Store's billing service on the device. */
    static FakePlayStore install() {
        FakePlayStore store = new FakePlayStore();
        ComponentName name = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        ShadowPackageManager pm = shadowOf(store.app.getPackageManager());
        pm.addServiceIfNotPresent(name);
        pm.addIntentFilterForService(name, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        Binder binder = new Binder();
        zzd service = (zzd) Proxy.newProxyInstance(zzd.class.getClassLoader(), new Class<?>[]{zzd.class},
                (proxy, method, args) -> method.getName().equals("asBinder") ? binder : store.answer(method, args));
        binder.attachInterface(service, "com.android.vending.billing.IInAppBillingService");
        shadowOf(store.app).setComponentNameAndServiceForBindService(name, binder);
        return store;
    }

    /** The service's calls, named as billing 4.0.0 names them; args: (apiVersion, packageName, ...). */
    private Object answer(Method method, Object[] args) throws Exception {
        Bundle ok = new Bundle();
        ok.putInt("RESPONSE_CODE", 0);
        switch (method.getName()) {
            case "zza": // consumePurchase(api, package, token)
                consumed.add((String) args[2]);
                return 0;
            case "zzb": // isBillingSupported(api, package, type)
            case "zzc": // isBillingSupportedExtraParams(api, package, type, extras)
                return 0;
            case "zze": // consumePurchaseExtraParams(api, package, token, extras)
                consumed.add((String) args[2]);
                return ok;
            case "zzk": // getSkuDetails(api, package, type, skus)
            case "zzl": // getSkuDetailsExtraParams(api, package, type, skus, extras)
                ArrayList<String> details = new ArrayList<>();
                for (String sku : ((Bundle) args[3]).getStringArrayList("ITEM_ID_LIST")) {
                    details.add(new JSONObject().put("productId", sku).put("type", args[2]).put("price", "¥300")
                            .put("price_amount_micros", 300000000L).put("price_currency_code", "JPY")
                            .put("title", "御守").put("description", "御守").toString());
                }
                ok.putStringArrayList("DETAILS_LIST", details);
                return ok;
            case "zzf": // getBuyIntent(api, package, sku, type, payload)
            case "zzg": // getBuyIntentExtraParams(api, package, sku, type, payload, extras)
                askedSku = (String) args[2];
                ok.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0,
                        new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
                return ok;
            default: // acknowledge, owned purchases (api, package, type, ...) and their history: the owned items of that type
                ArrayList<String> skus = new ArrayList<>();
                ArrayList<String> purchases = new ArrayList<>();
                for (Map.Entry<String, String> item : owned.entrySet()) {
                    if (item.getValue().equals(args[2])) {
                        skus.add(item.getKey());
                        purchases.add(purchase(item.getKey(), true));
                    }
                }
                ok.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
                ok.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
                ok.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.nCopies(skus.size(), "signature")));
                return ok;
        }
    }

    /** The user already owns the item (bought earlier, e.g. on another device). */
    void own(String sku, String type) {
        owned.put(sku, type);
    }

    /** The user pays on the Play Store's purchase screen that the billing client opened. */
    void pay() throws JSONException {
        answerPurchaseScreen(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase(askedSku, false)).putExtra("INAPP_DATA_SIGNATURE", "signature"));
    }

    private String purchase(String sku, boolean acknowledged) throws JSONException {
        return new JSONObject().put("orderId", "GPA.0000-" + sku).put("packageName", app.getPackageName())
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("purchaseToken", "token-" + sku).put("acknowledged", acknowledged).toString();
    }

    /** The user leaves the purchase screen without paying. */
    void cancel() {
        answerPurchaseScreen(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
    }

    private void answerPurchaseScreen(int resultCode, Intent data) {
        Intent started;
        do {
            started = shadowOf(app).getNextStartedActivity();
        } while (started != null && (started.getComponent() == null
                || !started.getComponent().getClassName().equals(ProxyBillingActivity.class.getName())));
        Activity proxy = Robolectric.buildActivity(ProxyBillingActivity.class, started).setup().get();
        shadowOf(proxy).callOnActivityResult(100, resultCode, data);
    }
}
