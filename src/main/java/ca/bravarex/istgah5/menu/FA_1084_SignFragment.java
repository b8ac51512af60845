/*
 * Shows a modal that asks a server whether this device has already signed, then lets the user send
 * a name and a place of origin. Every screen change goes through setScreenState, which records the
 * state and applies its visibility and enabled flags on the UI thread. On the first resume,
 * connectToServerForStartupResults posts a check and moves to already-sent, normal or error. From
 * normal, the send button calls connectToServerForSigning, which posts the entry and moves to
 * send-finished or error. The name and origin returned by the server are stored in FASettings, and
 * those stored values are what the non-error states put into the two fields.
 */
package ca.bravarex.istgah5.menu;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ca.bravarex.farhadlibrary.FMDictionary;
import ca.bravarex.farhadlibrary.L4A;
import ca.bravarex.farhadlibrary.navigation.FMModalFragment;
import ca.bravarex.farhadlibrary.views.FMButton;
import ca.bravarex.istgah5.R;
import ca.bravarex.istgah5.core.FASettings;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

public class FA_1084_SignFragment extends FMModalFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private FMButton mCloseButton;
    private FMButton mSendButton;
    private ViewGroup mErrorView;

    private ViewGroup mWaitView;
    private TextView mWaitTitle;
    private ViewGroup mContentView;
    private TextView mNameEdit;
    private TextView mFromEdit;
    private TextView mTopText;

    private OnFragmentInteractionListener mListener;
    /**
     * Set on the first resume so the startup check runs once per fragment instance, not on every
     * return to the foreground.
     */
    private boolean mIsAlreadyShown = false;
    /**
     * Holds one of the FA_STATE values below; the initial 0 matches none of them, so no branch in
     * setScreenState applies to it.
     */
    private int mState = 0;
    /**
     * Screen states are only compared with == in setScreenState, so the numbers just need to be
     * distinct.
     */
    private int FA_STATE_CONNECTING     = 10;
    private int FA_STATE_NORMAL         = 20;
    private int FA_STATE_SENDING        = 25;
    private int FA_STATE_SEND_FINISHED  = 30;
    private int FA_STATE_ALREADY_SENT    = 40;
    private int FA_STATE_ERROR          = 50;

    public FA_1084_SignFragment() {}

    public static FA_1084_SignFragment newInstance(String param1, String param2) {
        FA_1084_SignFragment fragment = new FA_1084_SignFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fa_1084_fragment_sign, container, false);

        mCloseButton = view.findViewById(R.id.m_1084_closeButton);
        mSendButton = view.findViewById(R.id.m_1084_send_button);
        mErrorView = view.findViewById(R.id.m_1084_error_view);
        mWaitView = view.findViewById(R.id.m_1084_wait_view);
        mWaitTitle = view.findViewById(R.id.m_1084_wait_text);
        mContentView = view.findViewById(R.id.m_1084_contents_view);
        mNameEdit = view.findViewById(R.id.m_1084_name_text);
        mFromEdit = view.findViewById(R.id.m_1084_from_text);
        mTopText = view.findViewById(R.id.m_1084_top_text);

        // The content stays hidden and both buttons stay disabled until the startup check started
        // in onResume answers.
        setScreenState(FA_STATE_CONNECTING);

        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modalDismiss(null);
            }
        });

        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connectToServerForSigning();
            }
        });

        mNameEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            // Runs after every edit, including text set in code by setScreenState.
            @Override public void afterTextChanged(Editable editable) { updateSendButton(); }
        });

        mFromEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override public void afterTextChanged(Editable editable) { updateSendButton(); }
        });
        return view;
    }

    /**
     * Forwards to the host only if it implements the listener interface; otherwise nothing
     * happens.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) mListener.onFragmentInteraction(uri);
    }

    @Override
    public void onBackButtonClicked() {
        // Back is ignored while connecting or sending, because the close button is disabled in
        // those states.
        if (mCloseButton.isEnabled()) mCloseButton.performClick();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) mListener = (OnFragmentInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mIsAlreadyShown) {
            mIsAlreadyShown = true;
            connectToServerForStartupResults();
        }
    }

    /**
     * mState is written on the calling thread but read only when the runnable runs on the UI
     * thread. If two calls land before the first runnable runs, both runnables apply the later
     * state. Because the views are only touched inside the runnable, network callbacks on any
     * thread can change the screen.
     */
    private void setScreenState(int state) {
        mState = state;
        L4A.RUN_ON_UI(new Runnable() {
            @Override
            public void run() {
                if (mState == FA_STATE_CONNECTING) {
                    mWaitTitle.setText(R.string.sign_next_program_connect);
                    mWaitView.setVisibility(View.VISIBLE);
                    mErrorView.setVisibility(View.GONE);
                    mContentView.setVisibility(View.INVISIBLE);
                    mCloseButton.setEnabled(false);
                    mSendButton.setEnabled(false);
                } else if (mState == FA_STATE_SENDING) {
                    mWaitTitle.setText(R.string.sign_sending);
                    mWaitView.setVisibility(View.VISIBLE);
                    mErrorView.setVisibility(View.GONE);
                    mContentView.setVisibility(View.INVISIBLE);
                    mCloseButton.setEnabled(false);
                    mSendButton.setEnabled(false);
                } else if (mState == FA_STATE_NORMAL) {
                    // Each setText fires the text watchers, which call updateSendButton while the
                    // other field may still hold old text. The explicit call at the end decides
                    // from the final pair.
                    mNameEdit.setText(String.valueOf(FASettings.GET(FASettings.FA_SETTING_SIGN_NAME)));
                    mFromEdit.setText(String.valueOf(FASettings.GET(FASettings.FA_SETTING_SIGN_FROM)));
                    mTopText.setText(R.string.sign_next_program_text_1);
                    mNameEdit.setEnabled(true);
                    mFromEdit.setEnabled(true);
                    mWaitView.setVisibility(View.GONE);
                    mErrorView.setVisibility(View.GONE);
                    mContentView.setVisibility(View.VISIBLE);
                    mCloseButton.setEnabled(true);
                    updateSendButton();
                } else if (mState == FA_STATE_ALREADY_SENT) {
                    mNameEdit.setText(String.valueOf(FASettings.GET(FASettings.FA_SETTING_SIGN_NAME)));
                    mFromEdit.setText(String.valueOf(FASettings.GET(FASettings.FA_SETTING_SIGN_FROM)));
                    mTopText.setText(R.string.sign_exists);
                    mNameEdit.setEnabled(false);
                    mFromEdit.setEnabled(false);
                    mWaitView.setVisibility(View.GONE);
                    mErrorView.setVisibility(View.GONE);
                    mContentView.setVisibility(View.VISIBLE);
                    mCloseButton.setEnabled(true);
                    // This must come after the setText calls above, because they fire the text
                    // watchers, which would enable the button when both stored values are long
                    // enough.
                    mSendButton.setEnabled(false);
                } else if (mState == FA_STATE_SEND_FINISHED) {
                    mNameEdit.setText(String.valueOf(FASettings.GET(FASettings.FA_SETTING_SIGN_NAME)));
                    mFromEdit.setText(String.valueOf(FASettings.GET(FASettings.FA_SETTING_SIGN_FROM)));
                    mTopText.setText(R.string.sign_res_1);
                    mNameEdit.setEnabled(false);
                    mFromEdit.setEnabled(false);
                    mWaitView.setVisibility(View.GONE);
                    mErrorView.setVisibility(View.GONE);
                    mContentView.setVisibility(View.VISIBLE);
                    mCloseButton.setEnabled(true);
                    // Same ordering as the already-sent branch: the button is disabled after the
                    // setText calls that trigger updateSendButton.
                    mSendButton.setEnabled(false);
                } else if (mState == FA_STATE_ERROR) {
                    // The fields keep their last text; only the error view and the close button
                    // stay usable.
                    mWaitView.setVisibility(View.GONE);
                    mErrorView.setVisibility(View.VISIBLE);
                    mContentView.setVisibility(View.INVISIBLE);
                    mCloseButton.setEnabled(true);
                    mSendButton.setEnabled(false);
                }
            }
        });

    }

    /**
     * Both trimmed values need at least four characters. For example, " abc " trims to "abc" with
     * length 3 and keeps the button disabled, while "abcd" enables it, provided the other field
     * also passes.
     */
    private void updateSendButton() {
        String name = String.valueOf(mNameEdit.getText()).trim();
        String from = String.valueOf(mFromEdit.getText()).trim();

        if (name.length() > 3 && from.length() > 3) {
            mSendButton.setEnabled(true);
        } else {
            mSendButton.setEnabled(false);
        }
    }

    /**
     * Runs the check off the UI thread after a 500 ms pause, sending the command and this device's
     * id as form fields.
     */
    private void connectToServerForStartupResults() {
        setScreenState(FA_STATE_CONNECTING);

        L4A.RUN_ON_BACKGROUND(new Runnable() {
            @Override
            public void run() {
                L4A.THREAD_WAIT(500);
                AndroidNetworking.post("https://www.sign-server.example/rpf/feed-ext-cmd.php")
                        .addBodyParameter("command", "check_sign")
                        .addBodyParameter("uuid", L4A.DEVICE_UNIQUE_ID())
                        .build().getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // A parse failure, or any lookup that throws, lands in the catch and
                            // shows the error state.
                            FMDictionary result = new FMDictionary(response);
                            // The status must be present and equal to 1 for the reply to count;
                            // anything else shows the error state.
                            if (result.objectForKey("status").isNull() == false &&
                                    result.objectForKey("status").getInteger() == 1) {
                                // A non-null signed_uuid means this device has signed before. The
                                // server's stored name and origin replace the local settings, so
                                // the already-sent screen shows them.
                                if (result.objectForKey("signed_uuid").isNull() == false) {
                                    FASettings.SET(FASettings.FA_SETTING_SIGN_NAME, result.objectForKey("signed_name").getString());
                                    FASettings.SET(FASettings.FA_SETTING_SIGN_FROM, result.objectForKey("signed_from").getString());
                                    setScreenState(FA_STATE_ALREADY_SENT);
                                } else {
                                    setScreenState(FA_STATE_NORMAL);
                                }
                            } else setScreenState(FA_STATE_ERROR);
                        } catch (Exception e) { setScreenState(FA_STATE_ERROR); }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Network and HTTP failures are logged and shown as the error state.
                        L4A.NSLOG_ERROR("ERROR -> " + anError);
                        setScreenState(FA_STATE_ERROR);
                    }
                });
            }
        });
    }

    /**
     * Hides the keyboard and switches to the sending screen before the request, so the fields are
     * hidden and both buttons are disabled while it runs. The 1000 ms pause happens off the UI
     * thread.
     */
    private void connectToServerForSigning() {
        dismissKeyboard();
        setScreenState(FA_STATE_SENDING);

        L4A.RUN_ON_BACKGROUND(new Runnable() {
            @Override
            public void run() {
                L4A.THREAD_WAIT(1000);

                // Values are trimmed the same way as in updateSendButton, so what is sent is what
                // passed the length check.
                String name = String.valueOf(mNameEdit.getText()).trim();
                String from = String.valueOf(mFromEdit.getText()).trim();
                
                AndroidNetworking.post("https://www.sign-server.example/rpf/feed-ext-cmd.php")
                        .addBodyParameter("command", "post_sign")
                        .addBodyParameter("uuid", L4A.DEVICE_UNIQUE_ID())
                        .addBodyParameter("name", name)
                        .addBodyParameter("from", from)
                        .build().getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            FMDictionary result = new FMDictionary(response);
                            if (result.objectForKey("status").isNull() == false &&
                                    result.objectForKey("status").getInteger() == 1) {
                                // Settings are updated only when the reply carries signed_uuid.
                                // Without it, the send-finished screen refills the fields from
                                // whatever was stored before.
                                if (result.objectForKey("signed_uuid").isNull() == false) {
                                    FASettings.SET(FASettings.FA_SETTING_SIGN_NAME, result.objectForKey("signed_name").getString());
                                    FASettings.SET(FASettings.FA_SETTING_SIGN_FROM, result.objectForKey("signed_from").getString());
                                }
                                setScreenState(FA_STATE_SEND_FINISHED);
                            } else setScreenState(FA_STATE_ERROR);
                        } catch (Exception e) { setScreenState(FA_STATE_ERROR); }
                    }

                    @Override
                    public void onError(ANError anError) {
                        L4A.NSLOG_ERROR("ERROR -> " + anError);
                        setScreenState(FA_STATE_ERROR);
                    }
                });
            }
        });
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
