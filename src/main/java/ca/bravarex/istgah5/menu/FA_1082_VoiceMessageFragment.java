/*
 * Runs a modal screen that records one voice clip of up to about 60 seconds from the microphone,
 * lets the user play it back or discard it, and uploads it as a multipart request. Two fields
 * drive the whole screen: mState (idle, pending, recording, playing) and mHasRecording (whether a
 * take exists). Every action changes them and then calls updateButtons, which rebuilds the
 * controls from them. Recording, playback, the size shown and the upload all share one cache file
 * from getFilePath. A 100 ms Timer updates the top text and ends a recording once it passes 60
 * seconds.
 */
package ca.bravarex.istgah5.menu;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import ca.bravarex.farhadlibrary.FMDictionary;
import ca.bravarex.farhadlibrary.L4A;
import ca.bravarex.farhadlibrary.listeners.FMListenerGeneral;
import ca.bravarex.farhadlibrary.navigation.FMModalFragment;
import ca.bravarex.farhadlibrary.views.FMButton;
import ca.bravarex.farhadlibrary.views.roundviews.FMFrameLayout;
import ca.bravarex.istgah5.R;
import ca.bravarex.istgah5.core.FA;
import ca.bravarex.istgah5.core.FASettings;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.File;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.ralphpina.permissionsmanager.PermissionsManager;
import net.ralphpina.permissionsmanager.PermissionsResult;

import rx.functions.Action1;

/**
 * Usual order is record, stop, then play, delete or send; the quality choice is stored in
 * FASettings and sets both the encoder bitrate and the quality parameter of the upload.
 */
public class FA_1082_VoiceMessageFragment extends FMModalFragment {

    // Constants
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    // Parameters
    private String mParam1, mParam2;
    private OnFragmentInteractionListener mListener;

    // Buttons
    private FMButton mCloseButton;
    private FMButton mSendButton;

    // Playback buttons
    private ImageButton mPlayButton;
    private ImageButton mRecordButton;
    private ImageButton mStopButton;
    private FMButton mDeleteButton;

    // Segment
    private RadioButton mSegmentL;
    private RadioButton mSegmentM;
    private RadioButton mSegmentH;
    private SegmentedGroup mQualitySegment;
    private ViewGroup mQualityContainer;

    // Other
    private TextView mTopText;
    private ViewGroup mWaitView;
    private ViewGroup mContentsView;
    private ProgressBar mWaitProgressBar;
    private FMFrameLayout mRecordFrameLayout;

    // Audio
    private int FA_RECORD_STATE_IDLE = 0;
    /**
     * PENDING disables the play, stop and record buttons while a recorder or player is being set
     * up on the background runnable, or while the timer ends a recording at its 60-second limit.
     */
    private int FA_RECORD_STATE_PENDING = 10;
    private int FA_RECORD_STATE_RECORDING = 20;
    private int FA_RECORD_STATE_PLAYING = 30;
    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;
    /**
     * Read by updateButtons and by each timer tick to decide what to show; written from UI
     * listeners, timer runnables and background runnables alike.
     */
    private int mState = FA_RECORD_STATE_IDLE;
    /**
     * Wall-clock start of the current recording in milliseconds, taken just after
     * MediaRecorder.start; each recording tick subtracts it from the current time.
     */
    private long mTimeStarted = 0;
    /**
     * True once stopRecording has run, until the delete button, a denied permission does not
     * change it, or a failed recording start clears it; it also decides whether the stop button
     * ends playback or recording.
     */
    private boolean mHasRecording = false;
    /**
     * Last measured recording length in milliseconds, set only by recording ticks; updateButtons
     * shows it as the total length of the take.
     */
    private long mDurationCache = 0;
    /**
     * Byte length of the cache file, read in updateButtons when idle with a take and reused by
     * each playback tick so the file is not measured every 100 ms.
     */
    private long mSizeCache = 0;

    // Timer
    private Timer mTimer;

    /**
     * Stores both strings in the argument Bundle so onCreate can read them back after the fragment
     * is recreated.
     */
    public static FA_1082_VoiceMessageFragment newInstance(String param1, String param2) {
        FA_1082_VoiceMessageFragment fragment = new FA_1082_VoiceMessageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null when the fragment was built without newInstance; both fields then
        // stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Binds every view, restores the quality choice, wires the listeners and ends with
     * updateButtons, so the first layout matches mState IDLE with no take: only the record button
     * and the quality segment are shown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fa_1082_fragment_voice_message, container, false);

        // Buttons
        mCloseButton = v.findViewById(R.id.m_1082_closeButton);
        mSendButton = v.findViewById(R.id.m_1082_send_button);
        mPlayButton = v.findViewById(R.id.m_1082_play_btn);
        mRecordButton = v.findViewById(R.id.m_1082_record_btn);
        mStopButton = v.findViewById(R.id.m_1082_stop_btn);
        mSegmentL = v.findViewById(R.id.m_1082_segment_low);
        mSegmentM = v.findViewById(R.id.m_1082_segment_medium);
        mSegmentH = v.findViewById(R.id.m_1082_segment_ligh);
        mQualitySegment = v.findViewById(R.id.m_1082_segment);
        mTopText = v.findViewById(R.id.m_1082_top_text);
        mDeleteButton = v.findViewById(R.id.m_1082_delete_btn);
        mQualityContainer = v.findViewById(R.id.m_1082_sound_quality_container);
        mWaitView = v.findViewById(R.id.m_1082_wait_view);
        mContentsView = v.findViewById(R.id.m_1082_contents_view);
        mWaitProgressBar = v.findViewById(R.id.m_1082_wait_progress_bar);
        mRecordFrameLayout = v.findViewById(R.id.m_1082_record_frame_layout);

        // Show the correct layout
        mWaitView.setVisibility(View.GONE);
        mContentsView.setVisibility(View.VISIBLE);

        // Read the sound quality
        mSegmentH.setChecked(false);
        mSegmentM.setChecked(false);
        mSegmentL.setChecked(false);
        // Any stored value other than "l" or "m" selects high, so a missing or unknown setting
        // falls back to 128 kbps.
        if (FASettings.GET(FASettings.FA_SETTING_RECORD_QUALITY).equals("l")) {
            mSegmentL.setChecked(true);
        } else if (FASettings.GET(FASettings.FA_SETTING_RECORD_QUALITY).equals("m")) {
            mSegmentM.setChecked(true);
        } else {
            mSegmentH.setChecked(true);
        }
        // The listener is attached only after the initial setChecked calls, so restoring the saved
        // value does not write it back; each later change stores "l", "m" or "h".
        mQualitySegment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (mSegmentL.isChecked()) {
                    FASettings.SET(FASettings.FA_SETTING_RECORD_QUALITY, "l");
                } else if (mSegmentM.isChecked()) {
                    FASettings.SET(FASettings.FA_SETTING_RECORD_QUALITY, "m");
                } else {
                    FASettings.SET(FASettings.FA_SETTING_RECORD_QUALITY, "h");
                }
            }
        });

        // Init text
        mTopText.setText("");

        // On close button
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopTimer();
                stopRecording();
                stopPlaying();
                modalDismiss(null);
            }
        });

        // On record button
        mRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled right away so a second tap cannot start another permission request
                // during the 500 ms delay in startRecording; updateButtons re-enables it later.
                mRecordButton.setEnabled(false);
                startRecording();
            }
        });

        // On play button
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPlaying();
            }
        });

        // Stop button
        mStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same button serves both modes: with a take it can only be visible during
                // playback, so it stops the player; without a take it ends the recording, which
                // then sets mHasRecording.
                if (mHasRecording) {
                    stopPlaying();
                } else {
                    stopRecording();
                }
                updateButtons();
            }
        });

        // Delete button
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the flag is cleared; the file stays on disk until the next recording
                // deletes it, and updateButtons then shows the record button and quality segment
                // again.
                mHasRecording = false;
                updateButtons();
            }
        });

        // Send button
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendToServer();
            }
        });

        // Update the buttons
        updateButtons();

        return v;
    }

    /**
     * Does nothing unless the host passed to onAttach implements OnFragmentInteractionListener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves mListener null rather than causing a
        // cast failure.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy() {
        // The player is kept between takes, and released with the screen.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackButtonClicked() {
        // Close the view with the back button
        if (mCloseButton.isEnabled()) {
            // sendToServer disables the close button during an upload, so back is ignored until
            // the upload fails and updateButtons re-enables it, or succeeds and the modal is
            // dismissed.
            mCloseButton.performClick();
        }
    }

    /**
     * One fixed file in the cache directory: each new recording replaces it, and playback, the
     * size display and the upload all read the same path.
     */
    private String getFilePath() {
        return (new File(FA.context.getCacheDir(), "vm.m4a")).getAbsolutePath();
    }

    /**
     * All view changes go through L4A.RUN_ON_UI because this method is also called from the
     * RUN_ON_BACKGROUND runnables and from timer ticks. The PENDING state only disables controls
     * and keeps whatever visibility the previous state set.
     */
    private void updateButtons() {
        L4A.RUN_ON_UI(new Runnable() {
            @Override
            public void run() {
                // Update buttons
                if (mState == FA_RECORD_STATE_PENDING) {
                    // Disable the playback buttons
                    mPlayButton.setEnabled(false);
                    mStopButton.setEnabled(false);
                    mRecordButton.setEnabled(false);
                } else {
                    // Enable the playback buttons
                    mPlayButton.setEnabled(true);
                    mStopButton.setEnabled(true);
                    mRecordButton.setEnabled(true);
                }
                // The quality segment is shown only before a take exists, so the bitrate used for
                // a recording and the quality sent with it cannot diverge after recording.
                mQualityContainer.setVisibility((mState == FA_RECORD_STATE_IDLE && !mHasRecording ? View.VISIBLE : View.GONE));
                mDeleteButton.setVisibility(mState == FA_RECORD_STATE_IDLE && mHasRecording ? View.VISIBLE : View.GONE);
                // Send is possible only when idle with a take; during recording, playback or setup
                // it stays disabled.
                mSendButton.setEnabled(mState == FA_RECORD_STATE_IDLE && mHasRecording);
                // Close is re-enabled on every refresh, which is how the error path of
                // sendToServer gives control back to the user.
                mCloseButton.setEnabled(true);

                // Play, Record & Stop
                if (mState == FA_RECORD_STATE_IDLE) {
                    if (mHasRecording) {
                        mPlayButton.setVisibility(View.VISIBLE);
                        mStopButton.setVisibility(View.GONE);
                        mRecordButton.setVisibility(View.GONE);

                        // Cache the size
                        File f = new File(getFilePath());
                        // With mDurationCache 12345 and the measured file size, the text reads
                        // "0.0 / 12.3s (size)", since %.1f with Locale.US rounds 12.345 to 12.3
                        // and always uses a dot.
                        mSizeCache = f.length();

                        // Show the duration
                        mTopText.setText(String.format(Locale.US, "0.0 / %.1fs (%s)", mDurationCache / 1000.0, FA.shared.getSizeString(mSizeCache)));
                    } else {
                        mPlayButton.setVisibility(View.GONE);
                        mStopButton.setVisibility(View.GONE);
                        mRecordButton.setVisibility(View.VISIBLE);

                        // Init duration text
                        mTopText.setText("");
                    }
                } else if (mState == FA_RECORD_STATE_RECORDING) {
                    mPlayButton.setVisibility(View.GONE);
                    mStopButton.setVisibility(View.VISIBLE);
                    mRecordButton.setVisibility(View.GONE);
                } else if (mState == FA_RECORD_STATE_PLAYING) {
                    mPlayButton.setVisibility(View.GONE);
                    mStopButton.setVisibility(View.VISIBLE);
                    mRecordButton.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Asks for microphone permission and waits 500 ms after the result before acting on it; the
     * actual recorder setup is in startRecording_after_permission.
     */
    private void startRecording() {
        // Check for permission
        PermissionsManager.get().requestMicrophonePermission().subscribe(new Action1<PermissionsResult>() {
            @Override
            public void call(final PermissionsResult permissionsResult) {
                L4A.RUN_WITH_DELAY(500L, new Runnable() {
                    @Override
                    public void run() {
                        // Check if granted
                        if (permissionsResult.isGranted()) {
                            // Start the recording process
                            startRecording_after_permission();
                        } else {
                            // Update state
                            L4A.NSLOG_ERROR("No access to mic 01!");
                            // On denial the state is set back to IDLE and the buttons are
                            // refreshed, which re-enables the record button disabled by its click
                            // listener; mHasRecording is left as it was.
                            mState = FA_RECORD_STATE_IDLE;
                            updateButtons();

                            // Show the error
                            FA.shared.ShowError(getString(R.string.error), getString(R.string.permission_mic_error));
                        }
                    }
                });
            }
        });
    }

    /**
     * Sets PENDING on the caller's side first so the controls are disabled before the 300 ms wait
     * and the recorder setup run on the background runnable.
     */
    private void startRecording_after_permission() {
        // Set the pending state
        mState = FA_RECORD_STATE_PENDING;
        updateButtons();

        // Do the audio recording part on the background
        L4A.RUN_ON_BACKGROUND(new Runnable() {
            @Override
            public void run() {
                // Wait 300ms
                L4A.THREAD_WAIT(300);

                // Get the file path
                String filePath = getFilePath();

                // Remove the file if it exist
                (new File(filePath)).delete();

                // Stop any previous recording
                try {
                    // A recorder left from earlier is stopped and released inside the try, so a
                    // failing stop on it goes to the catch below like any setup error.
                    if (mRecorder != null) {
                        mRecorder.stop();
                        mRecorder.reset();
                        mRecorder.release();
                    }

                    // Initiate the record
                    mRecorder = new MediaRecorder();
                    // MediaRecorder needs this order: audio source, then output format, then
                    // encoder, output file and bitrate, then prepare, then start; calling them out
                    // of order throws IllegalStateException.
                    mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
                    mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    mRecorder.setOutputFile(filePath);
                    // 32000, 64000 or 128000 bits per second, depending on the checked segment.
                    mRecorder.setAudioEncodingBitRate(getRecordingBitrate());
                    mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                        @Override
                        public void onInfo(MediaRecorder mediaRecorder, int i, int i1) {
                            L4A.NSLOG("Info -> " + i);
                        }
                    });
                    mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                        @Override
                        public void onError(MediaRecorder mediaRecorder, int i, int i1) {
                            L4A.NSLOG("Error -> " + i);
                        }
                    });

                    // Prepare to record
                    mRecorder.prepare();
                    mRecorder.start();

                    // Update the buttons
                    mState = FA_RECORD_STATE_RECORDING;
                    updateButtons();

                    // Start the ticker
                    mTimeStarted = L4A.UNIX_TIMESTAMP_MS();
                    // The ticker starts only after start succeeded and mState is RECORDING, so its
                    // first tick at 0 ms already shows elapsed time.
                    startTimer();
                } catch (Exception e) {
                    e.printStackTrace();
                    // stopRecording releases the recorder and returns to IDLE but also sets
                    // mHasRecording to true, so the flag is cleared after that call so no broken
                    // take is offered.
                    stopRecording();
                    mHasRecording = false;
                    FA.shared.ShowError(getString(R.string.error), getString(R.string.send_voice_rec_error));
                }
            }
        });
    }

    /**
     * Called by the close and stop buttons, by the 60-second limit in the timer and by the failure
     * path of startRecording_after_permission. The timer is cancelled first so no tick reads the
     * recorder while it is released.
     */
    private void stopRecording() {
        stopTimer();
        if (mRecorder != null) {
            // stop() throws on a recorder that never started; it is released all the same.
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
        }
        // Any call here counts as finishing a take, whether or not audio was captured.
        mHasRecording = true;
        mState = FA_RECORD_STATE_IDLE;
        updateButtons();
    }

    /**
     * Maps the checked segment to bits per second: low 32000, medium 64000, otherwise 128000.
     */
    private int getRecordingBitrate() {
        if (mSegmentL.isChecked())
            return 32000;
        if (mSegmentM.isChecked())
            return 64000;
        return 128000;
    }

    /**
     * Cancels any running timer first, so at most one ticker exists; ticks run every 100 ms
     * starting immediately, and each tick checks mState before posting work so idle and pending
     * states post nothing.
     */
    private void startTimer() {
        stopTimer();
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Example: 12345 ms after the start the text becomes "12.3 / 60.0s"; once elapsed
                // time exceeds 60000 ms the recording is ended.
                if (mState == FA_RECORD_STATE_RECORDING) {
                    L4A.RUN_ON_UI(new Runnable() {
                        @Override
                        public void run() {
                            // Calculate the duration
                            mDurationCache = L4A.UNIX_TIMESTAMP_MS() - mTimeStarted;

                            // Update the text
                            mTopText.setText(String.format(Locale.US, "%.1f / 60.0s", mDurationCache / 1000.0));

                            // Check duration
                            if (mDurationCache > (60 * 1000)) {
                                // Set the pending
                                mState = FA_RECORD_STATE_PENDING;
                                // mState is set to PENDING and stopRecording then cancels the
                                // timer and returns it to IDLE with the take kept.
                                stopRecording();
                            }
                        }
                    });
                } else if (mState == FA_RECORD_STATE_PLAYING) {
                    L4A.RUN_ON_UI(new Runnable() {
                        @Override
                        public void run() {
                            // Shows player position and total length in seconds with the cached
                            // file size, for example 2500 of 12300 ms gives "2.5 / 12.3s (size)".
                            mTopText.setText(String.format(Locale.US, "%.1f / %.1fs (%s)", mPlayer.getCurrentPosition() / 1000.0, mPlayer.getDuration() / 1000.0, FA.shared.getSizeString(mSizeCache)));
                        }
                    });
                }
            }
        }, 0, 100);
    }

    /**
     * Cancel stops future ticks; the field is cleared so startTimer and repeated stop calls see no
     * timer.
     */
    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Sets PENDING so play, stop and record stay disabled while the background runnable loads and
     * prepares the file.
     */
    private void startPlaying() {
        // Update the buttons; they stay disabled while the player prepares
        mState = FA_RECORD_STATE_PENDING;
        updateButtons();

        // Do the audio playing part on the background
        L4A.RUN_ON_BACKGROUND(new Runnable() {
            @Override
            public void run() {
                try {
                    // Initiate the player
                    if (mPlayer == null) {
                        // The player is created once and reused; stopPlaying resets it to its idle
                        // state, which is what lets setDataSource be called again on the next
                        // play.
                        mPlayer = new MediaPlayer();
                    }
                    mPlayer.setDataSource(getFilePath());
                    mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            // Reaching the end of the clip runs the same path as the stop button,
                            // cancelling the timer and returning to IDLE.
                            stopPlaying();
                        }
                    });
                    mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                            L4A.NSLOG_ERROR("Error -> " + i);
                            // Returning false means the error is not handled here, so MediaPlayer
                            // goes on to call the completion listener above.
                            return false;
                        }
                    });

                    // Prepare to play
                    mPlayer.prepare();
                    // prepare is the synchronous form and blocks until the file is ready, which is
                    // why the whole setup runs on the background runnable.
                    mPlayer.start();

                    // Update the buttons
                    mState = FA_RECORD_STATE_PLAYING;
                    updateButtons();

                    // Start the ticker
                    startTimer();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Resets the player and returns to IDLE before showing the error, so the take
                    // can still be played again, deleted or sent.
                    stopPlaying();
                    FA.shared.ShowError(getString(R.string.error), getString(R.string.send_voice_play_error));
                }
            }
        });
    }

    /**
     * The player is stopped and reset but not released; onDestroy releases it. State goes back to
     * IDLE whether or not a player existed.
     */
    private void stopPlaying() {
        stopTimer();
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.reset();
        }

        // Update the buttons
        mState = FA_RECORD_STATE_IDLE;
        updateButtons();
    }


    /**
     * Swaps the content for the progress view and disables send and close before the background
     * upload starts; only the error path brings the content back.
     */
    private void sendToServer() {
        // Prepare UI
        mWaitProgressBar.setProgress(0);
        mWaitView.setVisibility(View.VISIBLE);
        mContentsView.setVisibility(View.INVISIBLE);
        mSendButton.setEnabled(false);
        mCloseButton.setEnabled(false);

        // Execute background
        L4A.RUN_ON_BACKGROUND(new Runnable() {
            @Override
            public void run() {
                // Wait 500ms
                L4A.THREAD_WAIT(500);

                // Create callbacks
                final Runnable successBlock = new Runnable() {
                    @Override
                    public void run() {
                        L4A.RUN_ON_UI(new Runnable() {
                            @Override
                            public void run() {
                                modalDismiss(new FMListenerGeneral() {
                                    @Override
                                    public void onRun(@Nullable FMDictionary extra) {
                                        FA.shared.ShowMessage(FA.context.getString(R.string.contact_us), FA.context.getString(R.string.send_voice_result_ok));
                                    }
                                });
                            }
                        });
                    }
                };
                // On failure the contents view returns, the error is shown and updateButtons
                // re-enables close and send, since mState is still IDLE with a take.
                final Runnable errorBlock = new Runnable() {
                    @Override
                    public void run() {
                        L4A.RUN_ON_UI(new Runnable() {
                            @Override
                            public void run() {
                                // Update the UI
                                mWaitView.setVisibility(View.GONE);
                                mContentsView.setVisibility(View.VISIBLE);

                                // Error
                                FA.shared.ShowError(FA.context.getString(R.string.error), FA.context.getString(R.string.send_voice_result_error));
                                updateButtons();
                            }
                        });
                    }
                };

                // Get the quality
                String quality = (mSegmentL.isChecked() ? "L" : "H");
                // Trace: low checked gives "L", and the medium test keeps it; medium checked gives
                // "H" then "M"; neither gives "H".
                quality = (mSegmentM.isChecked() ? "M" : quality);

                // Do the actual upload
                AndroidNetworking.upload("https://www.feed-server.example/rpf/feed-ext-cmd.php")
                        .addMultipartFile("vmf", new File(getFilePath()))
                        .addMultipartParameter("command", "voice_message")
                        .addMultipartParameter("quality", quality)
                        .build()
                        .setUploadProgressListener(new UploadProgressListener() {
                            @Override
                            public void onProgress(final long bytesUploaded, final long totalBytes) {
                                L4A.RUN_ON_UI(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Progress is a percentage of bytes sent, for example 512
                                        // of 2048 bytes gives 0.25 times 100, so 25.
                                        mWaitProgressBar.setProgress((int) ((bytesUploaded / (double) totalBytes) * 100.0));
                                    }
                                });
                            }
                        })
                        .getAsString(new StringRequestListener() {
                            @Override
                            public void onResponse(String response) {
                                L4A.NSLOG("RECEIVED -> " + response);

                                // Parse the result
                                try {
                                    FMDictionary resultDict = new FMDictionary(response);
                                    // Only a present "status" whose integer value is 1 counts as
                                    // success; any other value, a missing key or a response that
                                    // fails to parse runs errorBlock.
                                    if (!resultDict.objectForKey("status").isNull() && resultDict.objectForKey("status").getInteger() == 1) {
                                        successBlock.run();
                                    } else {
                                        errorBlock.run();
                                    }
                                } catch (Exception e) {
                                    errorBlock.run();
                                }
                            }

                            @Override
                            public void onError(ANError anError) {
                                L4A.NSLOG_ERROR("ERROR -> " + anError);
                                errorBlock.run();
                            }
                        });
            }
        });
    }

    /**
     * The host implements this to receive a Uri from onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
