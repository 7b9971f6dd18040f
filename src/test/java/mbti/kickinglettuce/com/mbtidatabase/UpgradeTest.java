package mbti.kickinglettuce.com.mbtidatabase;

import android.app.Activity;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import mbti.kickinglettuce.com.mbtidatabase.model.Category;
import standin.PlayBillingStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UpgradeTest extends AppTestBase {

    /**
     * PlayBillingStandIn.instance is static and so outlives a test. It is reset after each test so
     * an overriding subclass cannot leak into the next one.
     */
    @After
    public void unpaidAgain() {
        PlayBillingStandIn.instance = new PlayBillingStandIn();
    }

    /** Taps the drawer's Upgrade row and checks the app stays unpaid with the row in place. */
    private void tapUpgradeStaysUnpaid() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor();
        ListView drawer = main.findViewById(R.id.left_drawer);
        // The Upgrade row is expected third from the end of the drawer list. The label check on
        // the next line fails the test if that position holds some other row.
        int upgrade = drawer.getCount() - 3;
        assertEquals(main.getString(R.string.home_nav_upgrade), ((Category) drawer.getItemAtPosition(upgrade)).category);
        drawer.performItemClick(null, upgrade, 0);
        waitFor();
        assertTrue(ShadowToast.showedToast(main.getString(R.string.home_upgrade_unpaid)));
        // An empty cached purchase means nothing was stored as bought. The row is checked again
        // after the tap because a paid app would no longer list it.
        assertEquals("", PrefsActivity.getCachePurchase(main));
        assertEquals(main.getString(R.string.home_nav_upgrade),
                ((Category) drawer.getItemAtPosition(drawer.getCount() - 3)).category);
    }

    @Test
    public void upgradeIsUnpaid() {
        tapUpgradeStaysUnpaid();
    }

    @Test
    public void paidPurchaseIsRefusedByVerification() {
        signIn("alice@example.com");
        PlayBillingStandIn.instance = new PlayBillingStandIn() {
            @Override
            public void launchPurchaseFlow(Activity activity, String sku, PurchaseListener listener) {
                listener.onPurchaseAnswer(sku, "{\"productId\":\"" + sku + "\",\"purchaseState\":0}");
            }
        };
        tapUpgradeStaysUnpaid();
        assertTrue(ShadowToast.showedToast("This purchase could not be verified."));
        assertTrue(store.errors.contains("ERROR BillingHelper: This purchase could not be verified."));
    }
}
