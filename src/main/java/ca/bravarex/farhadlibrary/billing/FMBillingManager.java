/*
 * Creates the billing client in the constructor and starts connecting at once. When setup succeeds
 * it tells the listener and queries owned in-app purchases, which reach the listener's
 * onPurchasesUpdated. Purchases made later through initiatePurchaseFlow come back to this object,
 * since it is registered as the client's purchases listener, and go on to the same listener
 * method. The last setup or disconnect result is kept so callers can check the connection before
 * querying.
 */
package ca.bravarex.farhadlibrary.billing;

import ca.bravarex.farhadlibrary.FMMainActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

/**
 * Owns the billing client of one activity: connects at creation, reports owned purchases, and
 * passes queries and purchase requests on to the client.
 */
public class FMBillingManager implements PurchasesUpdatedListener {

    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();
        void onConsumeFinished(String token, int result);
        void onPurchasesUpdated(List<Purchase> purchases);
    }

    private final FMMainActivity mActivity;
    private final BillingUpdatesListener mListener;
    private final BillingClient mBillingClient;
    /**
     * Starts as SERVICE_DISCONNECTED, so the manager reads as disconnected until the client's
     * setup callback reports a code.
     */
    private int mBillingClientResponseCode = BillingResponse.SERVICE_DISCONNECTED;

    public FMBillingManager(FMMainActivity activity, BillingUpdatesListener listener) {
        mActivity = activity;
        mListener = listener;
        mBillingClient = BillingClient.newBuilder(activity).setListener(this).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // Stored for every result, not only OK, so a failed setup keeps its error code;
                // the listener hears nothing in that case.
                mBillingClientResponseCode = responseCode;
                if (responseCode == BillingResponse.OK) {
                    mListener.onBillingClientSetupFinished();
                    queryPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                mBillingClientResponseCode = BillingResponse.SERVICE_DISCONNECTED;
            }
        });
    }

    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    public void queryPurchases() {
        // Synchronous query of in-app purchases only; a response other than OK is dropped without
        // telling the listener.
        Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (result.getResponseCode() == BillingResponse.OK) {
            mListener.onPurchasesUpdated(result.getPurchasesList());
        }
    }

    public void querySkuDetailsAsync(String itemType, List<String> skuList, SkuDetailsResponseListener listener) {
        // Results go straight to the caller's listener, not to BillingUpdatesListener; itemType is
        // a BillingClient.SkuType value.
        mBillingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build(), listener);
    }

    public void initiatePurchaseFlow(String skuId, String billingType) {
        // The code returned by launchBillingFlow is not checked; the outcome arrives later in
        // onPurchasesUpdated below.
        mBillingClient.launchBillingFlow(mActivity, BillingFlowParams.newBuilder().setSku(skuId).setType(billingType).build());
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Cancelled or failed flows, and an OK with a null list, are not passed on, so the
        // listener sees only successful purchase lists.
        if (responseCode == BillingResponse.OK && purchases != null) {
            mListener.onPurchasesUpdated(purchases);
        }
    }
}
