/*
 * Shows the download state of one feed item, picked by a file ID, as one of five page views: a
 * download prompt with a quality choice, progress, downloaded with play/delete/share, error, and a
 * not-started page. Page changes come from the shared download manager through a callback that is
 * registered in onAttach and removed in onDetach, and play-state notifications refresh the play
 * button. onResume picks the first page from the item's "--exist--" flag. The saved quality
 * setting cycles h, m, l and decides which link field goes to startNewDownload.
 */
package ca.bravarex.istgah5.screens;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.TextView;

import ca.bravarex.farhadlibrary.FMDictionary;
import ca.bravarex.farhadlibrary.FMNotification;
import ca.bravarex.farhadlibrary.L4A;
import ca.bravarex.farhadlibrary.listeners.FMListenerResult;
import ca.bravarex.farhadlibrary.views.FMButton;
import ca.bravarex.istgah5.R;
import ca.bravarex.istgah5.core.FA;
import ca.bravarex.istgah5.core.FADownloadManager;
import ca.bravarex.istgah5.core.FAPlayer;
import ca.bravarex.istgah5.core.FASettings;
import ca.bravarex.istgah5.core.FAShared;
import ca.bravarex.istgah5.dialogs.FA_1050_02_DialogConfirm;

import java.io.File;
import java.io.Serializable;
import java.util.Locale;

public class FA_1003_DownloadFragment extends Fragment {
    private static final String ARG_FILE_ID = "file_id";
    private TextView mQualityText;
    private FMButton mChangeQualityButton;
    private FMButton mDownloadButton;

    private String mFileId;
    /**
     * Multiplier from bytes to megabytes, so 5,242,880 bytes times 1/1,048,576 gives 5.00.
     */
    private double mBytesToMega = 1.0 / (1024 * 1024);

    /**
     * Indexed by page number, and only slots 1 to 5 are filled and read by updatePage; slot 0 and
     * slots 6 to 9 stay null.
     */
    private ViewGroup[] mPages = new ViewGroup[10];
    private FMButton mPage2_cancelButton;
    private ProgressBar mPage2_progressBar;
    private TextView mPage2_textLeft;
    private TextView mPage2_textRight;
    private FMButton mPage3_deleteButton;
    private FMButton mPage3_playButton;
    private FMButton mPage3_shareButton;
    private TextView mPage4_text;
    /**
     * Page currently shown; updatePage(0) shows this page again without changing it.
     */
    private int mPage = 1;

    public FA_1003_DownloadFragment() {
    }

    /**
     * The file ID is stored in the arguments Bundle rather than a field, so the platform hands it
     * back when it recreates the fragment.
     */
    public static FA_1003_DownloadFragment newInstance(String fileID) {
        FA_1003_DownloadFragment fragment = new FA_1003_DownloadFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FILE_ID, fileID);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments mFileId stays null.
        if (getArguments() != null) {
            mFileId = getArguments().getString(ARG_FILE_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fa_1003_fragment_download, container, false);

        mChangeQualityButton = view.findViewById(R.id.m_1003_change_quality_button);
        mDownloadButton = view.findViewById(R.id.m_1003_download_button);
        mQualityText = view.findViewById(R.id.m_1003_sound_quality_text);

        mPages[1] = view.findViewById(R.id.m_1003_page_1);
        mPages[2] = view.findViewById(R.id.m_1003_page_2);
        mPages[3] = view.findViewById(R.id.m_1003_page_3);
        mPages[4] = view.findViewById(R.id.m_1003_page_4);
        mPages[5] = view.findViewById(R.id.m_1003_page_5);

        mPage2_progressBar = view.findViewById(R.id.m_1003_page2_progress_bar);
        mPage2_textLeft = view.findViewById(R.id.m_1003_page2_text_left);
        mPage2_textRight = view.findViewById(R.id.m_1003_page2_text_right);
        mPage2_cancelButton = view.findViewById(R.id.m_1003_page2_cancel_button);

        mPage3_playButton = view.findViewById(R.id.m_1003_page3_play_button);
        mPage3_deleteButton = view.findViewById(R.id.m_1003_page3_delete_button);
        mPage3_shareButton = view.findViewById(R.id.m_1003_page3_share_button);

        mPage4_text = view.findViewById(R.id.m_1003_page4_text);

        mChangeQualityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleQuality();
            }
        });

        mDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link is read at click time, so it follows whatever quality is selected at
                // that moment.
                FA.downloadManager.startNewDownload(mFileId, getProgramLink());
            }
        });

        mPage2_cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelTask();
            }
        });

        mPage3_playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FMDictionary program = FA.player.getCurrentProgram();
                // The tag is written by updatePlayButton; "pause" means this file is the player's
                // current program and is playing, so a press pauses it and swaps the icon back.
                if(mPage3_playButton.getTag() != null && mPage3_playButton.getTag().equals("pause")) {
                    FA.player.pausePlayback();
                    updatePlayButton();
                } else if(mFileId != null && program != null && mFileId.equals(program.objectForKey("file_id").getString()) && FA.player.getState() == FAPlayer.FA_PLAYER_STATE_PAUSED) {
                    FA.player.resumePlayback();
                } else {
                    FA.player.startPlay(FA.feedManager.getItemForFileID(mFileId));
                }
            }
        });

        mPage3_deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteRecord();
            }
        });

        mPage3_shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDocument();
            }
        });

        // cancelTask disables this button, so a newly built view starts with it enabled again.
        mPage2_cancelButton.setEnabled(true);

        updateQualityButton();

        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    private OnFragmentInteractionListener mListener;
    private FADownloadManager.FADownloadCallback mDownloadCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }

        // The callback must exist before it is handed to the manager; removeListener in onDetach
        // finds it by this fragment.
        setupDownloadCallback();
        FA.downloadManager.addListener(this, mDownloadCallback);

        // Any play-state change, for any program, re-evaluates the play/pause icon of this file.
        FMNotification.getInstance().register(this, FAShared.FA_NOTIFICATION_PLAY_STATE_CHANGED,
        new FMNotification.OnNotificationListener() {
            @Override
            public void newNotificationReceived(
                    String notificationName,
                    Parcelable object,
                    @Nullable Serializable data) {

                updatePlayButton();
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;

        // Pairs with addListener in onAttach, so download events stop reaching this fragment once
        // it is detached.
        FA.downloadManager.removeListener(this);
        mDownloadCallback = null;

        FMNotification.getInstance().unregister(this, FAShared.FA_NOTIFICATION_PLAY_STATE_CHANGED);
    }

    @Override
    public void onResume() {
        super.onResume();

        // An "--exist--" value of "y" marks the file as downloaded; otherwise updatePage(0) keeps
        // mPage, which is page 1 on a new fragment or the last page a download callback chose.
        FMDictionary item = FA.feedManager.getItemForFileID(mFileId);
        if(!item.objectForKey("--exist--").isNull() && item.objectForKey("--exist--").getString().equals("y")) {
            updatePage(3);
            updatePlayButton();
        } else {
            updatePage(0);
        }
    }

    private void updateQualityButton() {
        // "h" and any unknown or unset value both show the high-quality label.
        switch(FASettings.GET(FASettings.FA_SETTING_DOWNLOAD_QUALITY)) {
            case "m":
                mQualityText.setText(getString(R.string.sound_quality_m));
                break;
            case "l":
                mQualityText.setText(getString(R.string.sound_quality_l));
                break;
            case "h":
            default:
                mQualityText.setText(getString(R.string.sound_quality_h));
                break;
        }
    }

    /**
     * Cycles h to m to l to h; an unknown value counts as "h" and becomes "m". The new value is
     * saved before the label is refreshed so both agree.
     */
    private void toggleQuality() {
        String newQuality = "";
        switch(FASettings.GET(FASettings.FA_SETTING_DOWNLOAD_QUALITY)) {
            case "m":
                newQuality = "l";
                break;
            case "l":
                newQuality = "h";
                break;
            case "h":
            default:
                newQuality = "m";
                break;
        }

        FASettings.SET(FASettings.FA_SETTING_DOWNLOAD_QUALITY, newQuality);
        updateQualityButton();
    }

    /**
     * For example, with the setting at "l" this returns the item's "link_low_quality" string; an
     * unknown setting falls back to the high-quality link.
     */
    private String getProgramLink() {
        String link = "";
        FMDictionary item = FA.feedManager.getItemForFileID(mFileId);

        switch(FASettings.GET(FASettings.FA_SETTING_DOWNLOAD_QUALITY)) {
            case "m":
                link = item.objectForKey("link_medium_quality").getString();
                break;
            case "l":
                link = item.objectForKey("link_low_quality").getString();
                break;
            case "h":
            default:
                link = item.objectForKey("link_high_quality").getString();
                break;
        }

        return link;
    }

    /**
     * A page of 0 keeps mPage and only re-applies visibility; afterwards exactly one of pages 1 to
     * 5 is visible and the rest are GONE.
     */
    private void updatePage(int page) {
        if(page != 0) {
            mPage = page;
        }

        for (int i = 1; i <= 5; i++) {
            if(mPage == i) {
                mPages[i].setVisibility(View.VISIBLE);
            } else {
                mPages[i].setVisibility(View.GONE);
            }
        }
    }


    /**
     * The button stays disabled until a DOWNLOAD_STARTED state or a new view enables it again, and
     * page 1 is shown at once without waiting for the CANCEL state.
     */
    private void cancelTask() {
        mPage2_cancelButton.setEnabled(false);
        FA.downloadManager.cancelTask(mFileId);
        updatePage(1);
    }

    /**
     * Nothing is deleted unless the confirmation dialog reports success; onError leaves everything
     * unchanged.
     */
    private void deleteRecord() {
        FA_1050_02_DialogConfirm.ShowMessage(getString(R.string.confirm), getString(R.string.confirm_remove_item), new FMListenerResult() {
            @Override
            public void onSuccess(@Nullable FMDictionary params) {
                L4A.NSLOG("DELETE FILE");
                FMDictionary item = FA.feedManager.getItemForFileID(mFileId);
                FA.feedManager.deleteProgramForItem(item);

                // When the player has no current program, the exception from reading it is caught
                // and ignored, so page 1 is still shown.
                try {
                    FMDictionary program = FA.player.getCurrentProgram();
                    // The player is told its source is gone only when the deleted file is the one
                    // it has loaded.
                    if(program.objectForKey("file_id").getString().equals(mFileId)) {
                        FA.player.setSourceRemoved();
                    }
                } catch (Exception ex) {
                }

                updatePage(1);
            }

            @Override
            public void onError(@Nullable FMDictionary params) {

            }
        });
    }

    /**
     * Shows the pause icon only when this file is the current program and is playing; the tag
     * mirrors the icon so the click handler can tell which action to take.
     */
    private void updatePlayButton() {
        FMDictionary program = FA.player.getCurrentProgram();

        if(mFileId != null && program != null && mFileId.equals(program.objectForKey("file_id").getString()) && FA.player.getState() == FAPlayer.FA_PLAYER_STATE_PLAYING) {
            mPage3_playButton.setIconString("fa7-icon-PauseAlt");
            mPage3_playButton.setTag("pause");
        } else {
            mPage3_playButton.setIconString("fa7-icon-PlayAlt");
            mPage3_playButton.setTag("play");
        }
    }

    private void setupDownloadCallback() {
        mDownloadCallback = new FADownloadManager.FADownloadCallback() {
            @Override
            public void onStateChanged(final FADownloadManager.FADownloadTask task) {
                // The manager reports every task, so events for other file IDs are ignored; the
                // view updates that follow are wrapped in L4A.RUN_ON_UI.
                if (task.mFileId.equals(mFileId)) {
                    L4A.RUN_ON_UI(new Runnable() {
                        @Override
                        public void run() {
                            // CANCEL leads to page 1, NOT_STARTED to page 5, the two progress
                            // states to page 2, ALL_COMPLETE to page 3 and ERROR to page 4; any
                            // other status leaves the page unchanged.
                            if (task.mStatus == FADownloadManager.FA_DOWNLOAD_STATUS_CANCEL) {
                                updatePage(1);
                            } else if (task.mStatus == FADownloadManager.FA_DOWNLOAD_STATUS_NOT_STARTED) {
                                updatePage(5);
                            } else if (task.mStatus == FADownloadManager.FA_DOWNLOAD_STATUS_DOWNLOAD_STARTED) {// Status changed and initial download request
                                // Only the first DOWNLOAD_STARTED event clears the progress left
                                // over from an earlier download and re-enables cancel.
                                mPage2_progressBar.setProgress(0);
                                mPage2_textLeft.setText("");
                                mPage2_textRight.setText("");
                                mPage2_cancelButton.setEnabled(true);
                                updatePage(2);
                            } else if (task.mStatus == FADownloadManager.FA_DOWNLOAD_STATUS_DOWNLOAD_IN_PROGRESS || task.mStatus == FADownloadManager.FA_DOWNLOAD_STATUS_PENDING_UNZIP) {
                                updatePage(2);
                            } else if (task.mStatus == FADownloadManager.FA_DOWNLOAD_STATUS_ALL_COMPLETE) {
                                updatePage(3);
                            } else if (task.mStatus == FADownloadManager.FA_DOWNLOAD_STATUS_ERROR) {
                                // The manager's error text is shown on the error page.
                                mPage4_text.setText(task.mError);

                                updatePage(4);
                            }
                        }
                    });
                }
            }

            @Override
            public void onProgress(final FADownloadManager.FADownloadTask task) {
                if (task.mFileId.equals(mFileId)) {
                    // For example, 2,621,440 of 10,485,760 bytes gives 25.0; with mTotalBytes of 0
                    // the double division yields NaN or Infinity instead of throwing.
                    final double percent = ((double) task.mBytesDownloaded / (double) task.mTotalBytes) * 100.0;
                    mPage2_progressBar.setProgress((int) percent);

                    // IN_PROGRESS shows downloaded and total sizes; any other status here, such as
                    // PENDING_UNZIP, shows "Extracting..." with the same percent.
                    if (task.mStatus == FADownloadManager.FA_DOWNLOAD_STATUS_DOWNLOAD_IN_PROGRESS) {
                        L4A.RUN_ON_UI(new Runnable() {
                            @Override
                            public void run() {
                                // With the numbers above this reads "2.50 MB / 10.00 MB", and the
                                // right text reads "25%".
                                mPage2_textLeft.setText(String.format(Locale.US, "%.02f MB / %.02f MB", (task.mBytesDownloaded * mBytesToMega), (task.mTotalBytes * mBytesToMega)));
                                mPage2_textRight.setText(String.format(Locale.US, "%.0f%%", percent));
                            }
                        });
                    } else {
                        L4A.RUN_ON_UI(new Runnable() {
                            @Override
                            public void run() {
                                mPage2_textLeft.setText("Extracting...");
                                mPage2_textRight.setText(String.format(Locale.US, "%.0f%%", percent));
                            }
                        });
                    }
                }
            }
        };
    }

    /**
     * Opens the downloaded "<fileId>.mp3" from the programs directory through a system chooser,
     * using a FileProvider content URI whose authority string must match the provider declared for
     * the app.
     */
    private void shareDocument() {
        try {
            File document = new File(FA.feedManager.getFeedProgramsDir(), mFileId + ".mp3");
            Uri documentUri = FileProvider.getUriForFile(FA.context, "ca.bravarex.istgah5.provider", document);

            Intent myIntent = new Intent(Intent.ACTION_VIEW);
            // The MIME type is looked up from the URI's extension, which is "mp3" here.
            String extension = MimeTypeMap.getFileExtensionFromUrl(documentUri.toString());
            String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            myIntent.setDataAndType(documentUri, mimetype);
            // Grants the chosen app read access to the content URI, which it could not open
            // otherwise.
            myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            FA.mainActivity.startActivity(Intent.createChooser(myIntent, "Open with..."));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Optionally implemented by the host activity to receive interaction
     * events from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
