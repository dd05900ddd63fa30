/*
 * Wraps the Play Billing client so that callers get every result through BillingUpdatesListener on
 * the main thread. Each request goes through executeServiceRequest, which connects when needed and
 * then runs either the request or a fallback. The fallbacks report an empty purchase list or
 * SERVICE_UNAVAILABLE. Store callbacks and owned-purchase queries both end in handlePurchases,
 * which keeps only PURCHASED items and acknowledges those not yet acknowledged. After destroy, the
 * mDestroyed flag drops queued callbacks and stops further queries and acknowledgements.
 */
package net.obdefen.util.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Google Play 課金の窓口。
 * 接続が終わると onBillingClientSetupFinished を呼び、続けて所有済みの購入を onPurchasesUpdated で知らせる。
 * ストアが使えないとき（接続できない・購入できない）は空のリストを知らせる（＝未購入）。
 * リスナーはすべてメインスレッドで呼ぶ。
 */
public class BillingManager implements PurchasesUpdatedListener {

	private static final String TAG = "BillingManager";

	public interface BillingUpdatesListener {
		void onBillingClientSetupFinished();
		void onConsumeFinished(String token, int result);
		void onPurchasesUpdated(List<Purchase> purchases);
	}

	private final Activity mActivity;
	private final BillingUpdatesListener mBillingUpdatesListener;
	/**
	 * Handler on the main looper; post sends every listener call through it.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final BillingClient mBillingClient;
	/**
	 * Set by destroy and checked in post, queryPurchases and handlePurchases; once true, work
	 * already queued on the handler is dropped.
	 */
	private boolean mDestroyed = false;

	public BillingManager(Activity activity, BillingUpdatesListener updatesListener) {
		mActivity = activity;
		mBillingUpdatesListener = updatesListener;
		// The client accepts pending purchases, but handlePurchases never reports them as owned.
		mBillingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();

		// 接続の成否に関わらず、セットアップ完了と所有済みの購入を知らせる
		executeServiceRequest(new Runnable() {
			@Override
			public void run() {
				mBillingUpdatesListener.onBillingClientSetupFinished();
				queryPurchases();
			}
		}, new Runnable() {
			@Override
			public void run() {
				mBillingUpdatesListener.onBillingClientSetupFinished();
				mBillingUpdatesListener.onPurchasesUpdated(new ArrayList<Purchase>());
			}
		});
	}

	/**
	 * 購入フローを開始する。type は "inapp" / "subs"。
	 */
	public void initiatePurchaseFlow(final String sku, final String type) {
		// One empty-list answer serves three failures: no connection, no SKU details, and a launch
		// that does not return OK.
		final Runnable unpaid = answer(Collections.<Purchase>emptyList());
		executeServiceRequest(new Runnable() {
			@Override
			public void run() {
				SkuDetailsParams params = SkuDetailsParams.newBuilder()
						.setSkusList(Collections.singletonList(sku)).setType(type).build();
				mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
						if (result.getResponseCode() != BillingClient.BillingResponseCode.OK
								|| skuDetailsList == null || skuDetailsList.isEmpty()) {
							Log.w(TAG, "sku " + sku + " not available: " + result.getDebugMessage());
							post(unpaid);
							return;
						}
						// Only the first returned SkuDetails is used; a single SKU is requested,
						// so that is its match.
						final BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build();
						// Launch runs inside post, so it happens on the main thread and is skipped
						// after destroy; the purchase outcome arrives later through
						// onPurchasesUpdated.
						post(new Runnable() {
							@Override
							public void run() {
								BillingResult launched = mBillingClient.launchBillingFlow(mActivity, flowParams);
								if (launched.getResponseCode() != BillingClient.BillingResponseCode.OK) {
									// Called directly, not posted, because this code already runs
									// inside a posted runnable.
									unpaid.run();
								}
							}
						});
					}
				});
			}
		}, unpaid);
	}

	/**
	 * 消費型アイテムを消費する。結果は onConsumeFinished(token, レスポンスコード) で知らせる。
	 */
	public void consumeAsync(final String token) {
		executeServiceRequest(new Runnable() {
			@Override
			public void run() {
				ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(token).build();
				mBillingClient.consumeAsync(params, new ConsumeResponseListener() {
					@Override
					public void onConsumeResponse(final BillingResult result, String purchaseToken) {
						post(new Runnable() {
							@Override
							public void run() {
								// Reports the token the caller passed in, with the raw response
								// code from the store.
								mBillingUpdatesListener.onConsumeFinished(token, result.getResponseCode());
							}
						});
					}
				});
			}
		}, new Runnable() {
			@Override
			public void run() {
				// When no connection can be made, the consume is reported as SERVICE_UNAVAILABLE
				// instead of being silently lost.
				mBillingUpdatesListener.onConsumeFinished(token, BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE);
			}
		});
	}

	/**
	 * After this, anything still queued through post is dropped.
	 */
	public void destroy() {
		mDestroyed = true;
		mBillingClient.endConnection();
	}

	/**
	 * 購入フローの結果（ストアから呼ばれる）
	 */
	@Override
	public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
		// Cancellation, errors and a null list all report an empty list, which the listener treats
		// as not purchased.
		if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
			handlePurchases(purchases);
		} else {
			Log.i(TAG, "purchase not completed: " + result.getResponseCode());
			post(answer(Collections.<Purchase>emptyList()));
		}
	}

	/**
	 * 所有済みの購入（アプリ内アイテムと定期購入）を問い合わせる
	 */
	private void queryPurchases() {
		// Shared by both callbacks: in-app results are added first, then subscriptions, and the
		// combined list reaches handlePurchases once. A failed query adds nothing rather than
		// aborting the other.
		final List<Purchase> owned = new ArrayList<Purchase>();
		mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult result, List<Purchase> inapp) {
				if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && inapp != null) {
					owned.addAll(inapp);
				}
				// Skips the subscription query if destroy ran between the two calls.
				if (mDestroyed) {
					return;
				}
				mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
					@Override
					public void onQueryPurchasesResponse(BillingResult result, List<Purchase> subs) {
						if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && subs != null) {
							owned.addAll(subs);
						}
						handlePurchases(owned);
					}
				});
			}
		});
	}

	/**
	 * 支払い済みの購入だけを知らせる（保留中は未購入のまま）。未承認のものは承認する。
	 */
	private void handlePurchases(List<Purchase> purchases) {
		List<Purchase> purchased = new ArrayList<Purchase>();
		for (Purchase purchase : purchases) {
			// Pending and unspecified states are skipped, so they never count as owned.
			if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
				continue;
			}
			purchased.add(purchase);
			// The acknowledgement result is only logged; the purchase is reported as owned whether
			// or not acknowledging succeeds.
			if (!purchase.isAcknowledged() && !mDestroyed) {
				AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
						.setPurchaseToken(purchase.getPurchaseToken()).build();
				mBillingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
					@Override
					public void onAcknowledgePurchaseResponse(BillingResult result) {
						Log.i(TAG, "acknowledge: " + result.getResponseCode());
					}
				});
			}
		}
		post(answer(purchased));
	}

	/**
	 * Wraps a list in a runnable that hands it to the listener, so the same answer can be posted
	 * or run directly.
	 */
	private Runnable answer(final List<Purchase> purchases) {
		return new Runnable() {
			@Override
			public void run() {
				mBillingUpdatesListener.onPurchasesUpdated(purchases);
			}
		};
	}

	/**
	 * 接続済みなら request を、接続できなければ unavailable をメインスレッドで実行する
	 */
	private void executeServiceRequest(final Runnable request, final Runnable unavailable) {
		// When already connected, the request runs through post at once; otherwise the result of
		// startConnection chooses request or unavailable.
		if (mBillingClient.isReady()) {
			post(request);
			return;
		}
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult result) {
				Log.i(TAG, "setup finished: " + result.getResponseCode() + " " + result.getDebugMessage());
				post(result.getResponseCode() == BillingClient.BillingResponseCode.OK ? request : unavailable);
			}

			@Override
			public void onBillingServiceDisconnected() {
				// No reconnect happens here; a later executeServiceRequest calls startConnection
				// again whenever isReady is false.
				Log.i(TAG, "service disconnected");
			}
		});
	}

	/**
	 * Moves work onto the main thread and drops it if destroy ran before it executes.
	 */
	private void post(final Runnable runnable) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mDestroyed) {
					runnable.run();
				}
			}
		});
	}
}
