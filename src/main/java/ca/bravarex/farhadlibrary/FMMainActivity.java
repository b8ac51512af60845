/*
 * Registers itself with the FMBilling singleton on create, tells it on each resume, and turns the
 * back key into a notification.
 */
package ca.bravarex.farhadlibrary;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import ca.bravarex.farhadlibrary.billing.FMBilling;

public class FMMainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(null);
        FMBilling.getInstance().setActivity(this);
    }

    @Override
    public void onBackPressed() {
        FMNotification.getInstance().post(L4A.FM_BACK_KEY_PRESSED_NOTIFICATION);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FMBilling.getInstance().processActivityResumed();
    }
}
