/*
 * Fills its text view once, when the view is created, from the feed manager's about page, and
 * dismisses itself by passing null to modalDismiss from either the close button or back.
 */
package ca.bravarex.istgah5.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ca.bravarex.farhadlibrary.navigation.FMModalFragment;
import ca.bravarex.istgah5.R;
import ca.bravarex.istgah5.core.FA;

/**
 * Modal screen showing the about text that comes with the feed.
 */
public class FA_1083_AboutFragment extends FMModalFragment {

    public FA_1083_AboutFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fa_1083_fragment_about, container, false);

        ((TextView) view.findViewById(R.id.m_1083_text)).setText(FA.feedManager.getFeedAboutPage());

        view.findViewById(R.id.m_1083_closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modalDismiss(null);
            }
        });
        return view;
    }

    @Override
    public void onBackButtonClicked() {
        // Back behaves exactly like the close button.
        modalDismiss(null);
    }
}
