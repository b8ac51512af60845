/*
 * Application class that loads a native library when the class loads. In onCreate it sets up crash
 * reporting, the helper library and the shared FA objects in a fixed order. The context comes
 * first because FAFeedManager's constructor uses it to create folders. The feed manager comes
 * before FAFeedPosition, whose save task reads FA.feedManager.
 */
package ca.bravarex.istgah5.core;

import android.support.multidex.MultiDexApplication;

import ca.bravarex.farhadlibrary.FarhadLibrary;
import ca.bravarex.farhadlibrary.L4A;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import net.ralphpina.permissionsmanager.PermissionsManager;

public class FAIstgah5 extends MultiDexApplication {

    static {
        System.loadLibrary("chilkat");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        FarhadLibrary.getInstance().InitWithApplication(this).InitIconify();

        FA.context = getApplicationContext();
        FA.shared = new FAShared();
        FA.feedManager = new FAFeedManager();
        FA.downloadManager = new FADownloadManager();
        FA.settings = new FASettings();
        FA.feedPosition = new FAFeedPosition();
        FA.player = new FAPlayer();
        PermissionsManager.init(this);


        Crashlytics.setUserIdentifier(L4A.DEVICE_UNIQUE_ID());

        L4A.NSLOG("Startup");
    }
}
