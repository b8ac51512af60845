package ca.bravarex.istgah5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import ca.bravarex.farhadlibrary.recyclerview.FMTableView;
import ca.bravarex.istgah5.activity.FA_1000_MainActivity;
import ca.bravarex.istgah5.core.FA;
import ca.bravarex.istgah5.core.FAPlayer;
import ca.bravarex.istgah5.menu.FA_1085_PlayLiveFragment;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PlayerTest extends AppTestBase {

    /**
     * Plays a stored copy of fileId from the detail screen of row, and returns only once the
     * player reports PLAYING.
     */
    private void playFromDetail(String fileId, int row) throws Exception {
        putDownloadedProgramme(fileId);
        openDetail(row);
        click(R.id.m_1003_page3_play_button);
        waitUntil(() -> FA.player.getState() == FAPlayer.FA_PLAYER_STATE_PLAYING);
    }

    /** Lets the player's clock (real time) run, then lets the player bar show the position. */
    private void play(long millis) {
        // The player clock is real time, so sleep first; the second sleep and idle give a bar
        // refresh that the first idle queued its turn.
        sleep(millis);
        idle(20);
        sleep(60);
        idle(20);
    }

    private long position() {
        return FA.player.getCurrentPositionMS();
    }

    /** The glyph on the player bar's play button: play or pause. */
    private String playIcon() {
        return String.valueOf(((TextView) view(R.id.m_1004_play_button).findViewById(R.id.fm_button_icon_view)).getText());
    }

    private static final String PLAY = "\u25b6";
    private static final String PAUSE = "\u2016";

    @Test
    public void downloadedProgrammePlaysInThePlayerBar() throws Exception {
        putDownloadedProgramme("1001");
        openDetail(0);
        view(R.id.m_1003_page3_play_button).performClick();
        // Runs a single main-thread task so the bar is still loading: spinner shown, play button
        // hidden.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(View.VISIBLE, view(R.id.m_1000_playerContainer).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.m_1004_progressBar).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.m_1004_play_button).getVisibility());

        waitUntil(() -> FA.player.getState() == FAPlayer.FA_PLAYER_STATE_PLAYING);
        play(1500);
        assertEquals("Morning talk", text(R.id.m_1004_title));
        // The stub programme lasts 90 s; after 1.5 s of play the elapsed text allows 1 to 3 s for
        // startup.
        assertEquals("00:01:30", text(R.id.m_1004_text_right));
        assertTrue(text(R.id.m_1004_text_left).matches("00:00:0[1-3]"));
        assertEquals(PAUSE, playIcon());
        assertEquals(View.INVISIBLE, view(R.id.m_1004_progressBar).getVisibility());

        // Pause holds the position; resume goes on from it.
        click(R.id.m_1004_play_button);
        assertEquals(FAPlayer.FA_PLAYER_STATE_PAUSED, FA.player.getState());
        assertEquals(PLAY, playIcon());
        play(100);
        long paused = position();
        // A further second of clock time must not move a paused position.
        play(1000);
        assertEquals(paused, position());
        click(R.id.m_1004_play_button);
        assertEquals(FAPlayer.FA_PLAYER_STATE_PLAYING, FA.player.getState());

        // Back and forward skip 10 s, held at 0 and at 5 s before the end.
        long before = position();
        click(R.id.m_1004_forv_button);
        // Forward adds 10 000 ms; the 1500 ms tolerance covers time played meanwhile.
        assertEquals(before + 10000, position(), 1500);
        click(R.id.m_1004_back_button);
        // Two back skips from about 10 s would go below 0 and are held at 0.
        click(R.id.m_1004_back_button);
        assertEquals(0, position(), 1500);

        // The seek bar seeks in percent of the duration; the position is saved per file.
        SeekBar seekBar = view(R.id.m_1004_seekbar);
        // Progress 50 of 100 on a 90 s file seeks to 45 000 ms, shown as 45 or 46 s after a short
        // play.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 50, true);
        play(100);
        assertTrue(text(R.id.m_1004_text_left).matches("00:00:4[56]"));
        assertEquals(45000, FA.feedPosition.getPositionForFileID("1001"), 1500);
        // 45 s is under 80 % of 90 s (72 s), so the file does not count as played yet.
        assertFalse(FA.feedPosition.isFileAlreadyPlayed("1001"));

        // Past 80 % it counts as played; at the end the bar shows play and the position is 0.
        for (int i = 0; i < 4; i++) {
            click(R.id.m_1004_forv_button);
        }
        play(100);
        assertEquals(85000, position(), 1000);
        assertTrue(FA.feedPosition.isFileAlreadyPlayed("1001"));
        waitUntil(() -> FA.player.getState() == FAPlayer.FA_PLAYER_STATE_ENDED);
        play(100);
        assertEquals(PLAY, playIcon());
        // Once playback ends, the saved position goes back to 0.
        assertEquals(0, FA.feedPosition.getPositionForFileID("1001"));
    }

    @Test
    public void savedPositionIsRestoredOnlyWithMoreThan30SecondsLeft() throws Exception {
        putDownloadedProgramme("1001");
        FA.feedPosition.setPositionForFileID("1001", 50000);
        openDetail(0);
        click(R.id.m_1003_page3_play_button);
        waitUntil(() -> FA.player.getState() == FAPlayer.FA_PLAYER_STATE_PLAYING);
        assertEquals(50000, position(), 1000);

        FA.player.stopPlayback();
        FA.feedPosition.setPositionForFileID("1001", 70000);
        FA.player.startPlay(FA.feedManager.getItemForFileID("1001"));
        waitUntil(() -> FA.player.getState() == FAPlayer.FA_PLAYER_STATE_PLAYING);
        assertEquals(0, position(), 1000);
    }

    @Test
    public void aFileThatCannotBeOpenedEndsThePlayback() throws Exception {
        // No downloaded copy of "1001" is put here, so the player cannot open it and must reach
        // ENDED.
        openDetail(0);
        FA.player.startPlay(FA.feedManager.getItemForFileID("1001"));
        waitUntil(() -> FA.player.getState() == FAPlayer.FA_PLAYER_STATE_ENDED);
        play(100);
        assertEquals(View.VISIBLE, view(R.id.m_1000_playerContainer).getVisibility());
        assertEquals(PLAY, playIcon());
    }

    @Test
    public void audioFocusLossPausesAndOnlyThatPauseResumesOnGain() throws Exception {
        playFromDetail("1001", 0);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;

        // A transient loss pauses; the following gain resumes because the loss caused that pause.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(FAPlayer.FA_PLAYER_STATE_PAUSED, FA.player.getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(FAPlayer.FA_PLAYER_STATE_PLAYING, FA.player.getState());

        // A pause by the user is not undone by a later focus gain.
        click(R.id.m_1004_play_button);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(FAPlayer.FA_PLAYER_STATE_PAUSED, FA.player.getState());
    }

    @Test
    public void playingShowsAMediaNotificationThatMediaButtonsDrive() throws Exception {
        playFromDetail("1001", 0);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Wait until the notification shows the playing form: three actions with "Pause" in the
        // middle.
        waitUntil(() -> shadowOf(manager).getNotification(0) != null && shadowOf(manager).getNotification(0).actions.length == 3
                && "Pause".equals(String.valueOf(shadowOf(manager).getNotification(0).actions[1].title)));
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Radio Programmes", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Morning talk", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertNotNull(notification.getLargeIcon());

        mediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(FAPlayer.FA_PLAYER_STATE_PAUSED, FA.player.getState());
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals(FAPlayer.FA_PLAYER_STATE_PLAYING, FA.player.getState());
        mediaKey(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        // Playback keeps running, so the skip is checked as reaching at least 10 s rather than an
        // exact value.
        waitUntil(() -> FA.player.getCurrentPositionMS() >= 10000);

        // A stop request from the session ends the playback.
        sessionCallback().onStop();
        idle(100);
        assertEquals(FAPlayer.FA_PLAYER_STATE_ENDED, FA.player.getState());
        assertEquals(PLAY, playIcon());
    }

    /**
     * A media key as the system sends it: to the app's MediaReceiver, which hands it to the media
     * session, and on to the session's callback. Robolectric's media session service does not
     * carry a key from a controller to its session, so that last step is done here.
     */
    private void mediaKey(int keyCode) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        new FA_1000_MainActivity.MediaReceiver().onReceive(activity, intent);
        sessionCallback().onMediaButtonEvent(intent);
        idle(100);
    }

    /** The callback that the system calls on the app's media session. */
    private MediaSession.Callback sessionCallback() throws Exception {
        // Reads MediaSession's private mCallback, which wraps the callback, then the wrapper's own
        // mCallback; renaming either framework field breaks this.
        Object session = FA.player.getMediaSession().getMediaSession();
        Field handlerField = MediaSession.class.getDeclaredField("mCallback");
        handlerField.setAccessible(true);
        Object handler = handlerField.get(session);
        Field callbackField = handler.getClass().getDeclaredField("mCallback");
        callbackField.setAccessible(true);
        return (MediaSession.Callback) callbackField.get(handler);
    }

    @Test
    public void liveRadioPlaysAStreamPickedFromTheMenu() throws Exception {
        launchAndWaitForList();
        click(R.id.m_1001_menuButton);
        click(R.id.m_1070_play_live_button);
        // The table fills only after the fragment shows, so wait for both the fragment and its
        // first row.
        waitUntil(() -> fragmentOf(FA_1085_PlayLiveFragment.class) != null && row(R.id.m_1085_tableview, 0) != null);
        assertEquals("Live stream, 128 kbit/s", String.valueOf(((TextView) row(R.id.m_1085_tableview, 0).findViewById(R.id.m_1085_01_text)).getText()));

        clickRow(R.id.m_1085_tableview, 0);
        waitUntil(() -> fragmentOf(FA_1085_PlayLiveFragment.class) == null);
        waitUntil(() -> FA.player.getState() == FAPlayer.FA_PLAYER_STATE_PLAYING);
        play(100);
        assertTrue(FA.player.getIsLiveStream());
        assertEquals("Live radio", text(R.id.m_1004_title));
        // A live stream has no seekable position: both skip buttons and the seek bar are disabled.
        assertFalse(view(R.id.m_1004_back_button).isEnabled());
        assertFalse(view(R.id.m_1004_forv_button).isEnabled());
        assertFalse(view(R.id.m_1004_seekbar).isEnabled());
    }

    @Test
    public void aFeedWithoutLiveStreamsListsNone() throws Exception {
        // A feed with a programme but no live streams must give an empty table and a count of 0,
        // not an error.
        writeFeed("{\"program_list\":[{\"file_id\":\"1\"}]}");
        launchAndWaitForList();
        activity.showPlayLive();
        idle(700);
        assertNotNull(fragmentOf(FA_1085_PlayLiveFragment.class));
        assertEquals(0, ((FMTableView) view(R.id.m_1085_tableview)).getInterface().numberOfItemsInSection(0));
        assertEquals(0, FA.feedManager.getLiveStreams().count());
    }
}
