// Stand-in for the Play billing client 1.x (a billing service, not served in this API): purchase callbacks.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
