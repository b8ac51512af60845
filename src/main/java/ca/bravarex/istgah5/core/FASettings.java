/*
 * Keeps app settings as string key-value pairs in an FMDictionary read from rp_settings.dat in the
 * app's files directory, and fills in defaults for keys the file lacks. The static GET and SET
 * forward to the shared FA.settings instance. Every write schedules a save five seconds later and
 * cancels any save still pending, so a burst of writes ends in a single file write.
 */
package ca.bravarex.istgah5.core;

import ca.bravarex.farhadlibrary.FMDictionary;
import ca.bravarex.farhadlibrary.L4A;

import java.util.Timer;
import java.util.TimerTask;

public class FASettings {

    //MARK: Public Constants
    public static final String FA_SETTING_TEST = "TEST";
    public static final String FA_SETTING_DOWNLOAD_QUALITY = "FA_SETTING_DOWNLOAD_QUALITY"; //Default: h
    public static final String FA_SETTING_RECORD_QUALITY = "FA_SETTING_RECORD_QUALITY"; //Default: h

    public static final String FA_SETTING_EMAIL = "FA_SETTING_EMAIL"; //Default: empty
    public static final String FA_SETTING_SIGN_NAME = "FA_SETTING_SIGN_NAME"; //Default: empty
    public static final String FA_SETTING_SIGN_FROM = "FA_SETTING_SIGN_FROM"; //Default: empty


    //MARK: Public Static Methods
    public static String GET(String key) {
        return FA.settings.getValue(key);
    }

    public static void SET(String key, String value) {
        FA.settings.setValue(key, value);
    }

    /**
     * A null value is skipped and the stored value stays.
     */
    public static void SET_IF_NOT_NIL(String key, String value) {
        if(value != null) {
            FASettings.SET(key, value);
        }
    }

    //MARK: Private Members
    private boolean mIsDirty = false;
    private FMDictionary mDataset;
    private Timer mSaveTimer;

    //MARK: Initialization
    FASettings() {

        mDataset = new FMDictionary();
        // Reading comes before initializeData so defaults only fill keys the saved file lacks.
        mDataset.readFromJsonFile(getPath(), true);

        mSaveTimer = new Timer();
        initializeData();
    }

    //MARK: Private Methods
    private String getPath() {
        return FA.context.getFilesDir().getAbsolutePath() + "/rp_settings.dat";
    }

    private void initializeData() {
        setDefaultValue(FA_SETTING_TEST, "0");
        setDefaultValue(FA_SETTING_DOWNLOAD_QUALITY, "h");
        setDefaultValue(FA_SETTING_RECORD_QUALITY, "h");

        setDefaultValue(FA_SETTING_EMAIL, "");
        setDefaultValue(FA_SETTING_SIGN_NAME, "");
        setDefaultValue(FA_SETTING_SIGN_FROM, "");

        saveSettings();
    }

    private void setValue(String key, String value) {
        this.mDataset.setObjectForKey(key, value);
        saveSettings();
    }

    private String getValue(String key) {
        return this.mDataset.objectForKey(key).getString();
    }

    private void setDefaultValue(String key, String value) {
        // Only absent keys get a default; a stored empty string counts as present and is kept.
        if(this.mDataset.objectForKey(key).isNull()) {
            this.setValue(key, value);
        }
    }

    /**
     * Runs on the save timer's thread.
     */
    private void saveSettings_REAL() {
        L4A.NSLOG("Write Settings");
        mDataset.writeToFile(getPath(), true);
    }


    private void saveSettings() {
        // A cancelled Timer cannot schedule again, so a new one is made each time. Writes at 0 s
        // and 3 s give one save at 8 s.
        mSaveTimer.cancel();
        mSaveTimer.purge();
        mSaveTimer = new Timer();
        mSaveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                saveSettings_REAL();
            }
        }, 5000);
    }


}
