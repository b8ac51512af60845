// Stand-in for ExoPlayer 2 (a media player engine, not served in this API). It plays no sound:
// prepare opens the source (a file at once, a network stream on a background thread), the
// duration of an MP3 file comes from its frame header and length, the position advances with
// the wall clock while playing, and reaching the duration reports STATE_ENDED. Listener callbacks run
// on the main looper.
package com.google.android.exoplayer2;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

/**
 * Only onPlayerStateChanged and onPlayerError ever reach listeners; unlike ExoPlayer, no timeline,
 * track, loading, discontinuity or seek callbacks are sent.
 */
public class SimpleExoPlayer {

    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private final List<Player.EventListener> mListeners = new ArrayList<>();
    /**
     * Callbacks always run on the main looper, whatever thread built the player, where ExoPlayer
     * uses the building thread's looper when it has one.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile int mState = Player.STATE_IDLE;
    private volatile boolean mPlayWhenReady = false;
    private volatile long mDurationMs = TIME_UNSET;
    private volatile long mPositionMs = 0;
    private volatile long mPlayingSince = -1;
    private volatile boolean mReleased = false;
    private final Runnable mEndCheck = new Runnable() {
        @Override
        public void run() {
            checkEnded();
        }
    };

    public void addListener(Player.EventListener listener) {
        mListeners.add(listener);
    }

    public void prepare(MediaSource mediaSource) {
        // Any source other than ExtractorMediaSource throws ClassCastException here, where
        // ExoPlayer accepts any MediaSource.
        final ExtractorMediaSource source = (ExtractorMediaSource) mediaSource;
        mState = Player.STATE_BUFFERING;
        if (source.uri != null && "file".equals(source.uri.getScheme())) {
            open(source);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    open(source);
                }
            }).start();
        }
    }

    private void open(ExtractorMediaSource source) {
        try {
            if (source.uri == null) {
                throw new IOException("No media to open");
            }
            DataSource dataSource = source.dataSourceFactory.createDataSource();
            long length = dataSource.open(new DataSpec(source.uri));
            dataSource.close();
            // A local file that is not MP3 ends in onPlayerError, and a network source keeps its
            // duration unset; ExoPlayer reads the format and duration from the media itself.
            if ("file".equals(source.uri.getScheme())) {
                mDurationMs = mp3Duration(source.uri, length);
            }
            post(new Runnable() {
                @Override
                public void run() {
                    mState = Player.STATE_READY;
                    updateClock();
                    for (Player.EventListener listener : new ArrayList<>(mListeners)) {
                        listener.onPlayerStateChanged(mPlayWhenReady, Player.STATE_READY);
                    }
                }
            });
        } catch (final Exception e) {
            post(new Runnable() {
                @Override
                public void run() {
                    mState = Player.STATE_IDLE;
                    for (Player.EventListener listener : new ArrayList<>(mListeners)) {
                        listener.onPlayerError(new ExoPlaybackException(e));
                    }
                }
            });
        }
    }

    private static long mp3Duration(Uri uri, long length) throws Exception {
        try (InputStream in = new FileInputStream(uri.getPath())) {
            Bitstream bitstream = new Bitstream(in);
            Header header = bitstream.readFrame();
            if (header == null) {
                throw new IOException("Not an MP3 file: " + uri);
            }
            return (long) header.total_ms((int) length);
        }
    }

    private void post(final Runnable runnable) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mReleased) {
                    runnable.run();
                }
            }
        });
    }

    /** Starts or stops the clock to match the state, and schedules the end check. */
    private void updateClock() {
        boolean running = mPlayWhenReady && mState == Player.STATE_READY;
        if (!running && mPlayingSince >= 0) {
            mPositionMs = getCurrentPosition();
            mPlayingSince = -1;
        } else if (running && mPlayingSince < 0) {
            mPlayingSince = System.currentTimeMillis();
        }
        mHandler.removeCallbacks(mEndCheck);
        if (running && mDurationMs != TIME_UNSET) {
            mHandler.postDelayed(mEndCheck, Math.max(0, mDurationMs - getCurrentPosition()));
        }
    }

    private void checkEnded() {
        if (mReleased || mState != Player.STATE_READY || !mPlayWhenReady) {
            return;
        }
        if (getCurrentPosition() < mDurationMs) {
            updateClock();
            return;
        }
        mPositionMs = mDurationMs;
        mPlayingSince = -1;
        mState = Player.STATE_ENDED;
        for (Player.EventListener listener : new ArrayList<>(mListeners)) {
            listener.onPlayerStateChanged(mPlayWhenReady, Player.STATE_ENDED);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (mPlayWhenReady == playWhenReady) {
            return;
        }
        mPlayWhenReady = playWhenReady;
        updateClock();
        // Listeners hear of the change only in STATE_READY, where ExoPlayer reports every change
        // of playWhenReady in any state.
        if (mState == Player.STATE_READY) {
            for (Player.EventListener listener : new ArrayList<>(mListeners)) {
                listener.onPlayerStateChanged(playWhenReady, mState);
            }
        }
    }

    public boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    public long getDuration() {
        return mDurationMs;
    }

    public long getCurrentPosition() {
        long since = mPlayingSince;
        long position = mPositionMs + (since >= 0 ? System.currentTimeMillis() - since : 0);
        return mDurationMs == TIME_UNSET ? position : Math.min(position, mDurationMs);
    }

    /**
     * No seek callback is sent and STATE_ENDED is kept, so an ended player stays stopped, unlike
     * ExoPlayer, which leaves the ended state on a seek.
     */
    public void seekTo(long positionMs) {
        mPositionMs = Math.max(0, positionMs);
        if (mPlayingSince >= 0) {
            mPlayingSince = System.currentTimeMillis();
        }
        updateClock();
    }

    public void setVolume(float volume) {
        // No sound is played, so there is no volume to set.
    }

    public void stop() {
        mHandler.removeCallbacks(mEndCheck);
        mPositionMs = getCurrentPosition();
        mPlayingSince = -1;
        // Listeners are not told of this move to STATE_IDLE, unlike ExoPlayer.
        mState = Player.STATE_IDLE;
    }

    public void release() {
        stop();
        mReleased = true;
        mListeners.clear();
    }
}
