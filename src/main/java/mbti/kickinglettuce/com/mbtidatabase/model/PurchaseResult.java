package mbti.kickinglettuce.com.mbtidatabase.model;

/**
 * The outcome of a purchase: from the store, then as verified by verifyPurchase.
 */
public class PurchaseResult {
    public boolean success = false;

    public PurchaseResult() {

    }
}
