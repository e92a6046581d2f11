/*
 * Tests GameBilling through JSCall against the IabHelper in the same package, whose static store
 * the test fills directly. Because that store, the purchase switch and GameBilling._inst are
 * static, setUp clears them and registers product "a" before each test. IabHelper posts every
 * answer to the main looper, so idle() is what delivers setup, inventory, purchase and consume
 * results. sent() then reads the bridge lines that GameBilling produced.
 */
package com.billing;

import static android.os.Looper.getMainLooper;
import static classic.gbaemu.games.ScriptCalls.logs;
import static classic.gbaemu.games.ScriptCalls.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import classic.gbaemu.games.App;
import classic.gbaemu.games.JSCall;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameBillingTest {
    private static final String DETAILS_A = "{\"productId\":\"a\",\"price\":\"$1\"}";
    private static final String DETAILS_B = "{\"productId\":\"b\",\"price\":\"$2\"}";

    private ActivityController<App> controller;

    @Before
    public void setUp() {
        // Cleared with the store so no GameBilling from an earlier test carries over.
        GameBilling._inst = null;
        IabHelper.storeProducts.clear();
        IabHelper.storeOwned.clear();
        // While false, the next launchPurchaseFlow answers IABHELPER_USER_CANCELLED with no
        // purchase.
        IabHelper.payNextPurchase = false;
        IabHelper.storeProducts.put("a", DETAILS_A);
        controller = Robolectric.buildActivity(App.class).setup();
    }

    private void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Asserts that the last sent line calls the named function and parses the JSON after "name ".
     */
    private JSONObject lastSent(String function) throws Exception {
        List<String> calls = sent();
        String call = calls.get(calls.size() - 1);
        assertTrue(call, call.startsWith(function + " "));
        return new JSONObject(call.substring(function.length() + 1));
    }

    @Test
    public void initIapSendsDetailsAndOwnedPurchases() throws Exception {
        IabHelper.storeProducts.put("b", DETAILS_B);
        // recordPurchase adds to storeOwned, which queryInventoryAsync later reports as owned; the
        // empty payload is the developerPayload.
        Purchase owned = IabHelper.recordPurchase("b", "");
        JSCall.initIAP("a,b");
        idle();
        List<String> calls = sent();
        // Exactly two lines: product details first, then the owned purchases.
        assertEquals(2, calls.size());
        JSONObject details = new JSONObject(calls.get(0).substring("Bridge.onResponseProductDetails ".length()));
        assertEquals(DETAILS_A, details.getString("a"));
        assertEquals(DETAILS_B, details.getString("b"));

        JSONObject purchases = lastSent("Bridge.onPurchaseSuccess");
        assertEquals(1, purchases.getInt("result"));
        assertEquals(1, purchases.getInt("num"));
        assertEquals("b", purchases.getString("productId0"));
        assertEquals(owned.getOriginalJson(), purchases.getString("data0"));
        assertEquals("", purchases.getString("signature0"));
    }

    @Test
    public void initIapSendsNoDetailsWhenOneProductIsUnknown() throws Exception {
        JSCall.initIAP("a,b");
        idle();
        // "b" is not in storeProducts, so querySkuDetails leaves it out, and the test expects
        // nothing to be sent at all, not even the owned purchases.
        assertEquals(0, sent().size());
    }

    @Test
    public void buyItemAnswersUnpaidPaidAndWaiting() throws Exception {
        JSCall.buyItem("a");
        idle();
        // Before initIAP, a purchase request produces no answer.
        assertEquals(0, sent().size());

        JSCall.initIAP("a");
        idle();
        JSCall.buyItem("a");
        idle();
        // An unpaid purchase, answered as cancelled, reaches the script as result 4.
        assertEquals(4, lastSent("Bridge.onPurchaseSuccess").getInt("result"));

        // launchPurchaseFlow reads and clears this, so only the next purchase is paid.
        IabHelper.payNextPurchase = true;
        JSCall.buyItem("a");
        idle();
        JSONObject paid = lastSent("Bridge.onPurchaseSuccess");
        assertEquals(1, paid.getInt("result"));
        assertEquals(1, paid.getInt("num"));
        assertEquals("a", paid.getString("productId0"));
        assertEquals(1, IabHelper.storeOwned.size());

        // No idle follows, so result 2 is sent during buyItem while the consume answer is still
        // waiting in the looper.
        GameBilling.instance().onConsumeItem(IabHelper.storeOwned.get(0));
        JSCall.buyItem("a");
        assertEquals(2, lastSent("Bridge.onPurchaseSuccess").getInt("result"));
    }

    @Test
    public void consumesRunOneAfterTheOther() {
        Purchase first = IabHelper.recordPurchase("a", "");
        Purchase second = IabHelper.recordPurchase("b", "");
        JSCall.initIAP("a");
        idle();
        // The second consume is queued behind the first; after idle both are answered, the queue
        // is empty, and the "answer" log lines, written only with debug logging on, show "a"
        // consumed before "b".
        GameBilling.instance().onConsumeItem(first);
        GameBilling.instance().onConsumeItem(second);
        idle();
        assertEquals(0, IabHelper.storeOwned.size());
        assertEquals(0, GameBilling.instance().queueConsume.size());
        List<String> answers = logs(IabHelper.TAG);
        assertTrue(answers.indexOf("answer consume a") < answers.indexOf("answer consume b"));
    }

    @Test
    public void openBillingQueriesAgainAndTheActivityForwardsToTheHelper() throws Exception {
        IabHelper.recordPurchase("a", "");
        JSCall.initIAP("a");
        idle();
        List<String> atSetup = sent();
        GameBilling.instance().onOpenBilling();
        idle();
        // onOpenBilling must repeat exactly the lines sent at setup, in the same order.
        assertEquals(atSetup, sent().subList(atSetup.size(), sent().size()));
        assertEquals("a", lastSent("Bridge.onPurchaseSuccess").getString("productId0"));

        controller.get().onActivityResult(GameBilling.IAP_REQUEST_CODE, 0, null);
        // The helper logs this line only when debug logging is on, so the test also expects
        // GameBilling to turn it on.
        assertTrue(logs(IabHelper.TAG).contains("handleActivityResult " + GameBilling.IAP_REQUEST_CODE + " 0"));

        // Once the activity is gone, the helper's answers stop.
        JSCall.buyItem("a");
        // The purchase answer is already posted, but destroy is expected to dispose the helper, so
        // answer() drops it and the count stays at twice the setup lines.
        controller.destroy();
        idle();
        assertEquals(2 * atSetup.size(), sent().size());
    }
}
