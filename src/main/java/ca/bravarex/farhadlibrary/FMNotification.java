/*
 * Delivers named notifications through Android's LocalBroadcastManager to listeners kept per name
 * and per owner object. register stores a listener under a name and registers the one shared
 * receiver for that name the first time the name is seen. Each post method builds an Intent whose
 * action is the name, tags it with a "notification-type" extra and attaches the payload. The
 * receiver reads that tag back, picks out the payload and calls every listener stored for the
 * name. All broadcasting goes through FarhadLibrary's application context, so InitWithApplication
 * must have run first.
 */
package ca.bravarex.farhadlibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FMNotification {

    // Instantiate FMNotification
    private static final FMNotification ourInstance = new FMNotification();
    /**
     * Single shared instance; the private constructor keeps it the only one, so every caller
     * shares mObjects and mEnabled.
     */
    public static FMNotification getInstance() {
        return ourInstance;
    }

    // Properties
    private boolean mEnabled = true;
    /**
     * The same receiver object serves every name; each new name adds one more IntentFilter
     * registration for it.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // If notifications are disabled then don't do anything
            if (mEnabled == false) return;

            // Get the name of the Notification
            String Name = intent.getAction();

            // If no trigger was matched for this name, return without doing anything
            if (Name == null || mObjects.containsKey(Name) == false)
                return;

            // Get the Parcelable or Serializable object from the notification
            String notificationType = intent.getStringExtra("notification-type");
            // Both payloads start as null, so an unknown or missing type delivers (name, null,
            // null).
            Parcelable parcel = null;
            Serializable serializable = null;
            // A type of "none" leaves both payloads null; string data posted with post(name, data)
            // arrives as the serializable payload.
            if (notificationType != null) {
                // These tags must match exactly the strings the post methods put under
                // "notification-type".
                if (notificationType.equals("parcel"))
                    parcel = intent.getParcelableExtra("parcel");
                if (notificationType.equals("serialize"))
                    serializable = intent.getSerializableExtra("serialize");
                if (notificationType.equals("string-data"))
                    serializable = intent.getStringExtra("string-data");
            }

            // Call all listeners, over a copy so a listener may unregister itself
            for (OnNotificationListener listener : new ArrayList<>(mObjects.get(Name).values()))
                listener.newNotificationReceived(Name, parcel, serializable);
        }
    };
    /**
     * Name to (owner object to listener): each owner holds at most one listener per name, found by
     * the owner's equals and hashCode.
     */
    private Map<String, Map<Object, OnNotificationListener>> mObjects =
            new HashMap<String, Map<Object, OnNotificationListener>>();

    private FMNotification() {
        // Prevent the object from being instantiated
    }

    // Interface
    public interface OnNotificationListener {
        void newNotificationReceived(String name, Parcelable parcel, Serializable serializable);
    }

    /**
     * Example: register(a, "X", l1) then register(b, "X", l2) registers the receiver once for "X"
     * and leaves "X" mapped to {a: l1, b: l2}.
     */
    public void register(Object object, String Name, OnNotificationListener onNotificationListener) {
        if (mObjects.containsKey(Name) == false) {
            mObjects.put(Name, new HashMap<Object, OnNotificationListener>());
            LocalBroadcastManager.getInstance(FarhadLibrary.getInstance().getApplicationContext())
                    .registerReceiver(mMessageReceiver, new IntentFilter(Name));
        }
        // Registering the same owner again under a name replaces its earlier listener instead of
        // adding a second.
        mObjects.get(Name).put(object, onNotificationListener);

    }

    /**
     * Removes only the owner's entry; the name's map and receiver registration remain, so a later
     * register for the name just adds to the map. An unknown name or owner does nothing.
     */
    public void unregister(Object object, String name) {
        if (mObjects.containsKey(name)) {

            Map<Object, OnNotificationListener> observers = mObjects.get(name);

            // Remove the observer
            if (observers.containsKey(object)) {
                observers.remove(object);
            }
        }
    }

    /**
     * Safe to loop over keySet here because unregister(object, key) changes only the inner maps,
     * never the outer key set.
     */
    public void unregister(Object object) {
        for (String key : mObjects.keySet()) {
            unregister(object, key);
        }
    }

    /**
     * No payload: listeners receive null for both the parcel and the serializable.
     */
    public void post(String name) {
        Intent intent = new Intent(name);
        intent.putExtra("notification-type", "none");
        LocalBroadcastManager.getInstance(FarhadLibrary.getInstance().getApplicationContext())
                .sendBroadcast(intent);
    }

    /**
     * The receiver hands this String to listeners as the serializable argument.
     */
    public void post(String name, String data) {
        Intent intent = new Intent(name);
        intent.putExtra("notification-type", "string-data");
        intent.putExtra("string-data", data);
        LocalBroadcastManager.getInstance(FarhadLibrary.getInstance().getApplicationContext())
                .sendBroadcast(intent);
    }

    public void post(String name, Parcelable parcel) {
        Intent intent = new Intent(name);
        intent.putExtra("notification-type", "parcel");
        intent.putExtra("parcel", parcel);
        LocalBroadcastManager.getInstance(FarhadLibrary.getInstance().getApplicationContext())
                .sendBroadcast(intent);
    }

    public void post(String name, Serializable serializable) {
        Intent intent = new Intent(name);
        intent.putExtra("notification-type", "serialize");
        intent.putExtra("serialize", serializable);
        LocalBroadcastManager.getInstance(FarhadLibrary.getInstance().getApplicationContext())
                .sendBroadcast(intent);
    }

    /**
     * Checked when a broadcast is delivered, not when it is posted, so anything arriving while
     * disabled is dropped rather than held.
     */
    public void setNotificationsEnabled(boolean notificationsEnabled) {
        mEnabled = notificationsEnabled;
    }
}
