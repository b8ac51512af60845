package ca.bravarex.istgah5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import ca.bravarex.farhadlibrary.FMDictionary;
import ca.bravarex.istgah5.core.FA;
import ca.bravarex.istgah5.core.FADownloadManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DownloadTest extends AppTestBase {

    private boolean onPage(int page) {
        int[] pages = {R.id.m_1003_page_1, R.id.m_1003_page_2, R.id.m_1003_page_3, R.id.m_1003_page_4, R.id.m_1003_page_5};
        // Pages are numbered from 1, hence page - 1.
        return view(pages[page - 1]).getVisibility() == View.VISIBLE;
    }

    private File[] tempFiles() {
        // Download temp files start with _rpfd_; listFiles returns null when the directory cannot
        // be listed.
        File[] files = RuntimeEnvironment.getApplication().getExternalCacheDir().listFiles((dir, name) -> name.startsWith("_rpfd_"));
        return files == null ? new File[0] : files;
    }

    @Test
    public void qualityCyclesIsSavedThroughTheSettingsFileAndPicksTheLink() throws Exception {
        openDetail(0);
        assertEquals("High quality", text(R.id.m_1003_sound_quality_text));
        // Each press moves High, Medium, Low and back to High.
        click(R.id.m_1003_change_quality_button);
        assertEquals("Medium quality", text(R.id.m_1003_sound_quality_text));
        click(R.id.m_1003_change_quality_button);
        assertEquals("Low quality", text(R.id.m_1003_sound_quality_text));

        // The settings file is written a moment after the last change, in the FM2049 format.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rp_settings.dat");
        FMDictionary saved = new FMDictionary();
        // The file is read again on each round until the delayed write shows the new value.
        waitUntil(() -> {
            saved.readFromJsonFile(file.getPath(), true);
            return saved.objectForKey("FA_SETTING_DOWNLOAD_QUALITY").getString().equals("l");
        });
        // The key name never appears as plain text in the saved file.
        assertFalse(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("FA_SETTING"));

        // The low quality link is the 0.15 MB file.
        click(R.id.m_1003_download_button);
        waitUntil(() -> onPage(4));
        assertEquals("0.15 MB / 0.15 MB", text(R.id.m_1003_page2_text_left));

        click(R.id.m_1003_change_quality_button);
        assertEquals("High quality", text(R.id.m_1003_sound_quality_text));
    }

    @Test
    public void downloadShowsProgressThenStopsAtTheRefusedZipLicence() throws Exception {
        openDetail(0);
        assertTrue(onPage(1));
        click(R.id.m_1003_download_button);
        waitUntil(() -> onPage(2));
        // Progress shows on page 2 first, and page 4 follows once it fails.
        waitUntil(() -> onPage(4));

        assertEquals("0.61 MB / 0.61 MB", text(R.id.m_1003_page2_text_left));
        assertEquals("Unable to unpack the downloaded file. Please try again. [E3020]", text(R.id.m_1003_page4_text));
        // Temp files are removed even when unpacking fails.
        assertEquals(0, tempFiles().length);
        FADownloadManager.FADownloadTask task = FA.downloadManager.getTaskForFileID("1001");
        assertEquals(FADownloadManager.FA_DOWNLOAD_STATUS_ERROR, task.mStatus);

        // While the failed task exists, the same programme cannot be started again.
        click(R.id.m_1003_download_button);
        // This gives time for a restart, which must not happen; the same task object remains.
        idle(3000);
        sleep(300);
        assertSame(task, FA.downloadManager.getTaskForFileID("1001"));
        assertTrue(onPage(4));
    }

    @Test
    public void unreachableDownloadEndsWithTheServerError() throws Exception {
        // Pointing the link at a missing file leaves the server unable to serve it.
        writeFeed(new String(Files.readAllBytes(new File("stubs/server/data/feed.json").toPath()), "UTF-8")
                .replace("files/1001-h.zip", "files/missing.zip"));
        openDetail(0);
        click(R.id.m_1003_download_button);
        waitUntil(() -> onPage(4));
        assertEquals("Unable to access server to download the program.", text(R.id.m_1003_page4_text));
    }

    @Test
    public void cancelDuringADownloadRemovesTheTaskAndItsFiles() throws Exception {
        // The live stream arrives slowly enough to cancel it halfway.
        writeFeed(new String(Files.readAllBytes(new File("stubs/server/data/feed.json").toPath()), "UTF-8")
                .replace("files/1001-h.zip", "live/live.mp3"));
        openDetail(0);
        click(R.id.m_1003_download_button);
        // One temp file holding bytes means the transfer is under way when cancel is pressed.
        waitUntil(() -> onPage(2) && tempFiles().length == 1 && tempFiles()[0].length() > 0);

        click(R.id.m_1003_page2_cancel_button);
        // Cancel returns to page 1 at once and clears the task and its temp file.
        assertTrue(onPage(1));
        assertNull(FA.downloadManager.getTaskForFileID("1001"));
        assertEquals(0, tempFiles().length);

        // A task cancelled before its request goes out is never started.
        click(R.id.m_1003_download_button);
        FADownloadManager.FADownloadTask task = FA.downloadManager.getTaskForFileID("1001");
        // The cancel must land while the task waits to start.
        waitUntil(() -> task.mStatus == FADownloadManager.FA_DOWNLOAD_STATUS_PENDING_START);
        FA.downloadManager.cancelTask("1001");
        // Enough time for the task to have started, had it not been cancelled.
        idle(1500);
        sleep(500);
        assertEquals(FADownloadManager.FA_DOWNLOAD_STATUS_CANCEL, task.mStatus);
        assertEquals(0, tempFiles().length);
    }

    @Test
    public void downloadedProgrammeOpensOnItsPageAndCanBeSharedAndDeleted() throws Exception {
        File mp3 = putDownloadedProgramme("1001");
        openDetail(0);
        // An existing MP3 for the programme opens the detail on page 3.
        assertTrue(onPage(3));

        click(R.id.m_1003_page3_share_button);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file is shared through a content URI, with a read grant so the receiving app can
        // open it.
        assertEquals(Uri.parse("content://ca.bravarex.istgah5.provider/feeds/1001.mp3"), view.getData());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        click(R.id.m_1003_page3_delete_button);
        ((Button) waitForDialog().getDialog().findViewById(R.id.m_1050_02_cancelButton)).performClick();
        idle(500);
        // Cancelling the dialog keeps the file and the page.
        assertTrue(mp3.exists());
        assertTrue(onPage(3));

        click(R.id.m_1003_page3_delete_button);
        ((Button) waitForDialog().getDialog().findViewById(R.id.m_1050_02_okButton)).performClick();
        idle(500);
        assertFalse(mp3.exists());
        assertTrue(onPage(1));
        // Deleting marks the feed item's --exist-- field as "n".
        assertEquals("n", FA.feedManager.getItemForFileID("1001").objectForKey("--exist--").getString());
    }
}
