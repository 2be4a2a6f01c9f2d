/*
 * Drives MainActivity's billing calls under Robolectric against the in-process BillingClient
 * store, and checks what the activity reports to the engine. ShadowMainActivity.calls records
 * those reports as Object arrays holding the call name and then its arguments. Products go on sale
 * in BillingClient's static maps before launch. Purchase outcomes are posted to the main looper,
 * so each purchase is followed by idling that looper before its report is read. Owned purchases
 * stay in those static maps, so a second launched activity still sees what the first one bought.
 */
package com.elbenia.gv.spidersaurs.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.ProductDetails.PricingPhase;
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Store products and buying a subscription, against the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    @Before
    public void clearEngine() {
        // Clearing the recorded calls stops lastCall, and the size count in buyingASubscription,
        // from seeing calls left by an earlier test.
        ShadowMainActivity.calls.clear();
    }

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Object[] lastCall(String name) {
        // Only the newest call is checked; an empty list makes get(-1) throw, which fails the
        // test.
        Object[] call = ShadowMainActivity.calls.get(ShadowMainActivity.calls.size() - 1);
        assertEquals(name, call[0]);
        return call;
    }

    private static MainActivity.wfCRBillingProductDetails[] products() {
        // Index 1 holds the response code and index 2 the product array.
        Object[] call = lastCall("GetBillingProductsFinished");
        assertEquals(BillingResponseCode.OK, call[1]);
        return (MainActivity.wfCRBillingProductDetails[]) call[2];
    }

    @Test
    public void productsListPricesAndReceipts() {
        // gold has an intro offer of two phases and a yearly offer. The expected 4,99 € is the
        // second phase of the first offer, so the test pins which phase the activity shows.
        BillingClient.putOnSale("gold", new SubscriptionOfferDetails("gold-intro", new PricingPhase(990_000, "0,99 €"), new PricingPhase(4_990_000, "4,99 €")),
                new SubscriptionOfferDetails("gold-year", new PricingPhase(2_990_000, "2,99 €")));
        BillingClient.putOnSale("silver", new SubscriptionOfferDetails("silver-month", new PricingPhase(1_990_000, "1,99 €")));
        // A product with no offers at all, which the test expects to read as not available to
        // purchase.
        BillingClient.putOnSale("bronze");
        MainActivity game = launch();

        game.startGetBillingProducts("gold");
        game.startGetBillingProducts("silver");
        game.startGetBillingProducts("bronze");
        // Only the report after the bronze request is read, yet it must hold all three products in
        // request order.
        MainActivity.wfCRBillingProductDetails[] products = products();
        assertEquals(3, products.length);
        assertEquals("gold", products[0].productId);
        assertTrue(products[0].availableToPurchase);
        assertEquals("4,99 €", products[0].localizedPriceString);
        assertEquals("silver", products[1].productId);
        assertTrue(products[1].availableToPurchase);
        assertEquals("1,99 €", products[1].localizedPriceString);
        assertEquals("bronze", products[2].productId);
        assertFalse(products[2].availableToPurchase);
        assertFalse(products[0].hasReceipt);

        BillingClient.setPaying(true);
        game.startGetBillingPurchase("gold");
        shadowOf(Looper.getMainLooper()).idle();
        // The gold purchase stays in BillingClient's static owned map, so the relaunched activity
        // is expected to see its receipt.
        MainActivity relaunched = launch();
        relaunched.startGetBillingProducts("gold");
        assertTrue(products()[0].hasReceipt);
    }

    @Test
    public void buyingASubscription() throws Exception {
        BillingClient.putOnSale("monthly", new SubscriptionOfferDetails("monthly-base", new PricingPhase(3_490_000, "3,49 €")));
        MainActivity game = launch();
        game.startGetBillingProducts("monthly");

        BillingClient.setPaying(false);
        game.startGetBillingPurchase("monthly");
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new Object[] {"DoBillingProductPurchaseFinished", BillingResponseCode.USER_CANCELED, null}, lastCall("DoBillingProductPurchaseFinished"));

        BillingClient.setPaying(true);
        game.startGetBillingPurchase("monthly");
        shadowOf(Looper.getMainLooper()).idle();
        Object[] call = lastCall("DoBillingProductPurchaseFinished");
        assertEquals(BillingResponseCode.OK, call[1]);
        MainActivity.wfCRBillingPurchased purchased = (MainActivity.wfCRBillingPurchased) call[2];
        assertArrayEquals(new String[] {"monthly"}, purchased.productIds);
        assertEquals(Purchase.PurchaseState.PURCHASED, purchased.purchaseState);
        assertEquals("monthly", new JSONObject(purchased.receipt).getJSONArray("productIds").getString(0));

        // There is no idling here: for an owned product, launchBillingFlow returns
        // ITEM_ALREADY_OWNED directly instead of posting, and the report is expected at once.
        game.startGetBillingPurchase("monthly");
        assertArrayEquals(new Object[] {"DoBillingProductPurchaseFinished", BillingResponseCode.ITEM_ALREADY_OWNED, null}, lastCall("DoBillingProductPurchaseFinished"));

        int calls = ShadowMainActivity.calls.size();
        // yearly was never put on sale, and the test expects the attempt to add no engine call
        // even after the looper runs.
        game.startGetBillingPurchase("yearly");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(calls, ShadowMainActivity.calls.size());
    }
}
