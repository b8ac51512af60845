/*
 * Shows the playback controls for the shared FA.player and keeps them in step with its state.
 * newInstance packs a program into the fragment arguments. onAttach builds a
 * FAPlayer.FAPlayerListener and registers it with the player, and onDetach clears it again. State
 * callbacks and onResume run updateStateChanged, which shows or hides the player through
 * FA.mainActivity, refreshes the title and enables controls per state. Position callbacks update
 * the time labels and seek bar and store the listening position through FA.feedPosition, while
 * button and seek bar events call FA.player directly.
 */
package ca.bravarex.istgah5.screens;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import ca.bravarex.farhadlibrary.FMDictionary;
import ca.bravarex.farhadlibrary.L4A;
import ca.bravarex.farhadlibrary.views.FMButton;
import ca.bravarex.istgah5.R;
import ca.bravarex.istgah5.core.FA;
import ca.bravarex.istgah5.core.FAPlayer;

public class FA_1004_PlayerFragment extends Fragment {
    /**
     * Key under which newInstance stores the program parcelable.
     */
    private static final String ARG_PROGRAM = "program";

    /**
     * Program currently shown; replaced by setProgram with the player's current program on every
     * non-idle state update, and read for its file_id and for restarting after playback ends.
     */
    private FMDictionary mProgram = null;
    private OnFragmentInteractionListener mListener;
    /**
     * Created in setupCallback during onAttach and handed to FA.player there; the player calls it
     * for state and position changes.
     */
    private FAPlayer.FAPlayerListener mPlayerListener;
    private SeekBar mSeekbar = null;
    private TextView mTextLeft, mTextRight, mTextTitle;
    private FMButton mBackButton, mForwardButton, mPlayButton;
    private View mProgressBar;
    private TextView mBackButtonText, mForwardButtonText;

    public FA_1004_PlayerFragment() {
        // Required empty public constructor
    }

    /**
     * Passing the program through the arguments Bundle lets it survive the system recreating the
     * fragment through the empty constructor.
     */
    public static FA_1004_PlayerFragment newInstance(FMDictionary program) {
        FA_1004_PlayerFragment fragment = new FA_1004_PlayerFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PROGRAM, program);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fa_1004_fragment_player, container, false);
        mTextTitle = root.findViewById(R.id.m_1004_title);
        mTextLeft = root.findViewById(R.id.m_1004_text_left);
        mTextRight = root.findViewById(R.id.m_1004_text_right);
        mBackButton = root.findViewById(R.id.m_1004_back_button);
        mForwardButton = root.findViewById(R.id.m_1004_forv_button);
        mBackButtonText = root.findViewById(R.id.m_1004_back_button_text);
        mForwardButtonText = root.findViewById(R.id.m_1004_forv_button_text);
        mPlayButton = root.findViewById(R.id.m_1004_play_button);
        mSeekbar = root.findViewById(R.id.m_1004_seekbar);
        mProgressBar = root.findViewById(R.id.m_1004_progressBar);

        // Only the two skip buttons get setDelayBetweenClicks(false); the play button keeps
        // FMButton's default.
        mBackButton.setDelayBetweenClicks(false);
        mForwardButton.setDelayBetweenClicks(false);


        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playButtonClicked();
            }
        });

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap skips 10 seconds; these buttons are enabled only while a non-live item
                // is playing.
                FA.player.backwardBySeconds(10);
            }
        });

        mForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FA.player.forwardBySeconds(10);
            }
        });

        mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress from onPositionChanged also fires this callback with fromUser false;
                // without the check every position update would seek the player to where it
                // already is.
                if (fromUser) {
                    FA.player.seekTo((long) L4A.CONVERT_RANGE(progress, 0.0, 100.0, 0.0, FA.player.getCurrentDurationMS()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // startSeeking and stopSeeking bracket the drag, so onPositionChanged, which
                // checks isSeeking, leaves the thumb under the user's finger.
                FA.player.startSeeking();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                FA.player.stopSeeking();
            }
        });
        return root;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host activity does not implement the interface, mListener stays null and
        // onButtonPressed does nothing.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
        // The listener must exist before registration, otherwise setmListener would receive null.
        setupCallback();
        FA.player.setmListener(mPlayerListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Unregistering stops the player from calling back into views of a detached fragment.
        FA.player.setmListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Brings the controls in line with the player's state each time the fragment returns to
        // the foreground.
        updateStateChanged();
    }

    private void disableAllControls() {
        // Time labels are zeroed while preparing, before a position is shown.
        mTextLeft.setText("00:00:00");
        mTextRight.setText("00:00:00");
        mBackButton.setEnabled(false);
        mForwardButton.setEnabled(false);
        mBackButtonText.setAlpha(0.5f);
        mForwardButtonText.setAlpha(0.5f);
        mPlayButton.setEnabled(false);
        mSeekbar.setEnabled(false);
    }

    private void switchPlayButtonToPlay(boolean switchToPlay) {
        // true shows the play icon (not playing), false shows the pause icon.
        mPlayButton.setIconString(switchToPlay ? "fa7-icon-PlayCircleFill" : "fa7-icon-PauseAlt");
    }

    private void setupCallback() {
        mPlayerListener = new FAPlayer.FAPlayerListener() {
            @Override
            public void onStateChanged() {
                // updateStateChanged posts its work to the UI thread itself, so this callback
                // needs no posting.
                L4A.NSLOG("STATE -> " + FA.player.getState());
                updateStateChanged();
            }

            @Override
            public void onPositionChanged() {
                // Views are touched, so the work is posted to the UI thread; the state is checked
                // inside the Runnable because it may change before it runs.
                L4A.RUN_ON_UI(new Runnable() {
                    @Override
                    public void run() {
                        if (FA.player.getState() == FAPlayer.FA_PLAYER_STATE_PLAYING || FA.player.getState() == FAPlayer.FA_PLAYER_STATE_PAUSED) {
                            long curPos = FA.player.getCurrentPositionMS();
                            // Progress is the position expressed on the seek bar's 0..100 scale.
                            int progress = (int) L4A.CONVERT_RANGE(curPos, 0.0, FA.player.getCurrentDurationMS(), 0.0, 100.0);
                            mTextRight.setText(FA.shared.getTimeString(FA.player.getCurrentDurationMS(), 0));
                            mTextLeft.setText(FA.shared.getTimeString(curPos, 0));
                            if (!FA.player.isSeeking()) {
                                mSeekbar.setProgress(progress);
                            }

                            // Live streams store no position; on-demand files save their position
                            // keyed by file_id.
                            if (mProgram != null && !FA.player.getIsLiveStream()) {
                                FA.feedPosition.setPositionForFileID(mProgram.objectForKey("file_id").getString(), curPos);
                                // Once progress passes 80 the file is marked played; this repeats
                                // on every later update past that point.
                                if (progress > 80) {
                                    FA.feedPosition.setFileAsPlayed(mProgram.objectForKey("file_id").getString());
                                }
                            }
                        }
                    }
                });
            }
        };
    }

    private void updateStateChanged() {
        if (FA.player == null) return;
        L4A.RUN_ON_UI(new Runnable() {
            @Override
            public void run() {
                // Idle hides the whole player; every other state refreshes the program and shows
                // it.
                if (FA.player.getState() == FAPlayer.FA_PLAYER_STATE_IDLE) {
                    FA.mainActivity.setPlayerVisible(false);
                } else {
                    setProgram(FA.player.getCurrentProgram());
                    FA.mainActivity.setPlayerVisible(true);
                }

                // Exactly one of the play button and the spinner is visible, depending on whether
                // the player is preparing.
                mPlayButton.setVisibility(FA.player.getState() == FAPlayer.FA_PLAYER_STATE_PREPARE_TO_PLAY ? View.INVISIBLE : View.VISIBLE);
                mProgressBar.setVisibility(FA.player.getState() == FAPlayer.FA_PLAYER_STATE_PREPARE_TO_PLAY ? View.VISIBLE : View.INVISIBLE);

                if (FA.player.getState() == FAPlayer.FA_PLAYER_STATE_PREPARE_TO_PLAY) {
                    switchPlayButtonToPlay(true);
                    disableAllControls();
                } else if (FA.player.getState() == FAPlayer.FA_PLAYER_STATE_PLAYING) {
                    // A live stream cannot skip, and its seek bar stays disabled, so only pause
                    // and resume remain.
                    if (FA.player.getIsLiveStream()) {
                        mBackButton.setEnabled(false);
                        mForwardButton.setEnabled(false);
                        mBackButtonText.setAlpha(0.5f);
                        mForwardButtonText.setAlpha(0.5f);
                    } else {
                        mBackButton.setEnabled(true);
                        mForwardButton.setEnabled(true);
                        mBackButtonText.setAlpha(1);
                        mForwardButtonText.setAlpha(1);
                    }
                    mPlayButton.setEnabled(true);
                    mSeekbar.setEnabled(!FA.player.getIsLiveStream());
                    switchPlayButtonToPlay(false);
                } else if (FA.player.getState() == FAPlayer.FA_PLAYER_STATE_PAUSED) {
                    // While paused the skip buttons are off; for non-live items only the seek bar
                    // can move the position.
                    mBackButton.setEnabled(false);
                    mForwardButton.setEnabled(false);
                    mBackButtonText.setAlpha(0.5f);
                    mForwardButtonText.setAlpha(0.5f);
                    mPlayButton.setEnabled(true);
                    mSeekbar.setEnabled(!FA.player.getIsLiveStream());
                    switchPlayButtonToPlay(true);
                } else if (FA.player.getState() == FAPlayer.FA_PLAYER_STATE_ENDED) {
                    mBackButton.setEnabled(false);
                    mForwardButton.setEnabled(false);
                    mBackButtonText.setAlpha(0.5f);
                    mForwardButtonText.setAlpha(0.5f);
                    mPlayButton.setEnabled(true);
                    mSeekbar.setEnabled(!FA.player.getIsLiveStream());
                    switchPlayButtonToPlay(true);
                    // After the end, the bar and the stored position go back to 0.
                    mSeekbar.setProgress(0);
                    mTextLeft.setText(FA.shared.getTimeString(FA.player.getCurrentPositionMS(), 0));
                    if (!FA.player.getIsLiveStream()) {
                        FA.feedPosition.setPositionForFileID(mProgram.objectForKey("file_id").getString(), 0L);
                    }
                }
            }
        });

    }

    private void playButtonClicked() {
        // The play button pauses when playing, resumes when paused and restarts mProgram after the
        // end; in any other state a tap does nothing.
        if (FA.player.getState() == FAPlayer.FA_PLAYER_STATE_PLAYING) {
            FA.player.pausePlayback();
        } else if (FA.player.getState() == FAPlayer.FA_PLAYER_STATE_PAUSED) {
            FA.player.resumePlayback();
        } else if (FA.player.getState() == FAPlayer.FA_PLAYER_STATE_ENDED) {
            FA.player.startPlay(mProgram);
        }
    }

    public void setProgram(FMDictionary program) {
        mProgram = program;
        // A live stream shows a fixed string instead of the program's title.
        if (FA.player.getIsLiveStream()) {
            mTextTitle.setText(R.string.play_live_radio);
        } else {
            if (mTextTitle != null)
                mTextTitle.setText(program.objectForKey("title-dec").getString());
        }
    }

    /**
     * Hosting activities implement this to receive URIs through onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
