/*
 * Shows a modal screen with a two-button segmented control that slides one of two images into view
 * inside a holder, and a button that opens a contact form for the selected choice. Every segment
 * change, layout change and configuration change calls updateIconImage. That method cancels any
 * running slide and moves the images to their targets: on a segment change it animates, otherwise
 * it snaps. The close button and the back button both dismiss the modal.
 */
package ca.bravarex.istgah5.menu;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import ca.bravarex.farhadlibrary.L4A;
import ca.bravarex.farhadlibrary.navigation.FMModalFragment;
import ca.bravarex.istgah5.R;

import com.github.florent37.viewanimator.ViewAnimator;

import info.hoang8f.android.segmented.SegmentedGroup;

public class FA_1080_ContactFragment extends FMModalFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private ImageView mImageRPF;
    private ImageView mImageDEV;
    private ViewGroup mImageHolder;
    /**
     * The last slide that was started, kept so the next update can cancel it first; null until the
     * first update.
     */
    private ViewAnimator mAnim = null;
    private SegmentedGroup mSegment;
    private RadioButton mSegmentRPF;
    private RadioButton mSegmentDEV;

    private OnFragmentInteractionListener mListener;

    public FA_1080_ContactFragment() {}

    public static FA_1080_ContactFragment newInstance(String param1, String param2) {
        FA_1080_ContactFragment fragment = new FA_1080_ContactFragment();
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
        View view = inflater.inflate(R.layout.fa_1080_fragment_contact, container, false);

        mImageRPF = view.findViewById(R.id.m_1080_image_rpf);
        mImageDEV = view.findViewById(R.id.m_1080_image_dev);
        mImageHolder = view.findViewById(R.id.m_1080_icon_holder);
        mSegment = view.findViewById(R.id.m_1080_segment);
        mSegmentRPF = view.findViewById(R.id.m_1080_segment_rpf);
        mSegmentDEV = view.findViewById(R.id.m_1080_segment_dev);
        view.findViewById(R.id.m_1080_closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modalDismiss(null);
            }
        });
        view.findViewById(R.id.m_1080_contact_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The form is told which contact it is for by the checked segment: "dev" when the
                // DEV button is checked, otherwise "rpf", including when neither is checked.
                navigationController.push(FA_1081_ContactFormFragment.newInstance(mSegmentDEV.isChecked() ? "dev" : "rpf"), true, null);
            }
        });
        mSegment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A segment change is the only caller that animates; every other caller snaps the
                // images into place.
                updateIconImage(true);
            }
        });

        // Before the first layout the holder width is zero, so the call below parks the hidden
        // image at offset 0. This listener runs the update again once the real width is known, and
        // whenever the width changes.
        mImageHolder.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                updateIconImage(false);
            }
        });
        updateIconImage(false);
        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) mListener.onFragmentInteraction(uri);
    }

    @Override
    public void onBackButtonClicked() {
        // Back behaves the same as the close button.
        modalDismiss(null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is only set when the host implements the interface; otherwise
        // onButtonPressed does nothing.
        if (context instanceof OnFragmentInteractionListener) mListener = (OnFragmentInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation or size change can alter the holder width, so the off-screen offset is
        // recomputed.
        updateIconImage(false);
    }

    /**
     * Each image starts from its current translationX, so a cancelled slide continues from where
     * it stopped instead of jumping. With a 300 px wide holder and DEV checked, DEV moves to 0 and
     * RPF to -300, off the left edge. With RPF checked, DEV moves to +300, off the right edge, and
     * RPF to 0. A 1 ms duration instead of 200 ms makes the non-animated case effectively instant.
     */
    private void updateIconImage(boolean animate) {
        if (mAnim != null) {
            mAnim.cancel();
        }

        if (mSegmentDEV.isChecked()) {
            L4A.NSLOG("UPDATE TO DEV");
            mAnim = ViewAnimator.animate(mImageDEV).translationX(mImageDEV.getTranslationX(), 0).
                    andAnimate(mImageRPF).translationX(mImageRPF.getTranslationX(), -mImageHolder.getWidth()).duration(animate ? 200 : 1).start();
        } else {
            L4A.NSLOG("UPDATE TO RPF");
            mAnim = ViewAnimator.animate(mImageDEV).translationX(mImageDEV.getTranslationX(), mImageHolder.getWidth()).
                    andAnimate(mImageRPF).translationX(mImageRPF.getTranslationX(), 0).duration(animate ? 200 : 1).start();
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
