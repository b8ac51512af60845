package ca.bravarex.istgah5;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ca.bravarex.farhadlibrary.FarhadLibrary;
import ca.bravarex.farhadlibrary.recyclerview.FMTableView;
import ca.bravarex.istgah5.activity.FA_1000_MainActivity;
import ca.bravarex.istgah5.core.FA;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * Starts the app as Android would, through its Application and main activity, against the
 * stand-in server, and drives it the way a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Kept so closeApp can tear the activity down; it stays null in a test that never launches.
     */
    protected ActivityController<FA_1000_MainActivity> controller;
    protected FA_1000_MainActivity activity;

    /** The id this test's device reports, as every device has one. */
    protected static final String DEVICE_ID = "device-" + System.nanoTime();

    @Before
    public void startServer() throws Exception {
        StubServer.start();
        // With the property cleared the server serves its default feed unless a test writes one.
        System.clearProperty(StubServer.FEED_FILE);
        // The app reads this as the device id, the same for every test in the run.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    @After
    public void closeApp() throws Exception {
        // A static flag that would otherwise carry over into the next test.
        ShadowBusyMediaRecorder.busy = false;
        System.clearProperty(StubServer.FEED_FILE);
        if (FA.player != null) {
            // FA.player is static and outlives the activity, so playback is stopped here.
            FA.player.stopPlayback();
        }
        // Work the test started on the main looper finishes within it.
        idle(500);
        // The sleep gives the app's own threads real time to post results, which the second idle
        // then runs.
        sleep(200);
        idle(500);
        if (controller != null) {
            // Teardown follows the lifecycle order: pause, then stop, then destroy.
            controller.pause().stop().destroy();
        }
        // The library keeps its modal stack in a process-wide singleton.
        Field modals = FarhadLibrary.class.getDeclaredField("mModalFragments");
        // The field is private; clearing it keeps modals open in one test from showing up in the
        // next.
        modals.setAccessible(true);
        ((List<?>) modals.get(FarhadLibrary.getInstance())).clear();
    }

    protected FA_1000_MainActivity launch() {
        controller = Robolectric.buildActivity(FA_1000_MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    protected FA_1000_MainActivity launchAndWaitForList() {
        launch();
        // The table becomes visible once the feed has loaded.
        waitUntil(() -> view(R.id.m_1001_tableview).getVisibility() == View.VISIBLE);
        return activity;
    }

    /** Runs the main looper, with real time for the app's own threads, until the condition holds. */
    protected void waitUntil(BooleanSupplier condition) {
        // 1200 rounds give up to 60 s of looper time and at least 12 s of real time before
        // failing.
        for (int i = 0; i < 1200; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            idle(50);
            sleep(10);
        }
        fail("Condition not reached");
    }

    protected void idle(long millis) {
        // idleFor moves the paused looper clock forward and runs tasks falling due; no real time
        // passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Wrapped unchecked so callers need not declare InterruptedException.
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        // Unchecked cast: a wrong type fails at the caller's assignment, and a missing id gives
        // null.
        return (T) activity.findViewById(id);
    }

    private long mLastClick = 0;

    /**
     * Taps a view, then lets any animation pass. Buttons and rows drop a tap that comes within
     * half a second (real time) of the one before, so taps are spaced.
     */
    protected void click(View view) {
        // 520 is the half-second window plus 20 ms margin; a last tap at 1000 with the clock at
        // 1300 sleeps 220 ms, and max keeps the sleep from going negative.
        sleep(Math.max(0, mLastClick + 520 - System.currentTimeMillis()));
        mLastClick = System.currentTimeMillis();
        view.performClick();
        idle(700);
    }

    protected void click(int id) {
        click(view(id));
    }

    /** Presses back; the library updates its modal stack a moment after a screen closes. */
    protected void pressBack() {
        // Real time lets the stack update from an earlier close land before the next back press.
        sleep(200);
        activity.onBackPressed();
        idle(700);
    }

    protected String text(int id) {
        // String.valueOf turns null text into "null" instead of throwing.
        return String.valueOf(((TextView) view(id)).getText());
    }

    /** The row's own view, of a table with one section. */
    protected ViewGroup row(int tableId, int row) {
        FMTableView table = view(tableId);
        return table.findViewForSectionRow(0, row);
    }

    protected void clickRow(int tableId, int row) {
        // The tap goes to the row view's parent, the view that takes row taps.
        click((View) row(tableId, row).getParent());
    }

    /** The texts of every shown TextView under the view. */
    public static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown also checks ancestors, so a hidden subtree contributes nothing.
        if (!view.isShown()) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add(String.valueOf(((TextView) view).getText()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    protected Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected <T extends Fragment> T fragmentOf(Class<T> type) {
        FragmentManager manager = activity.getSupportFragmentManager();
        for (Fragment f : manager.getFragments()) {
            // isAdded skips fragments still listed by the manager but already removed.
            if (type.isInstance(f) && f.isAdded()) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** The dialog fragment shown by FAShared or the confirm dialog, once it is up. */
    protected android.support.v7.app.AppCompatDialogFragment waitForDialog() {
        // The fragment can be found before its dialog is made, so both are waited for.
        waitUntil(() -> fragment("message_dialog_tag") != null && ((android.support.v4.app.DialogFragment) fragment("message_dialog_tag")).getDialog() != null);
        return (android.support.v7.app.AppCompatDialogFragment) fragment("message_dialog_tag");
    }

    /** The programme list shown, then the detail page of one programme opened from it. */
    protected void openDetail(int row) {
        launchAndWaitForList();
        clickRow(R.id.m_1001_tableview, row);
        waitUntil(() -> view(R.id.m_1003_page_1) != null);
        idle(500);
    }

    protected static File writeFeed(String text) throws IOException {
        File file = File.createTempFile("feed", ".json");
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        // The server reads the feed from this path until the property is cleared before or after
        // the next test.
        System.setProperty(StubServer.FEED_FILE, file.getPath());
        return file;
    }

    /** Puts a programme's MP3 where a finished download leaves it. */
    protected static File putDownloadedProgramme(String fileId) throws IOException {
        // Needs FA.feedManager to be set; Files.copy throws if the target already exists.
        File target = new File(FA.feedManager.getFeedProgramsDir(), fileId + ".mp3");
        target.getParentFile().mkdirs();
        Files.copy(new File("stubs/server/files/program.mp3").toPath(), target.toPath());
        return target;
    }
}
