/*
 * Loads the program feed, either from a cached JSON file in the app's private "feeds" directory or
 * from the network, and keeps the parsed result in one shared dictionary that the getters read.
 * getFeeds picks the source by cache age and the force flag. fillFeedsFromDic then decodes each
 * program's text, adds display fields, indexes programs by file ID under "list-dic", and marks
 * whether each program's mp3 is already in the external programs folder. After each fill, a
 * background pass deletes mp3 files whose IDs are no longer in the feed. A download-finished
 * notification and deleteProgramForItem refresh a program's exist flag.
 */
package ca.bravarex.istgah5.core;

import android.os.Parcelable;

import ca.bravarex.farhadlibrary.FMArray;
import ca.bravarex.farhadlibrary.FMBase64;
import ca.bravarex.farhadlibrary.FMDictionary;
import ca.bravarex.farhadlibrary.FMFile;
import ca.bravarex.farhadlibrary.FMNotification;
import ca.bravarex.farhadlibrary.L4A;
import ca.bravarex.farhadlibrary.listeners.FMListenerResult;
import ca.bravarex.istgah5.R;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.File;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class FAFeedManager {

    /**
     * Active feed, handed out through getCurrentFeed; empty until getFeeds fills it.
     */
    private FMDictionary mCurrentFeed;
    /**
     * Formats the cache file's modify time with the Persian (Iran) locale, as a medium date and a
     * short time.
     */
    private DateFormat mLastUpdateDateFormat;

    public FAFeedManager() {

        // Creates the programs folder before any existence check or cleanup lists it; a failure is
        // only printed.
        checkStorageFolders();

        // current feed
        mCurrentFeed = new FMDictionary();

        // last update date format
        mLastUpdateDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.forLanguageTag("fa-IR"));

        // new download listener
        FMNotification.getInstance().register(this, FAShared.FA_NOTIFICATION_DOWNLOAD_FINISHED, new FMNotification.OnNotificationListener() {
            @Override
            public void newNotificationReceived(String pAction, Parcelable pData, Serializable pExtra) {
                try {
                    FMDictionary n = (FMDictionary) pData;
                    String file_id = n.objectForKey("n_file_id").getString();
                    newFileDownloadedNotification(file_id);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Cutoff for a fresh cache is now minus 24 hours in milliseconds (1000*60*60*24 = 86,400,000),
     * so a cache file modified 25 hours ago counts as expired.
     */
    private long cacheExpiryDate() {
        return L4A.UNIX_TIMESTAMP_MS() - (1000 * 60 * 60 * 24);
    }

    /**
     * False until getFeeds has filled a feed that has a "program_list", because the constructor
     * leaves mCurrentFeed empty.
     */
    public boolean isFeedValid() {
        return (mCurrentFeed != null) && (!mCurrentFeed.objectForKey("program_list").isNull());
    }

    /**
     * Success is reported with a null payload. On a network or parse failure, any usable cache is
     * still loaded before onError, so callers can find data even after an error.
     */
    public void getFeeds(boolean pForce, final FMListenerResult pOnResult) {

        L4A.NSLOG("Get Feeds");

        final String feedsCachePath = getFeedsDir() + "/feeds.json";
        final FMDictionary cacheFeed = this.getCacheFeeds();

        // Fetches when forced, when there is no usable cache, or when the cache's modify time
        // (stamped into "--timems--" by getCacheFeeds) is at or before the 24-hour cutoff.
        // Otherwise the cache is used synchronously.
        if (pForce || cacheFeed == null || cacheFeed.objectForKey("--timems--").getLong() <= cacheExpiryDate()) {

            AndroidNetworking.get("https://feed-server.example/rpf/feed-ext.php")
                    .addPathParameter("rnd", String.valueOf(Math.random()))
                    .build()
                    .getAsString(new StringRequestListener() {

                        @Override
                        public void onResponse(final String response) {
                            // Parsing, writing and processing run after the response callback, on
                            // the UI thread where the feed is read, so no reader sees it half
                            // filled; the result listener is called there too.
                            L4A.RUN_ON_UI(new Runnable() {
                                public void run() {
                                    try {

                                        FMDictionary newFeed = new FMDictionary(response);
                                        // A reply is accepted only if it has a "program_list", and
                                        // only then is it written over the cache file, so a bad
                                        // reply never replaces cached data.
                                        if (!newFeed.objectForKey("program_list").isNull()) {
                                            newFeed.writeToFile(feedsCachePath, false);

                                            L4A.NSLOG("Process Feeds");
                                            fillFeedsFromDic(newFeed);
                                            pOnResult.onSuccess(null);
                                        } else {

                                            // cache
                                            if (cacheFeed != null) {
                                                fillFeedsFromDic(cacheFeed);
                                            }

                                            // Code 3031 marks a reply that parsed but had no
                                            // program list; 3032 below marks an exception while
                                            // parsing, writing or filling.
                                            FMDictionary error = new FMDictionary("code", "3031", "error", "Unable to get latest programs.");
                                            pOnResult.onError(error);
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();

                                        // cache
                                        if (cacheFeed != null) {
                                            fillFeedsFromDic(cacheFeed);
                                        }

                                        FMDictionary error = new FMDictionary("code", "3032", "error", "Unable to get latest programs.");
                                        pOnResult.onError(error);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(ANError anError) {
                            L4A.NSLOG_ERROR("Error -> " + anError.toString());

                            // cache
                            if (cacheFeed != null) {
                                fillFeedsFromDic(cacheFeed);
                            }

                            // Network failures pass on the library's error code and body as
                            // strings.
                            FMDictionary error = new FMDictionary("code", String.valueOf(anError.getErrorCode()), "error", anError.getErrorBody());
                            pOnResult.onError(error);
                        }
                    });
        } else {
            fillFeedsFromDic(cacheFeed);
            pOnResult.onSuccess(null);
        }
    }

    /**
     * Returns the cached feed only if the file exists, parses and has a "program_list". The file's
     * modify time is added as "--timems--" so that getFeeds can judge its age. Any other case
     * returns null.
     */
    private FMDictionary getCacheFeeds() {

        String path = getFeedsDir() + "/feeds.json";
        FMFile f = new FMFile(path);
        if (f.exists()) {
            try {
                FMDictionary cacheFeed = new FMDictionary();
                cacheFeed.readFromJsonFile(path, false);
                if (!cacheFeed.objectForKey("program_list").isNull()) {
                    cacheFeed.setObjectForKey("--timems--", String.valueOf(f.getLastModifyTimeMS()));
                    return cacheFeed;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public FMDictionary getCurrentFeed() {
        return mCurrentFeed;
    }

    public FMArray getCurrentProgramList() {
        return mCurrentFeed.objectForKey("program_list").getArray();
    }

    /**
     * Shows the cache file's modify time, which is when the last accepted network feed was
     * written, or "n/a" if there is none.
     */
    public String getLastUpdateString() {
        String path = getFeedsDir() + "/feeds.json";
        FMFile f = new FMFile(path);
        if (f.exists()) {
            return mLastUpdateDateFormat.format(new Date(f.getLastModifyTimeMS()));
        } else {
            return "n/a";
        }
    }

    /**
     * Context.getDir creates the private "feeds" directory if it is missing.
     */
    private String getFeedsDir() {
        return FA.context.getDir("feeds", android.content.Context.MODE_PRIVATE).getAbsolutePath();
    }

    /**
     * Returns an empty array rather than null when the feed has no live streams.
     */
    public FMArray getLiveStreams() {
        if (mCurrentFeed.objectForKey("live_stream_sources").isNull()) {
            return new FMArray();
        } else {
            return mCurrentFeed.objectForKey("live_stream_sources").getArray();
        }
    }

    /**
     * Changes the program dictionaries of pFeedsDic in place, adding "title-dec",
     * "description-dec", "size_high_quality_text" and "--exist--". It also adds the "list-dic"
     * index before the entries are copied into mCurrentFeed.
     */
    private void fillFeedsFromDic(FMDictionary pFeedsDic) {

        FMArray programs = pFeedsDic.objectForKey("program_list").getArray();
        FMDictionary programsDic = new FMDictionary();

        for (int i = 0; i < programs.count(); i++) {
            FMDictionary program = programs.objectAtIndex(i).getDictionary();
            program.setObjectForKey("title-dec", L4A.StringFromBytes(FMBase64.DecodeConv(L4A.BytesFromString(program.objectForKey("title").getString()))));
            program.setObjectForKey("description-dec", L4A.StringFromBytes(FMBase64.DecodeConv(L4A.BytesFromString(program.objectForKey("description").getString()))));
            // For example, 5242880 bytes / 1024 / 1024 gives "5.00" followed by the MB string
            // resource. Locale.US keeps the decimal separator a period.
            program.setObjectForKey("size_high_quality_text", String.format(Locale.US, "%.2f %s", program.objectForKey("size_high_quality").getDouble() / 1024.0 / 1024.0, FA.context.getString(R.string.size_mb)));
            checkItemExist(program);
            // When two programs share a file ID, the later one overwrites the earlier one in the
            // index.
            programsDic.setObjectForKey(program.objectForKey("file_id").getString(), program);
        }

        pFeedsDic.setObjectForKey("list-dic", programsDic);

        // Replaces the contents rather than the reference, so anyone holding the dictionary from
        // getCurrentFeed sees the new feed.
        mCurrentFeed.removeAllObjects();
        mCurrentFeed.addEntriesFromDictionary(pFeedsDic);

        // Runs after the fill so the cleanup compares the files against the new program list.
        cleanupFeeds();
    }

    /**
     * Sets "--exist--" to "y" or "n" depending on whether "<file_id>.mp3" is in the programs
     * folder.
     */
    private void checkItemExist(FMDictionary pProgram) {
        File f = new File(getFeedProgramsDir(), pProgram.objectForKey("file_id").getString() + ".mp3");
        pProgram.setObjectForKey("--exist--", f.exists() ? "y" : "n");
    }

    /**
     * Uses the "list-dic" index built by fillFeedsFromDic, so the feed must be filled first.
     */
    public FMDictionary getItemForFileID(String pFileID) {
        return mCurrentFeed.objectForKey("list-dic").getDictionary().objectForKey(pFileID).getDictionary();
    }

    public String getFeedPassword() {
        return mCurrentFeed.objectForKey("info").getDictionary().objectForKey("zip_password").getString();
    }

    /**
     * The "about" text is stored encoded and is decoded with the same base-64 conversion used for
     * program titles.
     */
    public String getFeedAboutPage() {
        return L4A.StringFromBytes(FMBase64.DecodeConv(L4A.BytesFromString(mCurrentFeed.objectForKey("info").getDictionary().objectForKey("about").getString())));
    }

    private void checkStorageFolders() {
        try {

            File d = new File(getFeedProgramsDir());
            if (!d.exists()) {
                d.mkdir();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getFeedProgramsDir() {
        File top = FA.context.getExternalFilesDir(null);
        return new File(top + "/feeds").getAbsolutePath();
    }

    /**
     * deletes the program file and refreshes the item's state
     */
    public void deleteProgramForItem(FMDictionary pProgram) {
        // Deletes first and then rechecks, so the flag reads "n" before listeners are told that
        // the item's state changed.
        deleteProgramForFileID(pProgram.objectForKey("file_id").getString());
        checkItemExist(pProgram);
        FMNotification.getInstance().post(FAShared.FA_NOTIFICATION_ITEM_STATE_CHANGED, new FMDictionary("file_id", pProgram.objectForKey("file_id").getString()));
    }

    /**
     * delete file for id
     */
    public void deleteProgramForFileID(String pFileID) {
        // A missing file is skipped.
        File f = new File(getFeedProgramsDir(), pFileID + ".mp3");
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Only the first program with a matching ID is refreshed; an unknown ID changes nothing.
     */
    private void newFileDownloadedNotification(String pFileID) {
        FMArray programs = getCurrentProgramList();
        for (int i = 0; i < programs.count(); i++) {
            FMDictionary program = programs.objectAtIndex(i).getDictionary();
            if (program.objectForKey("file_id").getString().equals(pFileID)) {
                checkItemExist(program);
                break;
            }
        }
    }

    /**
     * On a background thread, gathers the current file IDs and deletes each "<id>.mp3" in the
     * programs folder whose ID is absent. For example, "abc.mp3" is removed if no program has
     * file_id "abc". Files without the .mp3 suffix are left alone.
     */
    private void cleanupFeeds() {

        L4A.RUN_ON_BACKGROUND(new Runnable() {
            @Override
            public void run() {

                FMDictionary validFileIDs = new FMDictionary();
                FMArray programs = getCurrentProgramList();

                for (int i = 0; i < programs.count(); i++) {
                    validFileIDs.setObjectForKey(programs.objectAtIndex(i).getDictionary().objectForKey("file_id").getString(), "y");
                }

                File f = new File(getFeedProgramsDir());
                if (f.isDirectory()) {
                    String[] ls = f.list();

                    for (int i = 0; i < ls.length; i++) {
                        if (ls[i].endsWith(".mp3")) {
                            // Drops the four-character ".mp3" suffix to get the file ID.
                            String fileID = ls[i].substring(0, ls[i].length() - 4);
                            if (validFileIDs.objectForKey(fileID).isNull()) {
                                L4A.NSLOG_ERROR("Delete expired file ID -> " + fileID + ", file -> " + ls[i]);
                                deleteProgramForFileID(fileID);
                            }
                        }
                    }
                }
            }
        });
    }
}
