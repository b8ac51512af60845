/*
 * Downloads password-protected zip files by file id, unpacks each into an mp3 in the feed's
 * programs directory, and reports to registered listeners. startNewDownload records a task in
 * mTasks, and a timer ticking every 100 ms drives it: a new task has its download started after a
 * one-second delay, a downloaded one is unzipped off the tick, and an unzipped one is marked
 * complete, announced through FMNotification and its temporary files deleted. Network and unzip
 * callbacks only set the status, and the next tick acts on it; a pre-error status becomes the
 * final error the same way. FA.context and FA.feedManager must be set before use.
 */
package ca.bravarex.istgah5.core;

import ca.bravarex.farhadlibrary.FMDictionary;
import ca.bravarex.farhadlibrary.FMFile;
import ca.bravarex.farhadlibrary.FMNotification;
import ca.bravarex.farhadlibrary.L4A;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.chilkatsoft.CkZip;
import com.chilkatsoft.CkZipProgress;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FADownloadManager {

    /**
     * Status values follow the order a task moves through them. Ticks move a task out of 0, 4, 7
     * and 99, while download, unzip and cancel code set the rest. PRE_ERROR marks a failure that
     * the next tick turns into ERROR after deleting temporary files.
     */
    public static int FA_DOWNLOAD_STATUS_NOT_STARTED = 0;
    public static int FA_DOWNLOAD_STATUS_PENDING_START = 1;
    public static int FA_DOWNLOAD_STATUS_DOWNLOAD_STARTED = 2;
    public static int FA_DOWNLOAD_STATUS_DOWNLOAD_IN_PROGRESS = 3;
    public static int FA_DOWNLOAD_STATUS_DOWNLOAD_COMPLETE = 4;
    public static int FA_DOWNLOAD_STATUS_PENDING_UNZIP = 5;
    public static int FA_DOWNLOAD_STATUS_UNZIP_IN_PROGRESS = 6;
    public static int FA_DOWNLOAD_STATUS_UNZIP_COMPLETE = 7;
    public static int FA_DOWNLOAD_STATUS_ALL_COMPLETE = 8;
    public static int FA_DOWNLOAD_STATUS_CANCEL = 9;
    public static int FA_DOWNLOAD_STATUS_PRE_ERROR = 99;
    public static int FA_DOWNLOAD_STATUS_ERROR = 100;

    /**
     * Keyed by file id; finished and failed tasks stay here, so the same file id cannot be started
     * again until cancelTask removes it.
     */
    private final HashMap<String, FADownloadTask>           mTasks;
    private Timer                                           mTimer;
    private TimerTask                                       mTimerTask;
    /**
     * Keyed by an owner object, so adding again under the same key replaces that owner's callback.
     */
    private final Map<Object, FADownloadCallback>           mListeners = new HashMap<>();

    /**
     * One download plus unzip; mTotalBytes and mBytesDownloaded hold byte counts while
     * downloading, and during unzip they hold 100 and the percent done.
     */
    public class FADownloadTask {
        public String                                       mTaskId;
        public String                                       mFileId;
        public String                                       mUrlString;
        public int                                          mStatus;
        String                                              mTempZipName;
        String                                              mTempZipPath;
        String                                              mTempZipExtractFolder;
        String                                              mTargetMp3Path;
        String                                              mPassword;
        public long                                         mTotalBytes = 0;
        public long                                         mBytesDownloaded = 0;
        public String                                       mError = null;
    }

    FADownloadManager() {
        // The cleanup works only on files, so running it before mTasks exists does no harm; it
        // deletes every cache entry starting with _rpfd_, which covers both the temp zips and the
        // _rpfd_tmp_ extract folders left from earlier runs.
        cleanupAll();

        mTasks = new HashMap<>();

        mTimer = new Timer();
        mTimerTask = new TimerTask () {
            @Override
            public void run() {
                timerTick();
            }
        };
        // First tick after 2 s, then every 100 ms on the Timer's single background thread.
        mTimer.scheduleAtFixedRate(mTimerTask, 2000, 100);
    }


    public void startNewDownload(String pFileId, String pDownloadUrl) {
        // A second request for a file id already in mTasks is ignored, whatever that task's
        // status.
        if (mTasks.containsKey(pFileId)) return;

        FADownloadTask task = new FADownloadTask();

        // The six-digit random id keeps temp names apart and is added to the URL as rnd, so each
        // attempt uses a different URL: file id 42 with id 123456 gives _rpfd_42_123456.zip and
        // url?rnd=123456.
        task.mTaskId = String.valueOf(L4A.RAND(100000, 999999));
        task.mFileId = pFileId;
        task.mUrlString = pDownloadUrl;
        task.mStatus = FA_DOWNLOAD_STATUS_NOT_STARTED;
        task.mTempZipName = "_rpfd_" + pFileId + "_" + task.mTaskId + ".zip";
        task.mTempZipPath = FA.context.getExternalCacheDir() + "/" + task.mTempZipName;
        task.mTempZipExtractFolder = FA.context.getExternalCacheDir() + "/_rpfd_tmp_" + L4A.RAND(10000, 99999);
        // Password and target path are read from the feed manager now, so later feed changes do
        // not reach a queued task.
        task.mPassword = FA.feedManager.getFeedPassword();
        task.mTargetMp3Path = FA.feedManager.getFeedProgramsDir() + "/" + pFileId + ".mp3";

        synchronized (mTasks) {
            L4A.NSLOG("New download task added -> " + pFileId);
            mTasks.put(pFileId, task);
        }

        // Listeners see NOT_STARTED at once; the download itself begins on a later tick.
        dispatchStatusChanged(task);
    }


    /**
     * Returns null for an unknown or cancelled file id; a finished or failed task is still
     * returned.
     */
    public FADownloadTask getTaskForFileID (String pFileId) {
        if (mTasks.containsKey (pFileId)) {
            return mTasks.get (pFileId);
        }
        return null;
    }


    /**
     * Removing the task first stops ticks from moving it on, but code that already holds the
     * reference still sees CANCEL: the delayed start returns early and the unzip progress object
     * aborts. forceCancel takes the file id because the download was tagged with it.
     */
    public void cancelTask (String pFileId) {
        synchronized (mTasks) {
            if (mTasks.containsKey (pFileId)) {
                FADownloadTask task = mTasks.get (pFileId);
                mTasks.remove(pFileId);
                if (task != null) {
                    task.mStatus = FA_DOWNLOAD_STATUS_CANCEL;
                    dispatchStatusChanged(task);

                    AndroidNetworking.forceCancel(pFileId);
                    cleanupTemps (task);
                }
            }
        }
    }


    /**
     * Runs while holding the mTasks lock, so it cannot interleave with adding or cancelling. Each
     * branch sets an in-between status before starting work, so the next tick 100 ms later does
     * not launch the same step twice; statuses with no branch are left for the callbacks to
     * change.
     */
    private void timerTick() {
        synchronized (mTasks) {
            for (final FADownloadTask task : mTasks.values()) {

                if (task.mStatus == FA_DOWNLOAD_STATUS_CANCEL) {
                    // Do nothing
                    continue;
                }

                else if (task.mStatus == FA_DOWNLOAD_STATUS_NOT_STARTED) {
                    task.mStatus = FA_DOWNLOAD_STATUS_PENDING_START;
                    dispatchStatusChanged(task);
                    startDownloadTask(task);
                    continue;
                }

                else if (task.mStatus == FA_DOWNLOAD_STATUS_DOWNLOAD_COMPLETE) {
                    task.mStatus = FA_DOWNLOAD_STATUS_PENDING_UNZIP;
                    dispatchStatusChanged(task);
                    startUnzipTask(task);
                    continue;
                }

                else if (task.mStatus == FA_DOWNLOAD_STATUS_UNZIP_COMPLETE) {
                    task.mStatus = FA_DOWNLOAD_STATUS_ALL_COMPLETE;
                    // Two notifications go out, keyed n_file_id and file_id, before listeners hear
                    // ALL_COMPLETE; only temp files are deleted, and the task stays in mTasks.
                    FMNotification.getInstance().post (FAShared.FA_NOTIFICATION_DOWNLOAD_FINISHED,
                            new FMDictionary("n_file_id", task.mFileId));

                    FMNotification.getInstance().post(FAShared.FA_NOTIFICATION_ITEM_STATE_CHANGED,
                            new FMDictionary("file_id", task.mFileId));

                    dispatchStatusChanged(task);
                    cleanupTemps (task);
                    continue;
                }

                else if (task.mStatus == FA_DOWNLOAD_STATUS_PRE_ERROR) {
                    task.mStatus = FA_DOWNLOAD_STATUS_ERROR;
                    dispatchStatusChanged(task);
                    cleanupTemps (task);
                }
            }
        }
    }


    /**
     * A cancel made during this one-second wait is caught by the check at the start of the delayed
     * method, so no request is sent.
     */
    private void startDownloadTask(final FADownloadTask task) {
        L4A.RUN_WITH_DELAY(1000, new Runnable() {
            @Override
            public void run() {
                startDownloadTask_DELAY (task);
            }
        });
    }


    private void startDownloadTask_DELAY(final FADownloadTask task) {
        // A task cancelled during the delay is not started.
        if (task.mStatus == FA_DOWNLOAD_STATUS_CANCEL) return;

        // The zip is saved in the external cache dir; null there means storage is unavailable, and
        // the task fails through PRE_ERROR before any request.
        File root = FA.context.getExternalCacheDir();

        if (root == null) {
            task.mError = "Unable to access external drive storage. Please grant access.";
            task.mStatus = FA_DOWNLOAD_STATUS_PRE_ERROR;
            dispatchStatusChanged(task);
            L4A.NSLOG_ERROR(task.mError);
            return;
        }

        String url = task.mUrlString + "?rnd=" + task.mTaskId;
        L4A.NSLOG("Downloading [" + url + "] => [" + root.getAbsolutePath() + "/" + task.mTempZipName + "]");

        task.mStatus = FA_DOWNLOAD_STATUS_DOWNLOAD_STARTED;
        dispatchStatusChanged(task);

        // Tagged with the file id so cancelTask can force-cancel it by that id.
        AndroidNetworking
            .download(url, root.getAbsolutePath(), task.mTempZipName)
            .setTag(task.mFileId)
            .setPriority(Priority.IMMEDIATE)
            .build()
            .setDownloadProgressListener(new DownloadProgressListener() {
                @Override
                public void onProgress(long bytesDownloaded, long totalBytes) {
                    // Progress callbacks can arrive after a later state has been set, which they
                    // must not overwrite.
                    if (task.mStatus == FA_DOWNLOAD_STATUS_DOWNLOAD_STARTED)
                        task.mStatus = FA_DOWNLOAD_STATUS_DOWNLOAD_IN_PROGRESS;
                    task.mTotalBytes = totalBytes;
                    task.mBytesDownloaded = bytesDownloaded;
                    dispatchProgress(task);
                }
            })
            .startDownload(new DownloadListener() {
                @Override
                public void onDownloadComplete() {
                    L4A.NSLOG("Download Complete");
                    // The next tick sees DOWNLOAD_COMPLETE and starts the unzip.
                    task.mStatus = FA_DOWNLOAD_STATUS_DOWNLOAD_COMPLETE;
                    dispatchStatusChanged(task);
                }
                @Override
                public void onError(ANError anError) {
                    // Any network error fails the task with one user-facing message; the ANError
                    // details are not kept.
                    task.mError = "Unable to access server to download the program.";
                    task.mStatus = FA_DOWNLOAD_STATUS_PRE_ERROR;
                    L4A.NSLOG_ERROR(task.mError);
                    dispatchStatusChanged(task);
                }
            });
    }


    /**
     * The unzip is handed to L4A.RUN_ON_BACKGROUND instead of running inside the tick. Each failed
     * step sets its own code (E3020 unlock, E3021 open, E3022 unzip, E3023 expected entry missing,
     * E3024 move) and ends the task through PRE_ERROR.
     */
    private void startUnzipTask(final FADownloadTask task) {
        L4A.RUN_ON_BACKGROUND(new Runnable() {
            @Override
            public void run() {
                L4A.NSLOG("Unzip [" + task.mTempZipPath + "] to [" + task.mTempZipExtractFolder + "]");
                CkZip zip = new CkZip();

                if (!zip.UnlockComponent("CHILKAT_UNLOCK_CODE")) {
                    task.mError = "Unable to unpack the downloaded file. Please try again. [E3020]";
                    task.mStatus = FA_DOWNLOAD_STATUS_PRE_ERROR;
                    L4A.NSLOG_ERROR(task.mError);
                    dispatchStatusChanged(task);
                    return;
                }

                if (!zip.OpenZip(task.mTempZipPath)) {
                    task.mError = "Unable to unpack the downloaded file. Please try again. [E3021]";
                    task.mStatus = FA_DOWNLOAD_STATUS_PRE_ERROR;
                    L4A.NSLOG_ERROR(task.mError);
                    dispatchStatusChanged(task);
                    return;
                }

                zip.SetPassword(task.mPassword);
                // The progress object lets the unzip report its percent and stop once the task is
                // cancelled.
                zip.put_EventCallbackObject(new FADownloadZipProgress(task));
                if (zip.Unzip(task.mTempZipExtractFolder) == 0) {
                    task.mError = "Unable to unpack the downloaded file. Please try again. [E3022]";
                    task.mStatus = FA_DOWNLOAD_STATUS_PRE_ERROR;
                    L4A.NSLOG_ERROR(task.mError);
                    dispatchStatusChanged(task);
                    return;
                }

                // The archive must hold a top-level entry named exactly after the file id, with no
                // extension; that entry is moved to the target path ending in fileId.mp3.
                FMFile decompressedFile = new FMFile(task.mTempZipExtractFolder + "/" + task.mFileId);

                if (!decompressedFile.exists()) {
                    task.mError = "Unable to unpack the downloaded file. Please try again. [E3023]";
                    task.mStatus = FA_DOWNLOAD_STATUS_PRE_ERROR;
                    L4A.NSLOG_ERROR(task.mError);
                    dispatchStatusChanged(task);
                    return;
                }

                FMFile target = new FMFile(task.mTargetMp3Path);
                // Any earlier copy of the mp3 is removed so the rename can take its place.
                if (target.exists()) {
                    target.deleteFile();
                }

                L4A.NSLOG("Move target to => " + task.mTargetMp3Path);
                boolean isMoved = decompressedFile.renameTo(task.mTargetMp3Path);
                if (isMoved) {
                    task.mStatus = FA_DOWNLOAD_STATUS_UNZIP_COMPLETE;
                    dispatchStatusChanged(task);
                    L4A.NSLOG("Unzip complete");
                }
                else {
                    task.mError = "Unable to unpack the downloaded file. Please try again. [E3024]";
                    task.mStatus = FA_DOWNLOAD_STATUS_PRE_ERROR;
                    L4A.NSLOG_ERROR(task.mError);
                    dispatchStatusChanged(task);
                }
            }
        });
    }


    /**
     * Deletes the temp zip and the extract folder. A folder's direct children are deleted first
     * because File.delete fails on a non-empty directory, and nested subfolders are not descended.
     * Paths that do not exist are skipped.
     */
    private void cleanupTemps (FADownloadTask pTask) {
        ArrayList<String> target = new ArrayList<>();
        target.add (pTask.mTempZipPath);
        target.add (pTask.mTempZipExtractFolder);
        for (String p : target) {
            File folder = new File(p);
            if (!folder.exists()) {
                continue;
            }
            if (folder.isDirectory()) {
                String[] children = folder.list();
                for (int i = 0; i < children.length; i++) {
                    new File(folder, children[i]).delete();
                }
            }
            folder.delete();
        }
    }


    private void cleanupAll() {
        L4A.RUN_ON_BACKGROUND(new Runnable() {
            @Override
            public void run() {
                File root = FA.context.getExternalCacheDir();
                // With external storage unavailable there is nothing to clean.
                if (root == null) return;
                String[] children = root.list();
                for(int i = 0; i < children.length; i++)
                {
                    if (children[i].startsWith("_rpfd_")) {
                        removeFileOrFolder(new File(root, children[i]));
                    }
                }
            }
        });
    }


    /**
     * Same one-level deletion as cleanupTemps, used for leftovers found at startup.
     */
    private void removeFileOrFolder (File folder) {
        if (folder.isDirectory()) {
            String[] children = folder.list();
            for(int i = 0; i < children.length; i++)
            {
                new File(folder, children[i]).delete();
            }
        }
        folder.delete();
    }


    public void addListener (Object pProgram, FADownloadCallback pCallback) {
        synchronized (mListeners) {
            mListeners.put (pProgram, pCallback);
        }
    }


    public void removeListener(Object pProgram) {
        synchronized (mListeners) {
            mListeners.remove(pProgram);
        }
    }


    /**
     * Callbacks run on whichever thread changed the status (the timer, a network callback or the
     * unzip runnable) while mListeners is locked, so a callback that adds or removes a listener
     * would change the map during this loop.
     */
    private void dispatchStatusChanged (FADownloadTask pTask) {
        synchronized (mListeners) {
            for (FADownloadCallback callback : mListeners.values()) {
                callback.onStateChanged (pTask);
            }
        }
    }


    /**
     * Fires on each network progress callback and each unzip percent step; dividing
     * mBytesDownloaded by mTotalBytes works in both phases, for example 40 of 100 at 40 percent
     * unzipped.
     */
    private void dispatchProgress (FADownloadTask pTask) {
        synchronized (mListeners) {
            for (FADownloadCallback callback : mListeners.values()) {
                callback.onProgress (pTask);
            }
        }
    }


    public interface FADownloadCallback {
        void onProgress (FADownloadTask pTask);
        void onStateChanged (FADownloadTask pTask);
    }


    class FADownloadZipProgress extends CkZipProgress {
        FADownloadTask vTask;

        FADownloadZipProgress (FADownloadTask pTask) {
            this.vTask = pTask;
        }


        /**
         * True once the task is cancelled, which tells the zip library to abort the unzip in
         * progress.
         */
        @Override
        public boolean AbortCheck() {
            return vTask.mStatus == FA_DOWNLOAD_STATUS_CANCEL;
        }


        @Override
        public boolean PercentDone(int pPercent) {
            // Sets UNZIP_IN_PROGRESS at each step and reuses the byte fields as a 0 to 100 scale;
            // returning false lets the unzip carry on.
            vTask.mStatus = FA_DOWNLOAD_STATUS_UNZIP_IN_PROGRESS;
            vTask.mTotalBytes = 100;
            vTask.mBytesDownloaded = pPercent;
            dispatchProgress(vTask);
            return false;
        }
    }
}
