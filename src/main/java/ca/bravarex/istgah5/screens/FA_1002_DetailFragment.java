package ca.bravarex.istgah5.screens;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ca.bravarex.farhadlibrary.FMDictionary;
import ca.bravarex.farhadlibrary.navigation.FMModalFragment;
import ca.bravarex.farhadlibrary.views.FMButton;
import ca.bravarex.istgah5.R;
import ca.bravarex.istgah5.core.FA;
import ca.bravarex.istgah5.core.GlideApp;

/**
 * Detail screen for a single program, hosting the download fragment.
 * Use the {@link FA_1002_DetailFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FA_1002_DetailFragment extends FMModalFragment {
    // the fragment initialization parameters
    private static final String ARG_FILE_ID = "file_id";

    /**
     * Set only from the arguments; without them it stays null and the lookup in onCreateView gets
     * a null id.
     */
    private String mFileID;

    private OnFragmentInteractionListener mListener;
    private ImageView mImageView;

    //Views
    private FMButton mBackButton;
    private TextView mTitle;
    private TextView mDesc;
    private ViewGroup mWaitView;
    private TextView mNaviTitle;
    FA_1003_DownloadFragment mDownloadFragment;
    private ViewGroup mDownloadFragmentContainer;

    public FA_1002_DetailFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param file_id Parameter 1.
     * @return A new instance of fragment FA_1002_DetailFragment.
     */
    public static FA_1002_DetailFragment newInstance(String file_id) {
        FA_1002_DetailFragment fragment = new FA_1002_DetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FILE_ID, file_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mFileID = getArguments().getString(ARG_FILE_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fa_1002_fragment_detail, container, false);
        mBackButton = view.findViewById(R.id.m_1002_backButton);
        mTitle = view.findViewById(R.id.m_1002_title);
        mDesc = view.findViewById(R.id.m_1002_desc);
        mWaitView = view.findViewById(R.id.m_1002_waitview);
        mNaviTitle = view.findViewById(R.id.m_1002_navi_title);
        mImageView = view.findViewById(R.id.m_1002_imageView);
        mDownloadFragmentContainer = view.findViewById(R.id.m_1002_download_fragment_container);


        // The item is looked up by id each time the view is built; a missing item makes the reads
        // below throw.
        FMDictionary data = FA.feedManager.getItemForFileID(mFileID);

        mTitle.setText(data.objectForKey("title-dec").getString());
        mDesc.setText(data.objectForKey("description-dec").getString());
        // The wait view is hidden at once, since all data here is read synchronously from the feed
        // manager.
        mWaitView.setVisibility(View.GONE);
        // The same blank drawable covers loading, a null URL and a failed load, so the image area
        // never shows a broken image.
        GlideApp.with(this).load(data.objectForKey("artwork_500").getString())
                .placeholder(R.drawable.rp_blank_transparent)
                .fallback(R.drawable.rp_blank_transparent)
                .error(R.drawable.rp_blank_transparent)
                .into(mImageView);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigationController.pop(true, null);
            }
        });


        //Implementation of download fragment
        mDownloadFragment = FA_1003_DownloadFragment.newInstance(mFileID);
        // The child fragment manager is used, so the download fragment lives and goes with this
        // screen.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.m_1002_download_fragment_container,mDownloadFragment,"download_fragment");
        transaction.commit();


        return view;
    }

    @Override
    public void onBackButtonClicked() {
        // Back pops this screen only while the back button is enabled, so disabling the button
        // also blocks the system back action.
        if (mBackButton.isEnabled()){
            mBackButton.performClick();
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Optionally implemented by the hosting activity to receive
     * interaction events from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
