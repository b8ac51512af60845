/*
 * Robolectric tests of the navigation controller and modal fragments. They cover presenting,
 * pushing, popping, popping to root and dismissing; the library's modal stack kept in step with
 * those moves; back-key notifications reaching only the top modal; and a double removal that must
 * not crash. Each test hosts its screens in a fresh FrameLayout of a new FragmentActivity. The
 * library singleton and the static BACKS list outlive each test, so host empties both before every
 * one.
 */
package ca.bravarex.farhadlibrary.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ca.bravarex.farhadlibrary.FMNotification;
import ca.bravarex.farhadlibrary.FarhadLibrary;
import ca.bravarex.farhadlibrary.L4A;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Tags or hash codes of the pages that got the back call, in order; it is static so the nested
     * Page class can reach it.
     */
    static final List<String> BACKS = new ArrayList<>();

    /**
     * Public and static so the fragment manager can recreate it; its view is an empty frame.
     */
    public static class Page extends FMModalFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new FrameLayout(inflater.getContext());
        }

        @Override
        public void onBackButtonClicked() {
            // Untagged pages are recorded by hashCode so tests can tell which instance got the
            // back call.
            BACKS.add(getTag() == null ? String.valueOf(hashCode()) : getTag());
        }
    }

    private ViewGroup holder;
    private FragmentManager fm;

    @Before
    public void host() throws Exception {
        BACKS.clear();
        // Reflection empties the singleton's private modal list, so pages from earlier tests
        // cannot be on top.
        Field modals = FarhadLibrary.class.getDeclaredField("mModalFragments");
        modals.setAccessible(true);
        ((List<?>) modals.get(FarhadLibrary.getInstance())).clear();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        holder = new FrameLayout(activity);
        // The holder is given an id because fragment containers are found by id.
        holder.setId(View.generateViewId());
        activity.setContentView(holder);
        fm = activity.getSupportFragmentManager();
    }

    /** Lets animations end and the library take a closed screen off its modal stack. */
    private void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Thread.sleep(200);
    }

    private boolean shown(FMModalFragment page) {
        // Shown means added, placed directly in the holder and visible; a page that has another
        // pushed over it stays added but is invisible.
        return page.isAdded() && page.getView().getParent() == holder && page.getView().getVisibility() == View.VISIBLE;
    }

    @Test
    public void controllerPresentsPushesPopsAndDismisses() throws Exception {
        Page root = new Page();
        Page a = new Page();
        Page b = new Page();
        FMNavigationController nav = new FMNavigationController(holder, fm, root);
        // modalPresent shows the root and puts it on the modal stack.
        nav.modalPresent(null);
        settle();
        assertTrue(shown(root));

        nav.push(a, true, null);
        settle();
        assertTrue(shown(a));
        // The page below stays attached but INVISIBLE.
        assertEquals(View.INVISIBLE, root.getView().getVisibility());
        nav.push(b, true, null);
        settle();
        assertSame(b, nav.getTopFragment());
        // Each pushed page becomes the library's last modal, so back presses go to it.
        assertSame(b, FarhadLibrary.getInstance().getLastModalFragment());

        nav.pop(true, null);
        settle();
        assertFalse(b.isAdded());
        assertTrue(shown(a));
        // Popping hands the top of the modal stack back to the page below.
        assertSame(a, FarhadLibrary.getInstance().getLastModalFragment());

        nav.push(b, true, null);
        settle();
        final boolean[] done = {false};
        // popToRoot removes every page above the root and calls the completion once they are gone.
        nav.popToRoot(true, dic -> done[0] = true);
        settle();
        assertTrue(done[0]);
        assertFalse(a.isAdded());
        assertFalse(b.isAdded());
        assertTrue(shown(root));

        // The root is never popped.
        nav.pop(true, null);
        settle();
        assertTrue(shown(root));

        // Dismissing takes the whole stack away, the screens under the top one too.
        Page c = new Page();
        nav.push(c, true, null);
        settle();
        // Dismissing removes the root and the pushed pages alike and leaves the holder empty.
        nav.modalDismiss(null);
        settle();
        assertFalse(root.isAdded());
        assertFalse(c.isAdded());
        assertEquals(0, holder.getChildCount());
    }

    @Test
    public void aSecondQuickRemovalOfTheLastModalDoesNoHarm() throws Exception {
        final List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions, including any from the delayed removal, are collected rather than
        // failing the run; the old handler is put back in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            FarhadLibrary.getInstance().addModalFragment(new Page());
            FarhadLibrary.getInstance().removeLastModalFragment();
            // Two removals for one page: the second must neither throw later nor remove anything
            // else.
            FarhadLibrary.getInstance().removeLastModalFragment();
            Thread.sleep(400);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // No uncaught exception, and the stack is empty after the wait.
        assertEquals(0, crashes.size());
        assertEquals(null, FarhadLibrary.getInstance().getLastModalFragment());
    }

    @Test
    public void aModalPresentsAndDismissesItselfAndOnlyTheTopOneHearsBack() throws Exception {
        Page root = new Page();
        new FMNavigationController(holder, fm, root).modalPresent(null);
        Page modal = new Page();
        final List<String> steps = new ArrayList<>();
        // The fragment presents itself into the holder, and the completion runs once it is shown.
        modal.modalPresent(holder, fm, dic -> steps.add("presented"));
        settle();
        assertEquals(1, steps.size());
        assertTrue(shown(modal));
        assertSame(modal, FarhadLibrary.getInstance().getLastModalFragment());

        // The back-key notification goes only to the top modal, so the root records nothing.
        FMNotification.getInstance().post(L4A.FM_BACK_KEY_PRESSED_NOTIFICATION);
        settle();
        assertEquals(1, BACKS.size());
        assertEquals(String.valueOf(modal.hashCode()), BACKS.get(0));

        modal.modalDismiss(dic -> steps.add("dismissed"));
        settle();
        assertEquals(2, steps.size());
        assertFalse(modal.isAdded());
        // After dismissal the root is on top again, and it gets the next back press.
        assertSame(root, FarhadLibrary.getInstance().getLastModalFragment());

        FMNotification.getInstance().post(L4A.FM_BACK_KEY_PRESSED_NOTIFICATION);
        settle();
        assertEquals(String.valueOf(root.hashCode()), BACKS.get(1));
    }
}
