// Stand-in for the Play billing helper: billing services are not rebuilt here. It answers as the
// store would, always later on the main thread. The store knows no products and holds no
// purchases until a test's own call adds them, and every purchase ends unpaid unless a test lets
// the next one go through.
package com.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    static final String TAG = "IabHelper";

    // The store: the details JSON of each product it knows, and the purchases it holds as owned.
    static final Map<String, String> storeProducts = new HashMap<String, String>();
    static final List<Purchase> storeOwned = new ArrayList<Purchase>();
    static boolean payNextPurchase = false;
    private static int orders = 0;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean disposed = false;
    private boolean debugLog = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    // Signatures are not checked here, so the key is not used.
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        answer("setup", new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK));
            }
        });
    }

    /**
     * Here later calls are still taken and their answers dropped. The Play helper instead throws
     * IllegalStateException when used after dispose.
     */
    public void dispose() {
        disposed = true;
    }

    // Purchases are answered without an activity here, so no result is the helper's.
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (debugLog) {
            Log.d(TAG, "handleActivityResult " + requestCode + " " + resultCode);
        }
        return false;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        answer("query inventory", new Runnable() {
            public void run() {
                Inventory inv = new Inventory();
                inv.mPurchases.addAll(storeOwned);
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), inv);
            }
        });
    }

    int querySkuDetails(String itemType, Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
        for (String sku : moreSkus) {
            if (storeProducts.containsKey(sku)) {
                inv.mSkuMap.put(sku, new SkuDetails(storeProducts.get(sku)));
            }
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * The Play helper opens the store's purchase screen and answers through handleActivityResult.
     * This one ignores the activity and the request code, and an unpaid purchase comes back as
     * user-cancelled with no purchase.
     */
    public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, final String extraData) {
        final boolean paid = payNextPurchase;
        payNextPurchase = false;
        answer("purchase " + sku, new Runnable() {
            public void run() {
                if (paid) {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), recordPurchase(sku, extraData));
                } else {
                    listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED), null);
                }
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        answer("consume " + purchase.getSku(), new Runnable() {
            public void run() {
                boolean owned = storeOwned.remove(purchase);
                listener.onConsumeFinished(purchase, new IabResult(owned ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED));
            }
        });
    }

    // The store holds a paid purchase as owned, under a new order id and token.
    static Purchase recordPurchase(String sku, String developerPayload) {
        Map<String, Object> json = new HashMap<String, Object>();
        json.put("productId", sku);
        json.put("orderId", "order." + (++orders));
        json.put("purchaseToken", UUID.randomUUID().toString());
        json.put("developerPayload", developerPayload);
        Purchase purchase = new Purchase(new JSONObject(json));
        storeOwned.add(purchase);
        return purchase;
    }

    // Answers come later on the main thread, as the service's do, and stop once disposed.
    private void answer(final String what, final Runnable answer) {
        handler.post(new Runnable() {
            public void run() {
                if (!disposed) {
                    if (debugLog) {
                        Log.d(TAG, "answer " + what);
                    }
                    answer.run();
                }
            }
        });
    }
}
