/*
 * Plays one program at a time through ExoPlayer, either a live stream from the program's "url" or
 * a downloaded mp3 named by its "file_id" in the feed programs directory. The class keeps its own
 * state code in mState. Each change goes through setmState, which tells the single listener and
 * posts a shared play-state notice. A Timer thread copies position and duration from the player
 * every 10 ms. A media session, a media notification and an audio focus listener all route back
 * into pausePlayback, resumePlayback, stopPlayback and the seek methods. Those methods use
 * exoPlayer directly, so startPlay must have created it first.
 */
package ca.bravarex.istgah5.core;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import ca.bravarex.farhadlibrary.FMDictionary;
import ca.bravarex.farhadlibrary.FMNotification;
import ca.bravarex.farhadlibrary.L4A;
import ca.bravarex.istgah5.R;
import ca.bravarex.istgah5.activity.FA_1000_MainActivity;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class FAPlayer {

    //MARK: *** Interface ***
    public interface FAPlayerListener {
        /**
         * Called from setmState, on whichever thread changes the state.
         */
        void onStateChanged();
        /**
         * Called from the Timer thread about every 10 ms while the state is PLAYING or PAUSED, so
         * UI work must be posted to the main thread.
         */
        void onPositionChanged();
    }

    //MARK: Public Constants
    public static int FA_PLAYER_STATE_IDLE = 0;
    /**
     * Values held in mState; only setmState changes it, and ExoPlayer's own state codes are never
     * stored here.
     */
    public static int FA_PLAYER_STATE_PREPARE_TO_PLAY = 10;
    public static int FA_PLAYER_STATE_PLAYING = 20;
    public static int FA_PLAYER_STATE_PAUSED = 30;
    public static int FA_PLAYER_STATE_ENDED = 40;

    private SimpleExoPlayer exoPlayer = null;

    private FAPlayerListener mListener;

    /**
     * Written by the timer task and by seekTo; reset to 0 when playback ends or fails. For a live
     * stream, mCurrentDurationMS stays 0.
     */
    private long mCurrentPositionMS = 0;
    private long mCurrentDurationMS = 0;

    private FMDictionary mCurrentProgram = null;
    private boolean mIsSeeking = false;
    /**
     * The player's playWhenReady as startSeeking found it, so stopSeeking resumes only if audio
     * was playing before the drag.
     */
    private boolean mIsPreSeekPlaying = false;
    private boolean mIsPlayingLiveStream = false;

    private int mState = FA_PLAYER_STATE_IDLE;

    /**
     * Becomes true the first time ExoPlayer reports READY with playWhenReady set, and is reset
     * when stopPlayback releases the player. It keeps an ENDED report from counting before
     * playback has begun.
     */
    private boolean mPlaybackStarted = false;

    private AudioManager mAudioManager;
    private AudioManager.OnAudioFocusChangeListener mFocusChangeListener = null;

    /**
     * True only while a loss of audio focus is the reason for the pause, so a regained focus
     * resumes that pause but never one the user made. Every user start, pause, resume and stop
     * clears it.
     */
    private boolean mPausedBecauseOfInterruption = false;

    private Timer mTimer;
    private TimerTask mTimerTask;
    private MediaSessionCompat mMediaSession;
    private PlaybackStateCompat.Builder mStateBuilder;
    private NotificationManager mNotificationManager;

    private MediaSessionConnector mMediaSessionConnector;

    /**
     * Starts the polling timer at once; it runs for the life of this object, even with no player.
     */
    FAPlayer() {
        mAudioManager = (AudioManager) FA.context.getSystemService(Context.AUDIO_SERVICE);
        setupTimer();
    }

    /**
     * Tears down any earlier playback, takes audio focus, builds a new player and media session,
     * and starts playback; the PLAYING state follows later from the player callback.
     */
    public void startPlay(final FMDictionary program) {
        L4A.NSLOG("Start Playing -> " + program);
        // Releases the previous player, cancels notifications and abandons focus before anything
        // new is created.
        stopPlayback();
        // When focus is denied, this shows an error and returns after the old player is already
        // released, without touching mState or mCurrentProgram.
        boolean result = requestFocus();
        if (! result) {
            FA.shared.ShowError(FA.context.getString(R.string.error), FA.context.getString(R.string.play_back_error));
            return;
        }
        mPausedBecauseOfInterruption = false;
        mCurrentProgram = program;

        setmState(FA_PLAYER_STATE_PREPARE_TO_PLAY);

        // Create a default TrackSelector
        TrackSelector trackSelector = new DefaultTrackSelector();

        // Create the player
        exoPlayer = ExoPlayerFactory.newSimpleInstance(FA.context, trackSelector);
        exoPlayer.addListener(new Player.EventListener() {
            @Override//MARK: onPlayerStateChanged
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                L4A.NSLOG("Player State -> " + playWhenReady + ", " + playbackState);
                // Only the first READY with playWhenReady moves the state to PLAYING; later READY
                // events, for example after buffering, leave mState alone.
                if(! mPlaybackStarted && playWhenReady && playbackState == Player.STATE_READY) {
                    mPlaybackStarted = true;
                    setmState(FA_PLAYER_STATE_PLAYING);
                }
                // An end counts only after playback has started; it releases the player, resets
                // the position and the media session. Any other event, buffering included, copies
                // playWhenReady into the session state and rebuilds the notification.
                if(mPlaybackStarted && playWhenReady && playbackState == Player.STATE_ENDED) {
                    stopPlayback();
                    setmState(FA_PLAYER_STATE_ENDED);
                    mCurrentPositionMS = 0;
                    finishMediaSession();
                } else if (mStateBuilder != null) {
                    // The last argument is the playback speed, always 1.
                    mStateBuilder.setState(playWhenReady ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, exoPlayer.getCurrentPosition(), 1);
                    showNotification(mStateBuilder.build());
                }
            }

            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // A player error is handled just like the end of the program, so listeners see
                // ENDED rather than a separate error state.
                stopPlayback();
                setmState(FA_PLAYER_STATE_ENDED);
                mCurrentPositionMS = 0;
                finishMediaSession();
            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onSeekProcessed() {

            }
        });

        MediaSource audioSource = null;

        // Only an "is_live" value of "y" selects streaming; a missing key or any other value plays
        // the local file.
        if(! program.objectForKey("is_live").isNull() && program.objectForKey("is_live").getString().equals("y")) { //Streaming
            mIsPlayingLiveStream = true;
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(FA.context, Util.getUserAgent(FA.context, "Istgah Farda"), bandwidthMeter);
            ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
            audioSource = new ExtractorMediaSource(Uri.parse(program.objectForKey("url").getString()), dataSourceFactory, extractorsFactory, null, null);
            startMediaSession();
            exoPlayer.prepare(audioSource);
        } else {//File
            mIsPlayingLiveStream = false;

            Uri uri = Uri.fromFile(new File(FA.feedManager.getFeedProgramsDir(), program.objectForKey("file_id").getString() + ".mp3"));
            DataSpec dataSpec = new DataSpec(uri);
            // This one FileDataSource is opened here and handed out by the factory. If opening
            // fails, the exception is printed and startPlay goes on.
            final FileDataSource fileDataSource = new FileDataSource();
            try {
                fileDataSource.open(dataSpec);
            } catch (FileDataSource.FileDataSourceException e) {
                e.printStackTrace();
            }
            DataSource.Factory factory = new DataSource.Factory() {
                @Override
                public DataSource createDataSource() {
                    return fileDataSource;
                }
            };
            // The source URI is taken from the opened data source, not from the local uri
            // variable.
            audioSource = new ExtractorMediaSource(fileDataSource.getUri(), factory, new DefaultExtractorsFactory(), null, null);
            // Both branches create the session before prepare; startMediaSession reads
            // mCurrentProgram, which is set above.
            startMediaSession();
            exoPlayer.prepare(audioSource);

            // A saved position is restored only if it is above 0 and more than 30 s before the
            // end. With a duration of 600000 ms, a saved 580000 exceeds the 570000 limit and
            // playback starts from the beginning.
            long playbackPosition = FA.feedPosition.getPositionForFileID(program.objectForKey("file_id").getString());
            if(playbackPosition > 0 && playbackPosition < exoPlayer.getDuration() - 30000) {
                exoPlayer.seekTo(playbackPosition);
            }
        }

        // Playback begins once the player is ready, and that READY callback sets PLAYING.
        exoPlayer.setPlayWhenReady(true);
    }

    /**
     * Leaves mState unchanged; each caller sets the state it wants afterwards. cancelAll removes
     * every notification this app posted, not only the player's.
     */
    public void stopPlayback() {
        if (mNotificationManager != null)
            mNotificationManager.cancelAll();
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer = null;
            mPlaybackStarted = false;
        }

        releaseFocus();

        mPausedBecauseOfInterruption = false;
    }

    /**
     * Clears the interruption flag itself, which is why the focus handler sets it back to true
     * after calling this.
     */
    public void pausePlayback() {
        mPausedBecauseOfInterruption = false;
        setmState(FA_PLAYER_STATE_PAUSED);
        exoPlayer.setPlayWhenReady(false);
    }

    public void resumePlayback() {
        mPausedBecauseOfInterruption = false;
        exoPlayer.setPlayWhenReady(true);
        setmState(FA_PLAYER_STATE_PLAYING);
    }

    /**
     * The task runs on the Timer's own thread from construction, every 10 ms, and does nothing
     * unless a player exists and the state is PLAYING or PAUSED.
     */
    private void setupTimer() {
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Read once, since the UI thread may set it to null meanwhile.
                SimpleExoPlayer player = exoPlayer;
                if(player == null || (mState != FA_PLAYER_STATE_PLAYING && mState != FA_PLAYER_STATE_PAUSED)) {
                    return;
                }
                // A live stream reports a duration of 0, whatever ExoPlayer returns for it.
                mCurrentDurationMS = (mIsPlayingLiveStream? 0 : player.getDuration());
                mCurrentPositionMS = player.getCurrentPosition();

                if (mStateBuilder != null) {
                    // Keeps the media session position current between player callbacks; it is
                    // called from the Timer thread.
                    mStateBuilder.setState((mState == FA_PLAYER_STATE_PLAYING) ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, player.getCurrentPosition(), 1);
                    mMediaSession.setPlaybackState(mStateBuilder.build());
                }

                if(mListener != null) {
                    mListener.onPositionChanged();
                }
            }
        };
        mTimer.scheduleAtFixedRate(mTimerTask, 0, 10);
    }

    //MARK: Listener
    public void setmListener(FAPlayerListener listener) {
        this.mListener = listener;
    }

    /**
     * Notifies the listener first, then posts FA_NOTIFICATION_PLAY_STATE_CHANGED through
     * FMNotification, on every call even when the value is unchanged.
     */
    private void setmState(int state) {
        this.mState = state;
        if(mListener != null) {
            mListener.onStateChanged();
        }
        FMNotification.getInstance().post(FAShared.FA_NOTIFICATION_PLAY_STATE_CHANGED);
    }

    public int getState() {
        return mState;
    }

    //MARK: Getters
    public long getCurrentDurationMS() {
        return mCurrentDurationMS;
    }

    public long getCurrentPositionMS() {
        return mCurrentPositionMS;
    }

    //MARK: Seeking
    public FMDictionary getCurrentProgram() {
        return mCurrentProgram;
    }
    /**
     * Pauses the player without changing mState, so a seek drag leaves the UI in its PLAYING
     * state.
     */
    public void startSeeking() {
        mIsSeeking = true;
        mIsPreSeekPlaying = exoPlayer.getPlayWhenReady();
        exoPlayer.setPlayWhenReady(false);
    }

    /**
     * No clamping here; the cached position is updated at once so the UI shows the target before
     * the next timer tick.
     */
    public void seekTo(long millis) {
        exoPlayer.seekTo(millis);
        mCurrentPositionMS = millis;
    }

    /**
     * Must follow startSeeking, since mIsPreSeekPlaying holds the value that call saved.
     */
    public void stopSeeking() {
        if(mIsPreSeekPlaying) {
            exoPlayer.setPlayWhenReady(true);
        }
        mIsSeeking = false;
    }

    public boolean isSeeking() {
        return mIsSeeking;
    }

    /**
     * Clamped to 5 s before the end; e.g. duration 60000, position 58000, +10 s gives 55000. A
     * live stream has no end to skip towards.
     */
    public void forwardBySeconds(int seconds) {
        if (mIsPlayingLiveStream) return;
        long maxMS = getCurrentDurationMS() - 5 * 1000;
        long targetMS = getCurrentPositionMS() + seconds * 1000;
        targetMS = Math.min(maxMS, targetMS);
        seekTo(targetMS);
    }

    /**
     * Clamped at zero: position 4000 ms minus 10 s gives -6000, which becomes 0.
     */
    public void backwardBySeconds(int seconds) {
        long targetMS = getCurrentPositionMS() - seconds * 1000;
        targetMS = Math.max(0, targetMS);
        seekTo(targetMS);
    }

    //MARK: MediaSession
    public MediaSessionCompat getMediaSession() { return mMediaSession; }

    //MARK: Live Stream
    public boolean getIsLiveStream() {
        return mIsPlayingLiveStream;
    }

    //MARK: MediaSession
    private void startMediaSession() {
        L4A.NSLOG_ERROR("START MEDIA SESSION");
        mMediaSession = new MediaSessionCompat(FA.mainActivity, "IstgahFarda");
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mMediaSession.setMediaButtonReceiver(null);
        mMediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                resumePlayback();
            }

            @Override
            public void onPause() {
                pausePlayback();
            }

            @Override
            public void onStop() {
                // Ends like the end of the program, so the session is released with it.
                stopPlayback();
                // Stop from the session ends playback like the end of the program, using the same
                // order as the end-of-program path.
                setmState(FA_PLAYER_STATE_ENDED);
                mCurrentPositionMS = 0;
                finishMediaSession();
            }

            @Override
            public void onSeekTo(long pos) {
                super.onSeekTo(pos);
            }

            @Override
            public void onFastForward() {
                // Ten-second steps, matching the "Rew 10s" and "FF 10s" labels in the
                // notification.
                forwardBySeconds(10);
            }

            @Override
            public void onRewind() {
                backwardBySeconds(10);
            }
        });
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, mCurrentProgram.objectForKey("title-dec").getString());
        builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, FA.context.getString(R.string.farshid_manafi));
        mMediaSession.setMetadata(builder.build());

        // Advertised actions: play, pause, play/pause toggle, fast forward and rewind; seek-to is
        // not among them.
        mStateBuilder = new PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_PLAY |PlaybackStateCompat.ACTION_PAUSE |PlaybackStateCompat.ACTION_FAST_FORWARD |PlaybackStateCompat.ACTION_REWIND |PlaybackStateCompat.ACTION_PLAY_PAUSE);
        mMediaSession.setPlaybackState(mStateBuilder.build());
        mMediaSession.setActive(true);
    }
    /**
     * Releases the current session; the next startPlay builds a new one.
     */
    private void finishMediaSession() {
        mMediaSession.release();
    }

    //MARK: Notification
    private void showNotification(final PlaybackStateCompat state) {
        // Builds the notification on a background thread because it blocks while artwork loads on
        // the UI thread. bitmapState serves as a shared box between the two threads.
        L4A.RUN_ON_BACKGROUND(new Runnable() {
            @Override
            public void run() {
                // Posted on the "miscellaneous" channel id.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(FA.context, "miscellaneous");

                int icon;
                String playPause;
                // The toggle shows pause while playing and play otherwise. All three buttons send
                // media button intents for their PlaybackStateCompat action.
                if(state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                    icon = R.drawable.exo_controls_pause;
                    playPause = "Pause";
                } else{
                    icon = R.drawable.exo_controls_play;
                    playPause = "Play";
                }

                NotificationCompat.Action playPauseAction = new NotificationCompat.Action(icon, playPause, MediaButtonReceiver.buildMediaButtonPendingIntent(FA.context, PlaybackStateCompat.ACTION_PLAY_PAUSE));
                NotificationCompat.Action rewindAction = new NotificationCompat.Action(R.drawable.exo_controls_rewind, "Rew 10s", MediaButtonReceiver.buildMediaButtonPendingIntent(FA.context, PlaybackStateCompat.ACTION_REWIND));
                NotificationCompat.Action forwardAction = new NotificationCompat.Action(R.drawable.exo_controls_fastforward, "FF 10s", MediaButtonReceiver.buildMediaButtonPendingIntent(FA.context, PlaybackStateCompat.ACTION_FAST_FORWARD));

                PendingIntent contentPendingIntent = PendingIntent.getActivity(FA.context, 0, new Intent(FA.context, FA_1000_MainActivity.class), 0);
                // Starts at "n". Both Glide callbacks store "bitmap" before setting "y", so the
                // loop below reads the bitmap only once it is present.
                final FMDictionary bitmapState = new FMDictionary("loaded", "n");

                L4A.RUN_ON_UI(new Runnable() {
                    @Override
                    public void run() {
                        // Uses the cache only; artwork that is not cached goes to onLoadFailed and
                        // falls back to the launcher icon.
                        GlideApp.with(FA.context).asBitmap().load(mCurrentProgram.objectForKey("artwork_500").getString()).onlyRetrieveFromCache(true).into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                L4A.NSLOG("Bitmap loaded -> " + resource);
                                bitmapState.setObjectForKey("bitmap", resource);
                                bitmapState.setObjectForKey("loaded", "y");
                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                L4A.NSLOG("Bitmap failed -> " + errorDrawable);
                                bitmapState.setObjectForKey("bitmap", BitmapFactory.decodeResource(FA.context.getResources(), R.mipmap.rp_launcher_square));
                                bitmapState.setObjectForKey("loaded", "y");
                            }
                        });
                    }
                });
                // Polls every 100 ms with no timeout, so the notification is built only after
                // Glide calls back.
                while(! bitmapState.objectForKey("loaded").getString().equals("y")) {
                    L4A.THREAD_WAIT(100);
                }

                // setShowActionsInCompactView(0,1,2) shows all three actions in addAction order:
                // rewind, play/pause, forward.
                builder.setContentTitle(FA.context.getString(R.string.istgah_farda))
                        .setContentText(mCurrentProgram.objectForKey("title-dec").getString())
                        .setSubText(FA.context.getString(R.string.farshid_manafi))
                        .setContentIntent(contentPendingIntent)
                        .setSmallIcon(R.drawable.rp_stat_rpf_farda)
                        .setLargeIcon((Bitmap)bitmapState.objectForKey("bitmap").getObject())
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setShowWhen(false)
                        .addAction(rewindAction)
                        .addAction(playPauseAction)
                        .addAction(forwardAction)
                        .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                                .setMediaSession(mMediaSession.getSessionToken())
                                .setShowActionsInCompactView(0,1,2));

                mNotificationManager = (NotificationManager) FA.context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Id 0 each time, so each call replaces the previous player notification.
                mNotificationManager.notify(0, builder.build());
            }
        });
    }

    //MARK: Resource
    public void setSourceRemoved() {
        // Ends in IDLE, not ENDED, when the current program's source is removed.
        stopPlayback();
        setmState(FA_PLAYER_STATE_IDLE);
    }

    //MARK: Audio Focus
    private boolean requestFocus() {
        // The listener is created once and reused, so abandonAudioFocus in releaseFocus removes
        // the same object that requested focus.
        if(mFocusChangeListener == null) {
            mFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    L4A.NSLOG("focusChange -> " + focusChange);
                    switch (focusChange) {
                        //Gain
                        case AudioManager.AUDIOFOCUS_GAIN:
                            L4A.NSLOG("AUDIOFOCUS_GAIN");
                            // Resumes only a pause caused by focus loss, and restores the volume
                            // to full.
                            if(mState == FA_PLAYER_STATE_PAUSED && mPausedBecauseOfInterruption) {
                                resumePlayback();
                                exoPlayer.setVolume(1.0f);
                            }
                            break;

                        //Loss
                        case AudioManager.AUDIOFOCUS_LOSS:
                            L4A.NSLOG("AUDIOFOCUS_LOSS");
                            // A permanent, transient or duck-able loss all pause. The flag is set
                            // after pausePlayback because that call clears it.
                            if(mState == FA_PLAYER_STATE_PLAYING) {
                                pausePlayback();
                                mPausedBecauseOfInterruption = true;
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            L4A.NSLOG("AUDIOFOCUS_LOSS_TRANSIENT");
                            if(mState == FA_PLAYER_STATE_PLAYING) {
                                pausePlayback();
                                mPausedBecauseOfInterruption = true;
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            L4A.NSLOG("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                            if(mState == FA_PLAYER_STATE_PLAYING) {
                                pausePlayback();
                                mPausedBecauseOfInterruption = true;
                            }
                            break;
                    }
                }
            };
        }

        // Request audio focus for play back
        int result = mAudioManager.requestAudioFocus(mFocusChangeListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);

        // True only when focus is granted at once; any other result makes startPlay abort.
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;

    }
    private void releaseFocus() {
        // Does nothing before the first requestFocus, when no listener exists yet.
        if(mFocusChangeListener != null) {
            mAudioManager.abandonAudioFocus(mFocusChangeListener);
        }
    }

}
