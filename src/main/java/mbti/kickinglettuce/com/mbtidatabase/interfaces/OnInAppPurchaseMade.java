/*
 * Callback that reports the result of an in-app purchase for a given SKU id.
 */
package mbti.kickinglettuce.com.mbtidatabase.interfaces;

import mbti.kickinglettuce.com.mbtidatabase.model.PurchaseResult;

public interface OnInAppPurchaseMade {
    public void onInAppPurchase(String skuId, PurchaseResult result);
}
