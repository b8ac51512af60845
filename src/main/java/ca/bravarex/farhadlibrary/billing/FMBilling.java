/*
 * Singleton that links the app's main activity to FMBillingManager for in-app purchases.
 * setActivity must run first, because it creates the manager that processActivityResumed,
 * getSkuDetails and makePurchase all call. Purchase updates from the manager are rebroadcast
 * through FMNotification, one per purchase and carrying its SKU. SKU lookups report back through
 * FMBillingSkuDetailResult.
 */
package ca.bravarex.farhadlibrary.billing;

import android.support.annotation.NonNull;

import ca.bravarex.farhadlibrary.FMDictionary;
import ca.bravarex.farhadlibrary.FMMainActivity;
import ca.bravarex.farhadlibrary.FMNotification;
import ca.bravarex.farhadlibrary.L4A;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class FMBilling {
    private static final FMBilling ourInstance = new FMBilling();

    public static FMBilling getInstance() {
        return ourInstance;
    }

    private FMBilling() {
    }

    /**
     * Along every path of getSkuDetails' response handler, exactly one of these two methods is
     * called, once.
     */
    public interface FMBillingSkuDetailResult {
        void onSuccess(SkuDetails skuDetails);
        void onError(int errorCode, String errorMessage);
    }

    private FMMainActivity mActivity = null;
    private FMBillingManager mBillingManager;

    /**
     * Each call builds a new manager bound to the given activity, replacing the one held before.
     */
    public void setActivity(FMMainActivity activity) {
        this.mActivity = activity;
        this.mBillingManager = new FMBillingManager(mActivity, new FMBillingManager.BillingUpdatesListener() {
            @Override
            public void onBillingClientSetupFinished() {

            }

            @Override
            public void onConsumeFinished(String token, int result) {

            }

            @Override
            public void onPurchasesUpdated(List<Purchase> purchases) {
                // Posts one FM_PURCHASE_FINISHED_NOTIFICATION per purchase, with the SKU under the
                // key "sku".
                for (Purchase purchase : purchases) {
                    FMNotification.getInstance().post(L4A.FM_PURCHASE_FINISHED_NOTIFICATION,
                            new FMDictionary("sku", purchase.getSku()));
                }
            }
        });
    }

    /**
     * Re-queries purchases only when the manager's client reports OK. Calling this before
     * setActivity throws, since mBillingManager is still null.
     */
    public void processActivityResumed() {
        if (mBillingManager.getBillingClientResponseCode() == BillingResponse.OK) {
            mBillingManager.queryPurchases();
        }
    }

    /**
     * Queries a single in-app SKU and picks the entry whose id matches exactly. Error codes: 40142
     * for a non-OK response, 40143 for a null or empty list, 40144 when no returned entry has the
     * requested id.
     */
    public void getSkuDetails(final String skuID, @NonNull final FMBillingSkuDetailResult listenerResult) {
        List<String> skuList = new ArrayList<>();
        skuList.add(skuID);

        mBillingManager.querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int skuResultResponseCode, List<SkuDetails> skuDetailsArray) {
                // Logged at error level on every response, including OK.
                L4A.NSLOG_ERROR("responseCode -> " + skuResultResponseCode);

                if (skuResultResponseCode != BillingResponse.OK) {
                    listenerResult.onError(40142, "Unable to get in-app purchase details.");
                    return;
                }

                if (skuDetailsArray == null || skuDetailsArray.size() == 0) {
                    listenerResult.onError(40143, "Unable to get in-app purchase details.");
                    return;
                }

                for (SkuDetails skuDetails : skuDetailsArray) {
                    if (skuDetails.getSku() != null && skuDetails.getSku().equals(skuID)) {
                        listenerResult.onSuccess(skuDetails);
                        return;
                    }
                }

                listenerResult.onError(40144, "Unable to get in-app purchase details.");
            }
        });
    }

    /**
     * The outcome comes back not as a return value but later, as a purchase notification through
     * the listener set in setActivity.
     */
    public void makePurchase(String skuID) {
        mBillingManager.initiatePurchaseFlow(skuID, BillingClient.SkuType.INAPP);

    }
}
