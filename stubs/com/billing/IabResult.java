// Part of the stand-in for the Play billing helper: billing services are not rebuilt here. The
// outcome of a billing call, as the store's response code.
package com.billing;

public class IabResult {
    private final int response;

    /**
     * Unlike the Play helper's IabResult, this keeps only the response code, with no message.
     */
    public IabResult(int response) {
        this.response = response;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }
}
