/*
 * Keeps per-file playback state, a last position ("p") and a played flag ("w"), in a dictionary
 * loaded from rp_pos.dat in internal storage. A timer saves it back, starting after 1 second and
 * repeating every 5 seconds. Setters mark the state dirty only when a value changes. Each save
 * writes a snapshot on a background thread and keeps only the entries whose mp3 still exists.
 */
package ca.bravarex.istgah5.core;

import ca.bravarex.farhadlibrary.FMDictionary;
import ca.bravarex.farhadlibrary.FMNotification;
import ca.bravarex.farhadlibrary.L4A;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class FAFeedPosition {

    private FMDictionary mPositions;
    private Timer mSaveTimer;
    /**
     * Volatile because the timer thread reads and clears the flag while setters on other threads
     * set it.
     */
    private volatile boolean mIsDirty;

    FAFeedPosition() {
        mPositions = new FMDictionary();
        mIsDirty = false;
        loadPositions();
        mSaveTimer = new Timer();
        mSaveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                write_REAL();
            }
        }, 1 * 1000, 5 * 1000);
    }

    // position

    public synchronized void setPositionForFileID(String pFileID, long pPosition) {
        if (mPositions.objectForKey(pFileID).isNull()) {
            mPositions.setObjectForKey(pFileID, new FMDictionary());
        }
        // Compared with the previous value so that repeated calls with the same position don't
        // trigger a write.
        long prevPos = getPositionForFileID(pFileID);
        mPositions.objectForKey(pFileID).getDictionary().setObjectForKey("p", String.valueOf(pPosition));

        if (pPosition != prevPos) {
            mIsDirty = true;
        }
    }

    public synchronized long getPositionForFileID(String pFileID) {
        return mPositions.objectForKey(pFileID).getDictionary().objectForKey("p").getLong();
    }

    // finished

    public synchronized void setFileAsPlayed(String pFileID) {
        if (mPositions.objectForKey(pFileID).isNull()) {
            mPositions.setObjectForKey(pFileID, new FMDictionary());
        }
        boolean prevState = isFileAlreadyPlayed(pFileID);
        mPositions.objectForKey(pFileID).getDictionary().setObjectForKey("w", "y"); // p: position, w: was played

        // play state
        if (!prevState) {
            mIsDirty = true;
            // Posted only on the first change to played, so listeners hear it once per file.
            FMNotification.getInstance().post(FAShared.FA_NOTIFICATION_ITEM_PLAYED, new FMDictionary("file_id", pFileID));
        }
    }

    public synchronized boolean isFileAlreadyPlayed(String pFileID) {
        return mPositions.objectForKey(pFileID).getDictionary().objectForKey("w").getString().equals("y");
    }

    // storage

    private String getPath() {
        return FA.context.getFilesDir().getAbsolutePath() + "/rp_pos.dat";
    }

    /**
     * The flag is cleared before the copy, so a change made during the copy sets it again and is
     * saved on the next tick.
     */
    private void write_REAL() {
        if (!mIsDirty) {
            return;
        }

        mIsDirty = false;

        // A copy is written so the background task does not iterate the live dictionary. The
        // copy shares the entries, so both are read under the same lock the setters take.
        final FMDictionary snapshot = new FMDictionary();
        synchronized (this) {
            snapshot.addEntriesFromDictionary(mPositions);
        }

        L4A.RUN_ON_BACKGROUND(new Runnable() {
            @Override
            public void run() {
                synchronized (FAFeedPosition.this) {
                    FMDictionary kept = new FMDictionary();
                    // Entries whose mp3 no longer exists are left out, so positions of removed
                    // programs are dropped from the saved file.
                    for (String key : snapshot.getAllKeys()) {
                        File f = new File(FA.feedManager.getFeedProgramsDir(), key + ".mp3");
                        if (f.exists()) {
                            kept.setObjectForKey(key, snapshot.objectForKey(key).getDictionary());
                        }
                    }
                    kept.writeToFile(getPath(), false);
                }
            }
        });
    }

    /**
     * Reads the saved file on a background thread under the object's lock, so the constructor does
     * not wait on disk.
     */
    private void loadPositions() {
        L4A.RUN_ON_BACKGROUND(new Runnable() {
            @Override
            public void run() {
                synchronized (FAFeedPosition.this) {
                    mPositions.readFromJsonFile(getPath(), false);
                }
            }
        });
    }
}
