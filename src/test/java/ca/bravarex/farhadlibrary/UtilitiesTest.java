/*
 * Robolectric tests of small helpers. They cover the text and number functions in L4A, time and
 * byte-size text from FAShared, setting view sizes and finding the content layout, and the library
 * singleton's font lookup, cloud key and modal stack. The modal checks use real sleeps because the
 * top of the stack is removed after a delay.
 */
package ca.bravarex.farhadlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import ca.bravarex.farhadlibrary.navigation.FMModalFragment;
import ca.bravarex.istgah5.core.FAShared;

import com.cloudrail.si.CloudRail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Test
    public void textAndNumberHelpers() {
        // NO_EMPTY falls back on null or empty text; NO_NULL falls back only on null, so empty
        // text stays.
        assertEquals("x", L4A.NO_EMPTY(null, "x"));
        assertEquals("x", L4A.NO_EMPTY("", "x"));
        assertEquals("a", L4A.NO_EMPTY("a", "x"));
        assertEquals("x", L4A.NO_NULL(null, "x"));
        assertEquals("", L4A.NO_NULL("", "x"));
        assertEquals(Long.valueOf(7), L4A.NO_NULL((Long) null, 7L));
        // CAP clamps into the range, so 5 becomes 3 and -1.5 becomes 0.
        assertEquals(3, L4A.CAP(5, 0, 3));
        assertEquals(0.0, L4A.CAP(-1.5, 0.0, 3.0), 0);
        // The mapping is linear: 45000 is 0.75 of the way through 0..60000, which gives 75 in
        // 0..100.
        assertEquals(75.0, L4A.CONVERT_RANGE(45000, 0, 60000, 0, 100), 1e-9);
        // The last piece after the separator is trimmed, so " c" gives c.
        assertEquals("c", L4A.lastComponentSeparatedBy("a.b. c", "."));
        assertNull(L4A.StringFromBytes(null));
        // A multi-byte character survives the trip to bytes and back.
        assertEquals("\u0641", L4A.StringFromBytes(L4A.BytesFromString("\u0641")));
        // 200 draws check that every value stays within 3..5.
        for (int i = 0; i < 200; i++) {
            int r = L4A.RAND(3, 5);
            assertTrue(r >= 3 && r <= 5);
        }
        // The result has only letters and digits and exactly the asked length; a length of 0 gives
        // empty text.
        assertTrue(L4A.RAND_STRING(12).matches("[a-zA-Z0-9]{12}"));
        assertEquals("", L4A.RAND_STRING(0));

        // Values are percent-decoded, and a leading question mark is ignored.
        FMDictionary query = L4A.PARSE_QUERY("a=1&b=x%20y");
        assertEquals("1", query.objectForKey("a").getString());
        assertEquals("x y", query.objectForKey("b").getString());
        assertEquals("2", L4A.PARSE_QUERY("?c=2").objectForKey("c").getString());
    }

    @Test
    public void timeAndSizeTexts() {
        FAShared shared = new FAShared();
        // 3723456 ms is 1 h 2 min 3.456 s. Two digits give 46 hundredths and one digit gives 5
        // tenths, so the fraction is rounded; 0 digits drops it.
        assertEquals("01:02:03:46", shared.getTimeString(3723456, 2));
        assertEquals("01:02:03:5", shared.getTimeString(3723456, 1));
        assertEquals("01:02:03", shared.getTimeString(3723456, 0));
        // A fraction that rounds up to a whole second stays in its own digits.
        assertEquals("00:00:01:9", shared.getTimeString(1999, 1));
        // With two digits, 99.9 hundredths likewise stops at 99.
        assertEquals("00:00:01:99", shared.getTimeString(1999, 2));
        // Hours do not wrap at a day: 90000000 ms is 25 h.
        assertEquals("25:00:00", shared.getTimeString(90000000, 0));

        // Below 1024 the size shows whole bytes, and 1536 shows as 1.50KB with two decimals. Units
        // stop at TB, so 1024 TB stays in TB.
        assertEquals("1023B", shared.getSizeString(1023));
        assertEquals("1.50KB", shared.getSizeString(1536));
        assertEquals("1.00MB", shared.getSizeString(1024L * 1024));
        assertEquals("1.00GB", shared.getSizeString(1024L * 1024 * 1024));
        assertEquals("1.00TB", shared.getSizeString(1024L * 1024 * 1024 * 1024));
        assertEquals("1024.00TB", shared.getSizeString(1024L * 1024 * 1024 * 1024 * 1024));
    }

    @Test
    public void viewSizeAndLayoutHelpers() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        LinearLayout row = new LinearLayout(activity);
        View inFrame = new View(activity);
        View inRow = new View(activity);
        frame.addView(inFrame, new FrameLayout.LayoutParams(10, 10));
        row.addView(inRow, new LinearLayout.LayoutParams(10, 10));
        frame.addView(row);
        activity.setContentView(frame);

        // FM_WIDTH and FM_HEIGHT work through the layout params of both a frame child and a
        // linear-layout child.
        L4A.FM_WIDTH(inFrame, 40);
        L4A.FM_HEIGHT(inRow, 30);
        assertEquals(40, inFrame.getLayoutParams().width);
        assertEquals(30, inRow.getLayoutParams().height);
        // Walks up from a nested view to the activity's content container; a view that is not
        // attached gives null.
        assertEquals(android.R.id.content, L4A.FM_GET_APP_LAYOUT(inRow).getId());
        assertNull(L4A.FM_GET_APP_LAYOUT(new View(activity)));
    }

    @Test
    public void libraryFindsFontsKeepsTheCloudKeyAndTheModalStack() throws Exception {
        // A font named alone is found in the icon font folder, and kept by name.
        Typeface icons = FarhadLibrary.findFont(RuntimeEnvironment.getApplication(), "fa7.ttf", null);
        // A font that was found differs from the default; the second lookup by full path gives
        // back the same instance.
        assertNotSame(Typeface.DEFAULT, icons);
        assertSame(icons, FarhadLibrary.findFont(RuntimeEnvironment.getApplication(), "iconfonts/fa7.ttf", null));
        // An unknown file or a null name falls back on Typeface.DEFAULT.
        assertSame(Typeface.DEFAULT, FarhadLibrary.findFont(RuntimeEnvironment.getApplication(), "fonts/none.ttf", null));
        assertSame(Typeface.DEFAULT, FarhadLibrary.findFont(RuntimeEnvironment.getApplication(), null, null));

        // Calls chain, and passing null afterwards leaves the key set before in place.
        FarhadLibrary.getInstance().WithCloudRail("cloud-key").WithCloudRail(null);
        assertEquals("cloud-key", CloudRail.getAppKey());

        FarhadLibrary library = FarhadLibrary.getInstance();
        FMModalFragment first = new FMModalFragment();
        FMModalFragment second = new FMModalFragment();
        library.addModalFragment(first);
        library.addModalFragment(second);
        // The newest page added is the last.
        assertSame(second, library.getLastModalFragment());
        library.removeLastModalFragment();
        // The top is taken off a moment later, so a back press in the meantime still reaches it.
        assertSame(second, library.getLastModalFragment());
        // A real wait lets the delayed removal run before the next check.
        Thread.sleep(400);
        assertSame(first, library.getLastModalFragment());
        library.removeLastModalFragment();
        Thread.sleep(400);
        // With both pages removed the stack is empty and gives null.
        assertNull(library.getLastModalFragment());
    }
}
