package ca.bravarex.istgah5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ca.bravarex.farhadlibrary.FMDictionary;
import ca.bravarex.farhadlibrary.listeners.FMListenerResult;
import ca.bravarex.istgah5.core.FA;
import ca.bravarex.istgah5.screens.FA_1002_DetailFragment;
import ca.bravarex.istgah5.screens.FA_1003_DownloadFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ProgrammeListTest extends AppTestBase {

    /**
     * The shown text of the view with id in list row row.
     */
    private String rowText(int row, int id) {
        return String.valueOf(((TextView) row(R.id.m_1001_tableview, row).findViewById(id)).getText());
    }

    @Test
    public void listShowsTheFeedsProgrammesWithTheirDetails() throws Exception {
        // Only "1002" gets a stored file, so row 1 shows the downloaded icon and row 0 does not.
        File downloaded = putDownloadedProgramme("1002");
        launchAndWaitForList();

        assertEquals("Morning talk", rowText(0, R.id.m_1001_01_title));
        assertEquals("00:40:00", rowText(0, R.id.m_1001_01_duration));
        assertEquals("0.61 MB", rowText(0, R.id.m_1001_01_size));
        assertEquals("Letters from listeners", rowText(1, R.id.m_1001_01_title));
        assertEquals("Weekend review", rowText(2, R.id.m_1001_01_title));
        assertEquals(View.GONE, row(R.id.m_1001_tableview, 0).findViewById(R.id.m_1001_01_icon_exists).getVisibility());
        assertEquals(View.VISIBLE, row(R.id.m_1001_tableview, 1).findViewById(R.id.m_1001_01_icon_exists).getVisibility());
        assertTrue(downloaded.exists());

        // The header shows when the feed was cached.
        ViewGroup header = (ViewGroup) ((ViewGroup) view(R.id.m_1001_tableview)).getChildAt(0);
        assertTrue(shownTexts(header).contains("Last update:"));
        assertNotEquals("n/a", FA.feedManager.getLastUpdateString());

        // Artwork comes through Glide from the feed's artwork link.
        waitUntil(() -> ((ImageView) row(R.id.m_1001_tableview, 2).findViewById(R.id.m_1001_01_imageview)).getDrawable() != null);

        // A programme played past 80 % gets the played background.
        FA.feedPosition.setFileAsPlayed("1003");
        // Rows rebind after the played mark is set, so wait; row 0, never played, keeps its
        // ColorDrawable background.
        waitUntil(() -> !(row(R.id.m_1001_tableview, 2).getBackground() instanceof ColorDrawable));
        assertTrue(row(R.id.m_1001_tableview, 0).getBackground() instanceof ColorDrawable);
    }

    @Test
    public void noUsableFeedAndNoCacheShowsTheErrorView() throws Exception {
        // FEED_FILE points the stub server at a file that does not exist, so the fetch fails; with
        // no cache the error view shows.
        System.setProperty(stubserver.StubServer.FEED_FILE, "stubs/server/data/missing.json");
        launch();
        waitUntil(() -> view(R.id.m_1001_errorview).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, view(R.id.m_1001_tableview).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.m_1001_waitview).getVisibility());
    }

    @Test
    public void refreshFetchesAgainAndAFailureKeepsTheOlderListWithAnError() throws Exception {
        launchAndWaitForList();
        writeFeed("{\"status\":1,\"program_list\":[{\"file_id\":\"2001\",\"title\":\"TmV3IHByb2dyYW1tZQ==\"}]}");
        click(R.id.m_1001_refreshButton);
        waitUntil(() -> row(R.id.m_1001_tableview, 0) != null && "New programme".equals(rowText(0, R.id.m_1001_01_title)));
        // After refresh the list holds only what the new feed lists.
        assertEquals(1, FA.feedManager.getCurrentProgramList().count());

        // Truncated JSON fails parsing with error 3032, while the older list stays shown.
        writeFeed("{\"program_list\": [");
        click(R.id.m_1001_refreshButton);
        View dialog = waitForDialog().getDialog().findViewById(R.id.m_1050_01_root);
        assertTrue(shownTexts(dialog).contains("Error 3032"));
        assertTrue(shownTexts(dialog).contains(activity.getString(R.string.feed_download_error)));
        assertEquals(View.VISIBLE, view(R.id.m_1001_tableview).getVisibility());
        assertEquals("New programme", rowText(0, R.id.m_1001_01_title));
    }

    @Test
    public void tappingARowOpensItsDetailAndBackReturns() throws Exception {
        launchAndWaitForList();
        clickRow(R.id.m_1001_tableview, 1);
        FA_1002_DetailFragment detail = fragmentOf(FA_1002_DetailFragment.class);
        assertNotNull(detail);
        assertEquals("Letters from listeners", text(R.id.m_1002_title));
        assertEquals("Letters read on air, with music between them.", text(R.id.m_1002_desc));
        waitUntil(() -> ((ImageView) view(R.id.m_1002_imageView)).getDrawable() != null);

        click(R.id.m_1002_backButton);
        waitUntil(() -> fragmentOf(FA_1002_DetailFragment.class) == null);
        // The detail's download part goes with it.
        assertNull(fragmentOf(FA_1003_DownloadFragment.class));

        clickRow(R.id.m_1001_tableview, 0);
        assertEquals("Morning talk", text(R.id.m_1002_title));
        pressBack();
        waitUntil(() -> fragmentOf(FA_1002_DetailFragment.class) == null);
        assertTrue(view(R.id.m_1001_tableview).isShown());
    }

    @Test
    public void fillingAFeedDeletesProgrammesItNoLongerListsAndTheirPositions() throws Exception {
        // "9999" is not in the feed, so its file and saved position go; "1001" stays.
        File kept = putDownloadedProgramme("1001");
        File expired = putDownloadedProgramme("9999");
        FA.feedPosition.setPositionForFileID("1001", 5000);
        FA.feedPosition.setPositionForFileID("9999", 7000);
        launchAndWaitForList();

        waitUntil(() -> !expired.exists());
        assertTrue(kept.exists());
        File positions = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rp_pos.dat");
        // rp_pos.dat is written after the feed fills, so wait for it before reading.
        waitUntil(() -> positions.exists());
        String saved = new String(Files.readAllBytes(positions.toPath()), "UTF-8");
        assertTrue(saved.contains("1001"));
        assertFalse(saved.contains("9999"));
    }

    /**
     * Runs getFeeds and waits for either callback; success becomes {"result":"ok"}, errors return
     * the manager's dictionary with its "code".
     */
    private FMDictionary fetch(boolean force) {
        AtomicReference<FMDictionary> result = new AtomicReference<>();
        FA.feedManager.getFeeds(force, new FMListenerResult() {
            @Override
            public void onSuccess(FMDictionary dic) {
                result.set(new FMDictionary("result", "ok"));
            }

            @Override
            public void onError(FMDictionary dic) {
                result.set(dic);
            }
        });
        waitUntil(() -> result.get() != null);
        return result.get();
    }

    private File cacheFile() {
        // The manager's cache is feeds.json in the app directory "feeds".
        return new File(RuntimeEnvironment.getApplication().getDir("feeds", 0), "feeds.json");
    }

    @Test
    public void feedManagerTellsItsErrorsApartAndFallsBackToTheCache() throws Exception {
        System.setProperty(stubserver.StubServer.FEED_FILE, "stubs/server/data/missing.json");
        // A 404 with no cache leaves the feed invalid.
        assertEquals("404", fetch(false).objectForKey("code").getString());
        assertFalse(FA.feedManager.isFeedValid());

        // A fresh cache is used without asking the server.
        Files.copy(new File("stubs/server/data/feed.json").toPath(), cacheFile().toPath());
        assertEquals("ok", fetch(false).objectForKey("result").getString());
        assertEquals(3, FA.feedManager.getCurrentProgramList().count());

        // A cache older than a day is refetched; the failure still fills the feed from the cache.
        cacheFile().setLastModified(System.currentTimeMillis() - 2L * 24 * 3600 * 1000);
        // Emptying the feed in memory shows that the later fill came from the cache.
        FA.feedManager.getCurrentFeed().removeAllObjects();
        assertEquals("404", fetch(false).objectForKey("code").getString());
        assertTrue(FA.feedManager.isFeedValid());

        writeFeed("{\"status\":1}");
        // A reply with status 1 but no program_list gives 3031; JSON cut short gives 3032.
        assertEquals("3031", fetch(true).objectForKey("code").getString());
        writeFeed("{\"status\":");
        assertEquals("3032", fetch(true).objectForKey("code").getString());
        // Neither bad reply replaced the cached feed.
        assertTrue(new String(Files.readAllBytes(cacheFile().toPath()), "UTF-8").contains("program_list"));
    }
}
