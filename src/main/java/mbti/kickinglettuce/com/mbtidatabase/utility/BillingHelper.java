/*
 * Runs the premium purchase. It launches the store purchase flow for PURCHASE_SKU_GO_PREMIUM and
 * sends the returned purchase JSON, with the logged-in user id, to verifyPurchase. Only when the
 * server answers success does it store that JSON as the cached purchase and turn off the upgrade
 * prompt. Each store answer reaches the listener exactly once: with the server's result when
 * verified, or with a fresh PurchaseResult whose success is false when there is no purchase, a
 * rejection, an HTTP error or a network failure. canShowAds reads the same cached purchase, so it
 * returns false once a verified purchase is stored.
 */
package mbti.kickinglettuce.com.mbtidatabase.utility;

import android.app.Activity;
import android.content.Context;

import mbti.kickinglettuce.com.mbtidatabase.Constants;
import mbti.kickinglettuce.com.mbtidatabase.PrefsActivity;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnInAppPurchaseMade;
import mbti.kickinglettuce.com.mbtidatabase.model.PurchaseResult;
import mbti.kickinglettuce.com.mbtidatabase.rest.ErrorUtils;
import mbti.kickinglettuce.com.mbtidatabase.rest.RestClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import standin.PlayBillingStandIn;

/**
 * The premium upgrade: buys PURCHASE_SKU_GO_PREMIUM from the store, has the server verify the
 * purchase and keeps a verified one under PREF_CACHE_PURCHASE.
 */
public class BillingHelper {
    private static final String TAG = BillingHelper.class.getSimpleName();

    /**
     * True until a verified premium purchase is stored.
     */
    public static boolean canShowAds(Context context) {
        return PrefsActivity.getCachePurchase(context).length() == 0;
    }

    public static void purchase(final Activity activity, final OnInAppPurchaseMade listener) {
        PlayBillingStandIn.instance.launchPurchaseFlow(activity, Constants.PURCHASE_SKU_GO_PREMIUM,
                new PlayBillingStandIn.PurchaseListener() {
                    @Override
                    public void onPurchaseAnswer(final String sku, final String purchaseJson) {
                        // A null JSON means the store returned no purchase; the listener gets
                        // success false and the server is never called.
                        if (purchaseJson == null) {
                            listener.onInAppPurchase(sku, new PurchaseResult());
                            return;
                        }
                        RestClient.get(activity).verifyPurchase(purchaseJson, PrefsActivity.getLoggedInUserId(activity))
                                .enqueue(new Callback<PurchaseResult>() {
                                    @Override
                                    public void onResponse(Call<PurchaseResult> call, Response<PurchaseResult> response) {
                                        PurchaseResult result = response.body();
                                        // All three checks are needed, since an HTTP success with
                                        // a null body or with success false is still a rejected
                                        // purchase.
                                        if (response.isSuccessful() && result != null && result.success) {
                                            // The JSON is cached only after the server verifies
                                            // it, so canShowAds keeps returning true for
                                            // unverified purchases.
                                            PrefsActivity.setCachePurchase(activity, purchaseJson);
                                            PrefsActivity.setShowUpgrade(activity, false);
                                            listener.onInAppPurchase(sku, result);
                                            return;
                                        }
                                        // A successful HTTP reply that says not verified is a
                                        // plain rejection and shows no error; only HTTP errors go
                                        // to ErrorUtils.
                                        if (!response.isSuccessful()) {
                                            ErrorUtils.handleError(response, activity, TAG);
                                        }
                                        listener.onInAppPurchase(sku, new PurchaseResult());
                                    }

                                    @Override
                                    public void onFailure(Call<PurchaseResult> call, Throwable t) {
                                        ErrorUtils.handleFailure(t, activity, null, TAG);
                                        listener.onInAppPurchase(sku, new PurchaseResult());
                                    }
                                });
                    }
                });
    }
}
