/*
 * The recipient comes in the fragment arguments and is read back in onCreate. The email field is
 * filled from saved settings. On send, the trimmed email is saved again and posted as a form field
 * along with the trimmed message and the recipient. setSending switches between the form and a
 * wait view and disables both buttons while a request is out, and the reply handlers either pop
 * the form or restore it.
 */
package ca.bravarex.istgah5.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ca.bravarex.farhadlibrary.FMDictionary;
import ca.bravarex.farhadlibrary.L4A;
import ca.bravarex.farhadlibrary.navigation.FMModalFragment;
import ca.bravarex.farhadlibrary.views.FMButton;
import ca.bravarex.istgah5.R;
import ca.bravarex.istgah5.core.FA;
import ca.bravarex.istgah5.core.FASettings;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

/**
 * Form pushed by the contact screen: sends an email address and a message to the recipient it
 * was made for ("rpf" or "dev"). A reply with status 1 thanks the user and pops the form; any
 * other reply or a network error shows an error and keeps the form.
 */
public class FA_1081_ContactFormFragment extends FMModalFragment {
    private static final String ARG_RECIPIENT = "recipient";

    private String mRecipient;

    private FMButton mCloseButton;
    private FMButton mSendButton;
    private TextView mEmailEdit;
    private TextView mMessageEdit;
    private ViewGroup mWaitView;
    private ViewGroup mContentView;

    public FA_1081_ContactFormFragment() {
        // Required empty public constructor
    }

    /**
     * Arguments survive the system recreating the fragment, which a constructor parameter would
     * not; hence the empty constructor plus this factory.
     */
    public static FA_1081_ContactFormFragment newInstance(String recipient) {
        FA_1081_ContactFormFragment fragment = new FA_1081_ContactFormFragment();
        Bundle args = new Bundle();
        args.putString(ARG_RECIPIENT, recipient);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments mRecipient stays null.
            mRecipient = getArguments().getString(ARG_RECIPIENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fa_1081_fragment_contact_form, container, false);

        mCloseButton = view.findViewById(R.id.m_1081_closeButton);
        mSendButton = view.findViewById(R.id.m_1081_send_button);
        mEmailEdit = view.findViewById(R.id.m_1081_email_text);
        mMessageEdit = view.findViewById(R.id.m_1081_message_text);
        mWaitView = view.findViewById(R.id.m_1081_wait_view);
        mContentView = view.findViewById(R.id.m_1081_contents_view);

        // Prefilled with the address saved on the last send; see sendToServer.
        mEmailEdit.setText(FASettings.GET(FASettings.FA_SETTING_EMAIL));
        // Start with the form shown and both buttons enabled.
        setSending(false);

        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigationController.pop(true, null);
            }
        });

        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToServer();
            }
        });
        return view;
    }

    @Override
    public void onBackButtonClicked() {
        // Refused while sending, like the close button.
        if (mCloseButton.isEnabled()) {
            mCloseButton.performClick();
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the form's space in the layout while the wait view shows.
     * The disabled buttons stop a second send and, through onBackButtonClicked, also block back.
     */
    private void setSending(boolean sending) {
        mWaitView.setVisibility(sending ? View.VISIBLE : View.GONE);
        mContentView.setVisibility(sending ? View.INVISIBLE : View.VISIBLE);
        mCloseButton.setEnabled(!sending);
        mSendButton.setEnabled(!sending);
    }

    private void sendToServer() {
        dismissKeyboard();
        String email = String.valueOf(mEmailEdit.getText()).trim();
        // Saved before the request, so the address is kept even if the send fails.
        FASettings.SET(FASettings.FA_SETTING_EMAIL, email);
        setSending(true);

        AndroidNetworking.post("https://www.feed-server.example/rpf/feed-ext-cmd.php")
                .addBodyParameter("command", "contact_message")
                .addBodyParameter("to", mRecipient)
                .addBodyParameter("email", email)
                .addBodyParameter("message", String.valueOf(mMessageEdit.getText()).trim())
                .build().getAsString(new StringRequestListener() {
            @Override
            public void onResponse(String response) {
                try {
                    FMDictionary result = new FMDictionary(response);
                    // Success needs a status key that is present and reads as the integer 1;
                    // isNull is checked first so a missing key counts as failure.
                    if (!result.objectForKey("status").isNull() && result.objectForKey("status").getInteger() == 1) {
                        // Pops before showing the thank-you message; the form is not re-enabled
                        // because it is leaving.
                        navigationController.pop(true, null);
                        FA.shared.ShowMessage(FA.context.getString(R.string.contact_us), FA.context.getString(R.string.contact_result_ok));
                        return;
                    }
                } catch (Exception e) {
                    // A reply that does not parse is logged here and then takes the same path as a
                    // status other than 1.
                    L4A.NSLOG_ERROR("Bad reply -> " + response);
                }
                // Shares the network-error path with a null ANError, which re-enables the form and
                // shows the error; the log then reads ERROR -> null.
                onError(null);
            }

            @Override
            public void onError(ANError anError) {
                L4A.NSLOG_ERROR("ERROR -> " + anError);
                setSending(false);
                FA.shared.ShowError(FA.context.getString(R.string.error), FA.context.getString(R.string.contact_result_error));
            }
        });
    }
}
