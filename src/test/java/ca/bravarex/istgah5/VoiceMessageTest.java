package ca.bravarex.istgah5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.View;
import android.widget.RadioButton;

import ca.bravarex.istgah5.core.FASettings;
import ca.bravarex.istgah5.menu.FA_1082_VoiceMessageFragment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

public class VoiceMessageTest extends AppTestBase {


    private final File take = new File(RuntimeEnvironment.getApplication().getCacheDir(), "vm.m4a");

    private void openVoiceMessage(boolean micAllowed) {
        if (micAllowed) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        }
        launchAndWaitForList();
        activity.showVoiceMessage();
        idle(700);
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    /** Records until the recording shows, with what the device's recorder writes. */
    private void record(byte[] sound) throws Exception {
        click(R.id.m_1082_record_btn);
        waitUntil(() -> shown(R.id.m_1082_stop_btn));
        Files.write(take.toPath(), sound);
    }

    private static int messages(String prefix) {
        File[] files = StubServer.MESSAGES_DIR.listFiles((dir, name) -> name.startsWith(prefix));
        return files == null ? 0 : files.length;
    }

    @Test
    public void recordPlayAndSendAVoiceMessage() throws Exception {
        openVoiceMessage(true);
        assertTrue(((RadioButton) view(R.id.m_1082_segment_ligh)).isChecked());
        click(R.id.m_1082_segment_medium);
        assertEquals("m", FASettings.GET(FASettings.FA_SETTING_RECORD_QUALITY));
        assertTrue(shown(R.id.m_1082_sound_quality_container));

        record(new byte[2048]);
        waitUntil(() -> text(R.id.m_1082_top_text).matches("[1-9]\\.\\d / 60\\.0s"));
        assertFalse(shown(R.id.m_1082_sound_quality_container));
        click(R.id.m_1082_stop_btn);
        assertTrue(text(R.id.m_1082_top_text).matches("0\\.0 / \\d\\.\\ds \\(2.00KB\\)"));
        assertTrue(shown(R.id.m_1082_play_btn));
        assertTrue(shown(R.id.m_1082_delete_btn));
        assertTrue(view(R.id.m_1082_send_button).isEnabled());

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(take.getPath()), new ShadowMediaPlayer.MediaInfo(8000, 0));
        click(R.id.m_1082_play_btn);
        waitUntil(() -> text(R.id.m_1082_top_text).endsWith(" / 8.0s (2.00KB)"));
        assertTrue(shown(R.id.m_1082_stop_btn));
        click(R.id.m_1082_stop_btn);
        assertTrue(shown(R.id.m_1082_play_btn));

        int sent = messages("voice-M-");
        click(R.id.m_1082_send_button);
        assertTrue(shown(R.id.m_1082_wait_view));
        assertFalse(view(R.id.m_1082_closeButton).isEnabled());
        Dialog thanks = waitForDialog().getDialog();
        assertTrue(shownTexts(thanks.findViewById(R.id.m_1050_01_root)).contains(activity.getString(R.string.send_voice_result_ok)));
        assertNull(fragmentOf(FA_1082_VoiceMessageFragment.class));
        assertEquals(sent + 1, messages("voice-M-"));
    }

    @Test
    public void deleteReturnsToRecordAndAFailedUploadKeepsTheTake() throws Exception {
        openVoiceMessage(true);
        record(new byte[0]);
        click(R.id.m_1082_stop_btn);
        click(R.id.m_1082_delete_btn);
        assertTrue(shown(R.id.m_1082_record_btn));
        assertFalse(view(R.id.m_1082_send_button).isEnabled());

        // An empty take is refused by the server.
        record(new byte[0]);
        click(R.id.m_1082_stop_btn);
        click(R.id.m_1082_send_button);
        Dialog error = waitForDialog().getDialog();
        assertTrue(shownTexts(error.findViewById(R.id.m_1050_01_root)).contains(activity.getString(R.string.send_voice_result_error)));
        assertTrue(shown(R.id.m_1082_contents_view));
        assertTrue(view(R.id.m_1082_send_button).isEnabled());
        assertTrue(view(R.id.m_1082_closeButton).isEnabled());
    }

    @Test
    public void refusedMicrophoneShowsAnErrorAndStaysIdle() {
        openVoiceMessage(false);
        click(R.id.m_1082_record_btn);
        Dialog error = waitForDialog().getDialog();
        assertTrue(shownTexts(error.findViewById(R.id.m_1050_01_root)).contains(activity.getString(R.string.permission_mic_error)));
        assertTrue(shown(R.id.m_1082_record_btn));
        assertTrue(view(R.id.m_1082_record_btn).isEnabled());
    }

    @Test
    public void aRecorderThatFailsToStartLeavesNoTake() {
        ShadowBusyMediaRecorder.busy = true;
        openVoiceMessage(true);
        click(R.id.m_1082_record_btn);
        Dialog error = waitForDialog().getDialog();
        assertTrue(shownTexts(error.findViewById(R.id.m_1050_01_root)).contains(activity.getString(R.string.send_voice_rec_error)));
        waitUntil(() -> shown(R.id.m_1082_record_btn));
        assertFalse(shown(R.id.m_1082_play_btn));
        assertFalse(view(R.id.m_1082_send_button).isEnabled());
    }

    @Test
    public void recordingStopsByItselfAfterSixtySeconds() throws Exception {
        openVoiceMessage(true);
        record(new byte[512]);
        sleep(58000);
        waitUntil(() -> shown(R.id.m_1082_play_btn));
        assertTrue(text(R.id.m_1082_top_text).matches("0\\.0 / 60\\.\\ds \\(512B\\)"));
    }
}
