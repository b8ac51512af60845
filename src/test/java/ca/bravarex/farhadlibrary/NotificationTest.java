/*
 * Robolectric tests of the notification singleton. They cover listeners registered by owner and
 * name; posts with no payload, with a Parcelable or with a Serializable; replacing a listener;
 * unregistering; and the global switch. Delivery goes through the main looper, so every post is
 * followed by idling it. The singleton outlives each test, so cleanUp turns delivery back on and
 * removes both owners.
 */
package ca.bravarex.farhadlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * Each delivery is recorded as who:name and cleared before every post.
     */
    private final List<String> received = new ArrayList<>();
    private Parcelable lastParcel;
    private Serializable lastSerializable;
    private final Object first = new Object();
    private final Object second = new Object();

    /**
     * Builds a listener that records its label and keeps the last payloads for later checks.
     */
    private FMNotification.OnNotificationListener listener(final String who) {
        return new FMNotification.OnNotificationListener() {
            @Override
            public void newNotificationReceived(String name, Parcelable parcel, Serializable serializable) {
                received.add(who + ":" + name);
                lastParcel = parcel;
                lastSerializable = serializable;
            }
        };
    }

    /**
     * Clears the record, posts, then idles the main looper so the deliveries queued there run
     * before the asserts.
     */
    private void post(Runnable post) {
        received.clear();
        post.run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void cleanUp() {
        // Delivery is turned back on first, because a test turns it off and later tests would
        // otherwise receive nothing.
        FMNotification.getInstance().setNotificationsEnabled(true);
        FMNotification.getInstance().unregister(first);
        FMNotification.getInstance().unregister(second);
    }

    @Test
    public void postsReachTheListenersOfTheirNameWithTheirPayload() {
        FMNotification n = FMNotification.getInstance();
        n.register(first, "N1", listener("first"));
        n.register(second, "N1", listener("second"));
        n.register(second, "N2", listener("second"));

        // N1 has two owners, so there are two deliveries, and with no payload the parcel is null.
        post(() -> n.post("N1"));
        assertEquals(2, received.size());
        assertNull(lastParcel);

        // Only second listens to N2, and the dictionary arrives as the Parcelable argument.
        post(() -> n.post("N2", new FMDictionary("k", "v")));
        assertEquals(1, received.size());
        assertEquals("v", ((FMDictionary) lastParcel).objectForKey("k").getString());

        // The cast picks the Serializable overload; a plain String is then delivered the same way.
        post(() -> n.post("N2", (Serializable) "data"));
        assertEquals("data", lastSerializable);
        post(() -> n.post("N2", "text"));
        assertEquals("text", lastSerializable);

        // A second registration of the same owner replaces its listener.
        n.register(first, "N1", listener("again"));
        post(() -> n.post("N1"));
        // Still two deliveries: first's old listener is gone, and exactly one delivery carries the
        // label again.
        assertEquals(2, received.size());
        assertEquals(1, received.stream().filter(r -> r.startsWith("again")).count());
    }

    @Test
    public void unregisterAndDisableStopDelivery() {
        FMNotification n = FMNotification.getInstance();
        n.register(first, "N3", listener("first"));
        n.register(first, "N4", listener("first"));
        n.register(second, "N3", listener("second"));

        // This removes only second's N3 registration and leaves first's.
        n.unregister(second, "N3");
        post(() -> n.post("N3"));
        assertEquals(1, received.size());

        // Unregistering by owner alone drops every name that owner held.
        n.unregister(first);
        post(() -> n.post("N3"));
        post(() -> n.post("N4"));
        assertEquals(0, received.size());

        // A listener may unregister itself while it is called.
        n.register(second, "N4", (name, parcel, serializable) -> n.unregister(second, "N4"));
        // first still receives N4 even though the lambda removes second during the same post.
        n.register(first, "N4", listener("first"));
        post(() -> n.post("N4"));
        assertEquals(1, received.size());

        // While disabled, posts reach no listener, though the registrations remain.
        n.setNotificationsEnabled(false);
        post(() -> n.post("N4"));
        assertEquals(0, received.size());
    }
}
