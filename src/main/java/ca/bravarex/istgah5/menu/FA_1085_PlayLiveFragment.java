/*
 * Shows a modal list of live streams and starts playing the one the user picks. onCreateView loads
 * FA.feedManager.getLiveStreams() into mDataSource and gives the FMTableView an anonymous
 * interface that draws one section of "cell" rows from that array. A tap on a row and a tap on the
 * row's button both reach playStream. playStream passes a live-stream dictionary to
 * FA.player.startPlay and then dismisses the modal. The close button and the back key also end in
 * modalDismiss(null).
 */
package ca.bravarex.istgah5.menu;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ca.bravarex.farhadlibrary.FMArray;
import ca.bravarex.farhadlibrary.FMDictionary;
import ca.bravarex.farhadlibrary.L4A;
import ca.bravarex.farhadlibrary.navigation.FMModalFragment;
import ca.bravarex.farhadlibrary.recyclerview.FMTableView;
import ca.bravarex.farhadlibrary.recyclerview.FMTableViewInterface;
import ca.bravarex.farhadlibrary.views.FMButton;
import ca.bravarex.istgah5.R;
import ca.bravarex.istgah5.core.FA;

/**
 * Modal screen listing the live streams; picking one starts playing it.
 * Use the {@link FA_1085_PlayLiveFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FA_1085_PlayLiveFragment extends FMModalFragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Read from the arguments bundle in onCreate; both stay null when no arguments were set.
     */
    private String mParam1;
    private String mParam2;

    /**
     * Set in onAttach only when the host context implements OnFragmentInteractionListener, and
     * cleared in onDetach, so onButtonPressed does nothing otherwise.
     */
    private OnFragmentInteractionListener mListener;

    //Views
    private FMButton mCloseButton;
    private FMTableView mTableView;

    //dataSource
    private FMArray mDataSource = new FMArray();


    /**
     * The framework re-creates fragments through this no-argument constructor, so anything the
     * fragment needs must travel in the arguments bundle that newInstance sets.
     */
    public FA_1085_PlayLiveFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FA_1085_PlayLiveFragment.
     */
    public static FA_1085_PlayLiveFragment newInstance(String param1, String param2) {
        FA_1085_PlayLiveFragment fragment = new FA_1085_PlayLiveFragment();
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
    public void onBackButtonClicked() {
        // The back key reuses the close button's click handler, so it dismisses the modal only
        // while that button is enabled.
        if (mCloseButton.isEnabled()){
            mCloseButton.performClick();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view  = inflater.inflate(R.layout.fa_1085_fragment_play_live, container, false);

        // Replaces the initial empty array each time the view is built; the table callbacks below
        // read this field on every call.
        mDataSource = FA.feedManager.getLiveStreams();

        mCloseButton = view.findViewById(R.id.m_1085_closeButton);
        mTableView = view.findViewById(R.id.m_1085_tableview);
        // The "cell" tag links this layout to the value viewTagForCell returns for every row.
        mTableView.registerDynamicView(R.layout.fa_1085_01_play_live_cell,"cell");
        mTableView.setInterface(new FMTableViewInterface() {
            @Override
            public boolean canClickOnItemAtSectionRow(int section, int row) {
                return true;
            }

            @Override
            public int numberOfSections() {
                return 1;
            }

            @Override
            public int numberOfItemsInSection(int section) {
                return mDataSource.count();
            }

            @Nullable
            @Override
            public String viewTagForCell(int section, int row) {
                return "cell";
            }

            @Override
            public void fillUpViewForCell(ViewGroup cell, int section, int row) {
                TextView text = cell.findViewById(R.id.m_1085_01_text);
                FMButton button = cell.findViewById(R.id.m_1085_01_button);
                // With a single section, row indexes mDataSource directly; each element is read as
                // a dictionary with "desc" and "url" entries.
                FMDictionary data = mDataSource.objectAtIndex(row).getDictionary();

                // The click handler reads the row from this tag, and the tag and the listener are
                // both reset on every fill, so the button plays the row the cell currently shows.
                button.setTag(data);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A missing tag or "url" entry ends in the empty catch, so nothing plays
                        // and the modal stays open.
                        try{
                            // v is the button itself, and findViewById returns the view when its
                            // own id matches, so b is that same button.
                            FMButton b = v.findViewById(R.id.m_1085_01_button);
                            FMDictionary data0 = (FMDictionary) b.getTag();
                            playStream(data0.objectForKey("url").getString());
                        } catch (Exception e){

                        }
                    }
                });
                text.setText(data.objectForKey("desc").getString());
            }

            @Override
            public void cellClicked(ViewGroup cell, int section, int row, boolean isLongPressed) {
                FMDictionary data  = mDataSource.objectAtIndex(row).getDictionary();
                // Tapping the whole row plays the same "url" as its button, after logging it
                // through NSLOG.
                L4A.NSLOG("Play -> " + data.objectForKey("url").getString());
                playStream(data.objectForKey("url").getString());
            }
        });



        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modalDismiss(null);
            }
        });


        return view;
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

    private void playStream(String url){
        FMDictionary now_play_dic = new FMDictionary();
        // Builds the dictionary the player receives: "is_live" set to "y", the stream address
        // under "url", and the localized live-radio label under "title-dec", the same key the main
        // list reads titles from.
        now_play_dic.setObjectForKey("is_live","y");
        now_play_dic.setObjectForKey("url",url);
        now_play_dic.setObjectForKey("title-dec",FA.context.getString(R.string.play_live_radio));
        FA.player.startPlay(now_play_dic);
        // Dismissing here means both entry points, row and button, close the modal once playback
        // is requested.
        modalDismiss(null);
    }

}
