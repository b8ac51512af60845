/*
 * Inflates the menu layout and wires six buttons, each to one screen method of the main activity
 * reached through FA.mainActivity. All of them share setupEntry, which hides the menu first and
 * runs the screen's Runnable from the hide callback.
 */
package ca.bravarex.istgah5.menu;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.bravarex.farhadlibrary.FMDictionary;
import ca.bravarex.farhadlibrary.listeners.FMListenerGeneral;
import ca.bravarex.istgah5.R;
import ca.bravarex.istgah5.core.FA;

/**
 * Side menu shown in the main activity's menu holder. A tap on an entry closes the menu and,
 * once it has slid away, opens that entry's screen.
 */
public class FA_1070_menuFragment extends Fragment {

    public FA_1070_menuFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here; the fragment manager adds the returned view.
        View view = inflater.inflate(R.layout.fa_1070_fragment_menu, container, false);

        setupEntry(view, R.id.m_1070_contact_button, new Runnable() {
            @Override public void run() { FA.mainActivity.showContactUs(); }
        });
        setupEntry(view, R.id.m_1070_voice_message_button, new Runnable() {
            @Override public void run() { FA.mainActivity.showVoiceMessage(); }
        });
        setupEntry(view, R.id.m_1070_about_button, new Runnable() {
            @Override public void run() { FA.mainActivity.showAbout(); }
        });
        setupEntry(view, R.id.m_1070_sign_button, new Runnable() {
            @Override public void run() { FA.mainActivity.showSign(); }
        });
        setupEntry(view, R.id.m_1070_rate_button, new Runnable() {
            @Override public void run() { FA.mainActivity.showRateInPlayStore(); }
        });
        setupEntry(view, R.id.m_1070_play_live_button, new Runnable() {
            @Override public void run() { FA.mainActivity.showPlayLive(); }
        });

        return view;
    }

    /**
     * A new entry needs only another setupEntry call with its button id and its action; the id
     * must exist in fa_1070_fragment_menu, since findViewById otherwise returns null.
     */
    private void setupEntry(View root, int buttonId, final Runnable openScreen) {
        root.findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dictionary passed to the callback is ignored; only the call itself matters,
                // as the point at which the screen is opened.
                FA.mainActivity.setMenuVisible(false, new FMListenerGeneral() {
                    @Override
                    public void onRun(@Nullable FMDictionary dic) {
                        openScreen.run();
                    }
                });
            }
        });
    }
}
