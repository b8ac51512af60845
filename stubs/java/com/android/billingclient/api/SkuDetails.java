// Stand-in for the Play billing client 1.x (a billing service, not served in this API): a product on sale.
package com.android.billingclient.api;

public class SkuDetails {

    private final String mSku;

    SkuDetails(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
