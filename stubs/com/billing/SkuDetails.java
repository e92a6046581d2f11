// Part of the stand-in for the Play billing helper: a product's details as the store's JSON.
package com.billing;

public class SkuDetails {
    String mJson;

    SkuDetails(String json) {
        mJson = json;
    }
}
