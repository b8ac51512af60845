package ca.bravarex.istgah5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcelable;

import ca.bravarex.farhadlibrary.FMDictionary;
import ca.bravarex.farhadlibrary.FMNotification;
import ca.bravarex.farhadlibrary.L4A;
import ca.bravarex.farhadlibrary.billing.FMBilling;
import ca.bravarex.istgah5.activity.FA_1000_MainActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BillingTest extends AppTestBase {

    private final List<String> results = new ArrayList<>();

    /**
     * Records the SKU on success and only the error code on failure.
     */
    private final FMBilling.FMBillingSkuDetailResult recorder = new FMBilling.FMBillingSkuDetailResult() {
        @Override
        public void onSuccess(SkuDetails skuDetails) {
            results.add("ok " + skuDetails.getSku());
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            results.add(String.valueOf(errorCode));
        }
    };

    @Test
    public void theStoreSellsNothingUntilATestAddsAPurchase() {
        // Before the billing client has connected, details cannot be had.
        controller = Robolectric.buildActivity(FA_1000_MainActivity.class).create();
        FMBilling.getInstance().getSkuDetails("premium", recorder);
        idle(100);
        // The codes are compared as recorded; their meaning is not checked here.
        assertEquals("[40142]", results.toString());

        controller.start().resume();
        idle(100);
        activity = controller.get();
        FMBilling.getInstance().getSkuDetails("premium", recorder);
        idle(100);
        // Once connected the request still fails, with a different code, as no product is listed.
        assertEquals("[40142, 40143]", results.toString());

        final List<String> bought = new ArrayList<>();
        FMNotification.getInstance().register(this, L4A.FM_PURCHASE_FINISHED_NOTIFICATION, new FMNotification.OnNotificationListener() {
            @Override
            public void newNotificationReceived(String name, Parcelable parcel, Serializable serializable) {
                bought.add(((FMDictionary) parcel).objectForKey("sku").getString());
            }
        });
        FMBilling.getInstance().makePurchase("premium");
        idle(100);
        // Buying with nothing in the store sends no purchase notification.
        assertTrue(bought.isEmpty());

        BillingClient.addPurchaseForTest("premium");
        // The pause and resume cycle is what brings the added purchase to the listener.
        controller.pause().resume();
        idle(100);
        // Unregistering before the assertion means it happens even if the assertion fails.
        FMNotification.getInstance().unregister(this);
        assertEquals("[premium]", bought.toString());
    }
}
