/*
 * Holds app-wide references as static fields: the activity sets mainActivity in its onCreate, and
 * the download manager reads context and feedManager; each stays null until code assigns it.
 */
package ca.bravarex.istgah5.core;

import android.content.Context;

import ca.bravarex.istgah5.activity.FA_1000_MainActivity;

public class FA {

    public static Context                                   context;
    public static FA_1000_MainActivity                      mainActivity;
    public static FAShared                                  shared;
    public static FASettings                                settings;
    public static FAPlayer                                  player;
    public static FADownloadManager                         downloadManager;
    public static FAFeedManager                             feedManager;
    public static FAFeedPosition                            feedPosition;

}
