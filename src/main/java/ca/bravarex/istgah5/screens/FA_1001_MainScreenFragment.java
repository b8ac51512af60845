/*
 * Loads the program feed and shows it in a table, switching among a wait view, the table and an
 * error view. onCreateView wires the table to an FA_1001_MainScreenInterface, shows the wait view
 * and, from a delayed runnable, calls FA.feedManager.getFeeds(false, ...). The refresh button runs
 * the same flow through refreshFeeds with true, and refreshFeeds also shows an error dialog on
 * failure. On success, or on error while isFeedValid() is true, the interface reloads its rows and
 * the table is revealed once refreshTable completes. While attached, the fragment listens for
 * played and state-changed notifications and redraws the row whose file_id matches.
 */
package ca.bravarex.istgah5.screens;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ca.bravarex.farhadlibrary.FMDictionary;
import ca.bravarex.farhadlibrary.FMNotification;
import ca.bravarex.farhadlibrary.L4A;
import ca.bravarex.farhadlibrary.listeners.FMListenerGeneral;
import ca.bravarex.farhadlibrary.listeners.FMListenerResult;
import ca.bravarex.farhadlibrary.navigation.FMModalFragment;
import ca.bravarex.farhadlibrary.recyclerview.FMTableView;
import ca.bravarex.farhadlibrary.views.FMButton;
import ca.bravarex.istgah5.R;
import ca.bravarex.istgah5.core.FA;
import ca.bravarex.istgah5.core.FAShared;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Main screen showing the list of programs from the feed.
 * Use the {@link FA_1001_MainScreenFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FA_1001_MainScreenFragment extends FMModalFragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Set in onAttach only when the host implements OnFragmentInteractionListener and cleared in
     * onDetach, so onButtonPressed is a no-op otherwise.
     */
    private OnFragmentInteractionListener mListener;

    //Views
    private TextView mNaviTitle;
    private FMButton mRefreshButton;
    private FMButton mMenuButton;
    private ViewGroup mWaitView;
    private ViewGroup mErrorView;
    private FMTableView mTableView;
    /**
     * Owns the row data; the feed callbacks and notification handlers all go through this one
     * instance, so it must exist before any of them run.
     */
    private FA_1001_MainScreenInterface mTableViewInterface;


    public FA_1001_MainScreenFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FA_1001_MainScreenFragment.
     */
    public static FA_1001_MainScreenFragment newInstance(String param1, String param2) {
        FA_1001_MainScreenFragment fragment = new FA_1001_MainScreenFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fa_1001_fragment_main_screen, container, false);
        mNaviTitle = view.findViewById(R.id.m_1001_navi_title);
        mRefreshButton = view.findViewById(R.id.m_1001_refreshButton);
        mMenuButton = view.findViewById(R.id.m_1001_menuButton);
        mTableView = view.findViewById(R.id.m_1001_tableview);
        mWaitView = view.findViewById(R.id.m_1001_waitview);
        mErrorView = view.findViewById(R.id.m_1001_errorview);
        mTableViewInterface = new FA_1001_MainScreenInterface();


        // The "cell" and "header" tags match what viewTagForCell and viewTagForHeaderInSection
        // return in the interface.
        mTableView.registerDynamicView(R.layout.fa_1001_01_record_cell,"cell");
        mTableView.registerDynamicView(R.layout.fa_1001_02_record_header,"header");
        mTableView.setInterface(mTableViewInterface);
        // refreshItemForFileID redraws rows through this reference, so single-row updates work
        // only after this assignment. Being weak, it does not keep the table alive from the
        // interface side.
        mTableViewInterface.mTableView = new WeakReference<FMTableView>(mTableView);


        // The wait view covers the table until the first load ends; in this method the table is
        // revealed only from the refreshTable callbacks, after its rows are rebuilt.
        showView(mWaitView);
        L4A.RUN_WITH_DELAY(500, new Runnable() {
            @Override
            public void run() {
                // The first load passes false; refreshFeeds passes true and follows the same
                // success and error paths, adding an error dialog.
                FA.feedManager.getFeeds(false, new FMListenerResult() {
                    @Override
                    public void onSuccess(@Nullable FMDictionary data) {
                        mTableViewInterface.refreshDatasource();
                        mTableView.refreshTable(new FMListenerGeneral() {
                            @Override
                            public void onRun(@Nullable FMDictionary data) {
                                showView(mTableView);
                            }
                        });
                    }

                    @Override
                    public void onError(@Nullable FMDictionary data) {
                        // A failed fetch still shows the table when isFeedValid() is true, so
                        // whatever getCurrentProgramList returns stays on screen. The error view
                        // appears only when no valid feed is reported, and this first load shows
                        // no message.
                        if (FA.feedManager.isFeedValid()){
                            mTableViewInterface.refreshDatasource();
                            mTableView.refreshTable(new FMListenerGeneral() {
                                @Override
                                public void onRun(@Nullable FMDictionary data) {
                                    showView(mTableView);
                                }
                            });
                        }
                        else{
                            L4A.RUN_ON_UI(new Runnable() {
                                @Override
                                public void run() {
                                    showView(mErrorView);
                                }
                            });
                        }
                    }
                });
            }
        });


        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshFeeds();
            }
        });

        mMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the app menu through the main activity instead of navigating from this
                // fragment.
                FA.mainActivity.setMenuVisible(true,null);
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
    public void onBackButtonClicked() {
        // This is the root screen, so back sends the whole task to the background through
        // moveTaskToBack(true) rather than popping the navigation stack.
        FA.mainActivity.moveTaskToBack(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }

        // Registered with this fragment as owner and removed under the same owner and names in
        // onDetach. The sender is cast to an FMDictionary carrying "file_id"; a failed cast or
        // lookup is printed and the row is left as is.
        FMNotification.getInstance().register(this, FAShared.FA_NOTIFICATION_ITEM_PLAYED, new FMNotification.OnNotificationListener() {
            @Override
            public void newNotificationReceived(String notification_name, Parcelable sender, Serializable extra_data) {
                try {
                    FMDictionary dic = (FMDictionary) sender;
                    mTableViewInterface.refreshItemForFileID(dic.objectForKey("file_id").getString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // A state change triggers the same single-row redraw as a played item, because
        // fillUpViewForCell re-reads the "--exist--" and already-played state on each fill.
        FMNotification.getInstance().register(this, FAShared.FA_NOTIFICATION_ITEM_STATE_CHANGED, new FMNotification.OnNotificationListener() {
            @Override
            public void newNotificationReceived(String notification_name, Parcelable sender, Serializable extra_data) {
                try {
                    FMDictionary dic = (FMDictionary) sender;
                    mTableViewInterface.refreshItemForFileID(dic.objectForKey("file_id").getString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;

        // Paired with the two register calls in onAttach, so a detached fragment's handlers are
        // removed.
        FMNotification.getInstance().unregister(this,FAShared.FA_NOTIFICATION_ITEM_PLAYED);
        FMNotification.getInstance().unregister(this,FAShared.FA_NOTIFICATION_ITEM_STATE_CHANGED);

    }

    /**
     * Optionally implemented by the hosting activity to receive
     * interaction events from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


    /**
     * Shows exactly the passed panel and sets the other two INVISIBLE, so they keep their layout
     * space. Because matching uses equals on the three fields, passing any other view hides all
     * three.
     */
    private void showView(final ViewGroup view){
        L4A.RUN_ON_UI(new Runnable() {
            @Override
            public void run() {
               ViewGroup[] views = new ViewGroup[3];
               views[0] = mWaitView;
               views[1] = mTableView;
               views[2] = mErrorView;

                for(ViewGroup candidate: views){
                    if (candidate.equals(view)){
                        candidate.setVisibility(View.VISIBLE);
                    }
                    else{
                        candidate.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }


    /**
     * Same flow as the first load in onCreateView, but passes true to getFeeds and, on error,
     * shows a dialog after choosing between the table and the error view.
     */
    private void refreshFeeds(){
        showView(mWaitView);
        L4A.RUN_WITH_DELAY(500, new Runnable() {
            @Override
            public void run() {
                FA.feedManager.getFeeds(true, new FMListenerResult() {
                    @Override
                    public void onSuccess(@Nullable FMDictionary data) {
                        mTableViewInterface.refreshDatasource();
                        mTableView.refreshTable(new FMListenerGeneral() {
                            @Override
                            public void onRun(@Nullable FMDictionary data) {
                                showView(mTableView);
                            }
                        });

                    }

                    @Override
                    public void onError(@Nullable FMDictionary data) {
                        if (FA.feedManager.isFeedValid()){
                            mTableViewInterface.refreshDatasource();
                            mTableView.refreshTable(new FMListenerGeneral() {
                                @Override
                                public void onRun(@Nullable FMDictionary data) {
                                    showView(mTableView);
                                }
                            });
                        }
                        else{
                            showView(mErrorView);
                        }

                        //show message
                        if (data!=null){
                            if (data.objectForKey("error")!=null){
                                FA.shared.ShowError(String.format(Locale.US,"%s %s",getString(R.string.error),data.objectForKey("code").getString()), getString(R.string.feed_download_error));
                            }
                            else{
                                FA.shared.ShowError(getString(R.string.error), getString(R.string.feed_download_error));
                            }
                        }
                        else{
                            FA.shared.ShowError(getString(R.string.error), getString(R.string.feed_download_error));
                        }

                    }
                });
            }
        });
    }
}
