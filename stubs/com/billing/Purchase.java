// Part of the stand-in for the Play billing helper: a purchase as the store records it. The
// stand-in store can't sign, so the signature is empty.
package com.billing;

import org.json.JSONObject;

public class Purchase {
    private final JSONObject mJson;

    Purchase(JSONObject json) {
        mJson = json;
    }

    public String getSku() {
        return mJson.optString("productId");
    }

    public String getOrderId() {
        return mJson.optString("orderId");
    }

    public String getDeveloperPayload() {
        return mJson.optString("developerPayload");
    }

    public String getOriginalJson() {
        return mJson.toString();
    }

    /**
     * Always empty here, while the helper's Purchase returns the signature the store sent.
     */
    public String getSignature() {
        return "";
    }
}
