// Stand-in for the permissions manager library (not served): answers a permission request from
// the platform's own permission check.
package net.ralphpina.permissionsmanager;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.concurrent.Callable;

import rx.Observable;

public class PermissionsManager {

    private static PermissionsManager sInstance;
    private final Application mApplication;

    private PermissionsManager(Application application) {
        mApplication = application;
    }

    public static void init(Application application) {
        sInstance = new PermissionsManager(application);
    }

    public static PermissionsManager get() {
        return sInstance;
    }

    public Observable<PermissionsResult> requestMicrophonePermission() {
        return Observable.fromCallable(new Callable<PermissionsResult>() {
            @Override
            public PermissionsResult call() {
                // This only checks the current grant and never asks the user, unlike the library,
                // which requests the permission.
                return new PermissionsResult(ContextCompat.checkSelfPermission(mApplication,
                        Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
            }
        });
    }
}
