/*
 * Feeds the main screen's table with one section of program rows, plus a header that shows the
 * feed's last-update string. Rows live in mDatasource, a separate array that refreshDatasource
 * refills from FA.feedManager.getCurrentProgramList(); the fragment calls it before each
 * refreshTable. Tapping a row pushes an FA_1002_DetailFragment for that row's file_id onto the
 * main activity's navigation controller. refreshItemForFileID redraws one row through the weak
 * table reference the fragment assigns.
 */
package ca.bravarex.istgah5.screens;

import android.graphics.Color;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ca.bravarex.farhadlibrary.FMArray;
import ca.bravarex.farhadlibrary.FMDictionary;
import ca.bravarex.farhadlibrary.listeners.FMListenerGeneral;
import ca.bravarex.farhadlibrary.recyclerview.FMTableView;
import ca.bravarex.farhadlibrary.recyclerview.FMTableViewInterface;
import ca.bravarex.istgah5.R;
import ca.bravarex.istgah5.core.FA;
import ca.bravarex.istgah5.core.GlideApp;

import java.lang.ref.WeakReference;

public class FA_1001_MainScreenInterface extends FMTableViewInterface {
    /**
     * Package-visible so the fragment can assign it. If it is still unset or already cleared,
     * refreshItemForFileID throws inside its try and redraws nothing.
     */
    WeakReference<FMTableView> mTableView;
    private FMArray mDatasource;

    /**
     * Starts empty, so the table reports 0 rows before the first refreshDatasource.
     */
    public FA_1001_MainScreenInterface(){
        mDatasource = new FMArray();
    }

    @Nullable
    @Override
    public String viewTagForCell(int section, int row) {
        return "cell";
    }

    @Nullable
    @Override
    public String viewTagForHeaderInSection(int section) {
        return "header";
    }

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
        return mDatasource.count();
    }

    @Override
    public void fillUpViewForHeaderInSection(ViewGroup view, int section) {
        TextView title = view.findViewById(R.id.m_1001_02_title);
        TextView value = view.findViewById(R.id.m_1001_02_value);

        if (view.getTag()==null || !view.getTag().equals("y")){
            view.setTag("y");
        }

        value.setText(FA.feedManager.getLastUpdateString());
    }

    @Override
    public void fillUpViewForCell(ViewGroup cell, int section, int row) {
        TextView title = cell.findViewById(R.id.m_1001_01_title);
        TextView size = cell.findViewById(R.id.m_1001_01_size);
        TextView duration = cell.findViewById(R.id.m_1001_01_duration);
        ImageView imageView = cell.findViewById(R.id.m_1001_01_imageview);
        ViewGroup rootView = cell.findViewById(R.id.m_1001_01_root);
        ImageView icon_exists = cell.findViewById(R.id.m_1001_01_icon_exists);

        FMDictionary feedData = mDatasource.objectAtIndex(row).getDictionary();
        title.setText(feedData.objectForKey("title-dec").getString());
        duration.setText(feedData.objectForKey("duration").getString());
        size.setText(feedData.objectForKey("size_high_quality_text").getString());
        // Only the exact value "y" shows the icon; any other value hides it with GONE, so it takes
        // no space.
        if (feedData.objectForKey("--exist--").getString().equals("y")) {
            icon_exists.setVisibility(View.VISIBLE);
        } else {
            icon_exists.setVisibility(View.GONE);
        }
        //already played
        if (FA.feedPosition.isFileAlreadyPlayed(feedData.objectForKey("file_id").getString())){
            rootView.setBackgroundResource(R.drawable.vd_cell_diag_back);
        }
        else{
            rootView.setBackgroundColor(Color.TRANSPARENT);
        }

        // Glide is bound to the cell view and loads the "artwork_500" address into the row image.
        GlideApp.with(cell).load(feedData.objectForKey("artwork_500").getString()).into(imageView);
    }

    @Override
    public void cellClicked(ViewGroup cell, int section, int row, boolean isLongPressed) {
        // Only the file_id is passed on; the detail screen looks the item up again from the feed
        // manager.
        FA_1002_DetailFragment detailFragment = FA_1002_DetailFragment.newInstance(mDatasource.objectAtIndex(row).getDictionary().objectForKey("file_id").getString());
        FA.mainActivity.mNavigationController.push(detailFragment, true, new FMListenerGeneral() {
            @Override
            public void onRun(@Nullable FMDictionary data) {

            }
        });

    }

    void refreshDatasource(){
        FMArray programList = FA.feedManager.getCurrentProgramList();
        // Clearing before adding makes the row order follow programList exactly and drops rows no
        // longer in the feed.
        mDatasource.removeAllObjects();
        mDatasource.addObjectsFromArray(programList);
    }

    /**
     * Scans for the first row whose file_id equals fileID and redraws only that cell in section 0.
     * For example, with rows A, B and C and fileID B, only row 1 refreshes; with no match, nothing
     * refreshes.
     */
    void refreshItemForFileID(String fileID){
        try{
            for(int i=0; i<mDatasource.count(); i++){
                if (mDatasource.objectAtIndex(i).getDictionary().objectForKey("file_id").getString().equals(fileID)){
                    mTableView.get().refreshCellAtSectionRow(0,i,null);
                    break;
                }
            }
        } catch (Exception e){
        }
    }
}
