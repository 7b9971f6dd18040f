/*
 * Stand-in for Google Play billing, which is not rebuilt here. Its purchase flow always answers
 * unpaid (no purchase). Only a test may put a subclass in "instance" that answers with a
 * purchase.
 */
package standin;

import android.app.Activity;

public class PlayBillingStandIn {
    private static final String TAG = PlayBillingStandIn.class.getSimpleName();

    public interface PurchaseListener {
        /**
         * purchaseJson is the store's purchase record, or null when nothing was paid.
         */
        void onPurchaseAnswer(String sku, String purchaseJson);
    }

    public static PlayBillingStandIn instance = new PlayBillingStandIn();

    public void launchPurchaseFlow(Activity activity, String sku, PurchaseListener listener) {
        listener.onPurchaseAnswer(sku, null);
    }
}
