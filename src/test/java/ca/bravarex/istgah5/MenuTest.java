package ca.bravarex.istgah5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import ca.bravarex.istgah5.core.FA;
import ca.bravarex.istgah5.dialogs.FA_1050_02_DialogConfirm;
import ca.bravarex.istgah5.menu.FA_1080_ContactFragment;
import ca.bravarex.istgah5.menu.FA_1081_ContactFormFragment;
import ca.bravarex.istgah5.menu.FA_1082_VoiceMessageFragment;
import ca.bravarex.istgah5.menu.FA_1083_AboutFragment;
import ca.bravarex.istgah5.menu.FA_1084_SignFragment;
import ca.bravarex.istgah5.screens.FA_1001_MainScreenFragment;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

public class MenuTest extends AppTestBase {

    /**
     * Open needs all three at once: shim shown, menu holder shown and the main page slid right, so
     * a half-run animation fails it.
     */
    private boolean menuOpen() {
        return view(R.id.m_1000_shim_view).getVisibility() == View.VISIBLE
                && view(R.id.m_1000_menuHolder).getVisibility() == View.VISIBLE
                && view(R.id.m_1000_mainPage).getTranslationX() > 0;
    }

    /**
     * Closed checks the exact resting states: the shim GONE but the holder only INVISIBLE, and no
     * slide left on the main page.
     */
    private boolean menuClosed() {
        return view(R.id.m_1000_shim_view).getVisibility() == View.GONE
                && view(R.id.m_1000_menuHolder).getVisibility() == View.INVISIBLE
                && view(R.id.m_1000_mainPage).getTranslationX() == 0;
    }

    @Test
    public void menuSlidesOpenAndClosesOnTheShimOrAConfigurationChange() {
        launchAndWaitForList();
        click(R.id.m_1001_menuButton);
        assertTrue(menuOpen());
        // No shown menu text may contain "{", so every menu label has been filled in before the
        // menu opens.
        assertFalse(String.join("|", shownTexts(view(R.id.m_1000_menuHolder))).contains("{"));
        click(R.id.m_1000_shim_view);
        assertTrue(menuClosed());

        click(R.id.m_1001_menuButton);
        assertTrue(menuOpen());
        // A copy of the current configuration is enough to make the activity close an open menu;
        // the 700 ms idle lets the close run.
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        idle(700);
        assertTrue(menuClosed());
    }

    @Test
    public void eachMenuEntryClosesTheMenuAndOpensItsScreen() {
        launchAndWaitForList();
        // entries and screens are paired by index, so both arrays must keep the same length and
        // order.
        int[] entries = {R.id.m_1070_contact_button, R.id.m_1070_voice_message_button, R.id.m_1070_about_button, R.id.m_1070_sign_button};
        Class<?>[] screens = {FA_1080_ContactFragment.class, FA_1082_VoiceMessageFragment.class, FA_1083_AboutFragment.class, FA_1084_SignFragment.class};
        for (int i = 0; i < entries.length; i++) {
            click(R.id.m_1001_menuButton);
            click(entries[i]);
            assertTrue(menuClosed());
            // The cast cannot be checked because screens holds Class<?>; every element is a
            // Fragment subclass.
            @SuppressWarnings("unchecked")
            Class<? extends Fragment> screen = (Class<? extends Fragment>) screens[i];
            assertNotNull(fragmentOf(screen));
            // Back is ignored on the sign screen while m_1084_closeButton is disabled, so wait for
            // it first; screens without that button pass at once.
            waitUntil(() -> fragmentOf(screen).getView().findViewById(R.id.m_1084_closeButton) == null
                    || fragmentOf(screen).getView().findViewById(R.id.m_1084_closeButton).isEnabled());
            pressBack();
            waitUntil(() -> fragmentOf(screen) == null);
        }
    }

    /**
     * A minimal resolver entry so the package manager reports a handler for an intent; the names
     * only need to differ.
     */
    private ResolveInfo handler(String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = name;
        info.activityInfo.name = name + ".Main";
        return info;
    }

    @Test
    public void rateOpensTheStoreOrElseItsWebPage() {
        launchAndWaitForList();
        // With checkActivities on, starting an intent that no activity handles throws, so rate
        // must pick a URI that resolves.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=ca.bravarex.istgah5");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), handler("browser"));

        click(R.id.m_1001_menuButton);
        click(R.id.m_1070_rate_button);
        // With only the web page resolvable, rate falls back to it.
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());

        Uri market = Uri.parse("market://details?id=ca.bravarex.istgah5");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, market), handler("store"));
        // Once the market URI resolves too, it is chosen over the web page.
        activity.showRateInPlayStore();
        assertEquals(market, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void contactSwitchesImagesAndSendsTheFormToTheChosenRecipient() throws Exception {
        launchAndWaitForList();
        activity.showContactUs();
        idle(700);
        View rpf = view(R.id.m_1080_image_rpf);
        View dev = view(R.id.m_1080_image_dev);
        // Before a segment is picked, rpf sits at 0 and dev one full holder width to the right;
        // picking dev shifts both left by that width.
        int width = view(R.id.m_1080_icon_holder).getWidth();
        assertEquals(0, rpf.getTranslationX(), 0);
        assertEquals(width, dev.getTranslationX(), 0);

        click(R.id.m_1080_segment_dev);
        assertEquals(-width, rpf.getTranslationX(), 0);
        assertEquals(0, dev.getTranslationX(), 0);

        click(R.id.m_1080_contact_button);
        assertNotNull(fragmentOf(FA_1081_ContactFormFragment.class));
        // An empty message is refused by the server: the form stays with an error.
        ((EditText) view(R.id.m_1081_email_text)).setText("listener@example.org");
        click(R.id.m_1081_send_button);
        Dialog error = waitForDialog().getDialog();
        assertTrue(shownTexts(error.findViewById(R.id.m_1050_01_root)).contains(activity.getString(R.string.contact_result_error)));
        error.findViewById(R.id.m_1050_01_okButton).performClick();
        idle(300);
        assertTrue(view(R.id.m_1081_send_button).isEnabled());

        // Counted before sending because MESSAGES_DIR may already hold messages; the stub server
        // names each stored message after its recipient.
        int stored = messages("contact-dev-");
        ((EditText) view(R.id.m_1081_message_text)).setText("Hello from a listener");
        click(R.id.m_1081_send_button);
        Dialog thanks = waitForDialog().getDialog();
        assertTrue(shownTexts(thanks.findViewById(R.id.m_1050_01_root)).contains(activity.getString(R.string.contact_result_ok)));
        waitUntil(() -> fragmentOf(FA_1081_ContactFormFragment.class) == null);
        assertEquals(stored + 1, messages("contact-dev-"));
        // A successful send keeps the typed address for the next form.
        assertEquals("listener@example.org", ca.bravarex.istgah5.core.FASettings.GET("FA_SETTING_EMAIL"));
        assertNotNull(fragmentOf(FA_1080_ContactFragment.class));

        click(R.id.m_1080_segment_rpf);
        click(R.id.m_1080_contact_button);
        ((EditText) view(R.id.m_1081_message_text)).setText("To the station");
        // No dialog is awaited for this send, so the new message file is what the test waits for.
        int storedRpf = messages("contact-rpf-");
        click(R.id.m_1081_send_button);
        waitUntil(() -> messages("contact-rpf-") == storedRpf + 1);
    }

    /**
     * Counts stored messages whose name starts with prefix; listFiles gives null when the
     * directory is missing, which counts as 0.
     */
    private static int messages(String prefix) {
        File[] files = StubServer.MESSAGES_DIR.listFiles((dir, name) -> name.startsWith(prefix));
        return files == null ? 0 : files.length;
    }

    @Test
    public void aboutShowsTheFeedsAboutText() {
        launchAndWaitForList();
        activity.showAbout();
        idle(700);
        assertEquals(FA.feedManager.getFeedAboutPage(), text(R.id.m_1083_text));
        // Checks the text itself, so an empty about page on both sides cannot pass.
        assertTrue(text(R.id.m_1083_text).startsWith("A weekly radio programme"));
        click(R.id.m_1083_closeButton);
        assertNull(fragmentOf(FA_1083_AboutFragment.class));
    }

    @Test
    public void backReachesOnlyTheTopScreenAndDialogsSwallowIt() {
        launchAndWaitForList();
        activity.showContactUs();
        idle(700);
        click(R.id.m_1080_contact_button);
        pressBack();
        waitUntil(() -> fragmentOf(FA_1081_ContactFormFragment.class) == null);
        assertNotNull(fragmentOf(FA_1080_ContactFragment.class));
        pressBack();
        waitUntil(() -> fragmentOf(FA_1080_ContactFragment.class) == null);
        assertNotNull(fragmentOf(FA_1001_MainScreenFragment.class));
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // Back on the main screen moves the task to the back instead of finishing the activity.
        pressBack();
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        FA_1050_02_DialogConfirm.ShowMessage("Title", "Message", null);
        Dialog dialog = waitForDialog().getDialog();
        // A confirm dialog consumes back and stays shown.
        assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(dialog.isShowing());
        FA.shared.ShowMessage("Title", "Message");
        idle(300);
        // The message dialog, found by its tag, also consumes back.
        assertTrue(((android.support.v4.app.DialogFragment) fragment("message_dialog_tag")).getDialog()
                .dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }
}
