/*
 * Builds a table-style list widget: a FrameLayout holding a RecyclerView with a vertical layout
 * manager, an item animator, header and separator decorations, an adapter and a drag/swipe
 * ItemTouchHelper, with a transparent overlay layer stacked above the list. Callers supply section
 * and item counts through an FMTableViewInterface set after construction, and address cells by
 * section and zero-based row, which are turned into adapter positions. Refresh and scroll requests
 * store one completion listener, which the inner layout manager runs and then clears after the
 * next completed layout. Delete and arrange flags, colours and the foreground drawable are kept as
 * fields, and the separator decoration reads the colour on each draw.
 */
package ca.bravarex.farhadlibrary.recyclerview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ca.bravarex.farhadlibrary.L4A;
import ca.bravarex.farhadlibrary.R;
import ca.bravarex.farhadlibrary.listeners.FMListenerGeneral;

import java.lang.ref.WeakReference;

public class FMTableView extends FrameLayout {

    //<editor-fold desc="Vars">
    public static int ROW_ANIMATION_NONE    = 0;
    public static int ROW_ANIMATION_FADE    = 1;
    public static int ROW_ANIMATION_TO_LEFT  = 2;
    public static int ROW_ANIMATION_TO_RIGHT = 3;

    private FMTableViewInterface mInterface;
    FMTableViewRecyclerView mRecyclerView;
    FMTableViewAdapter mAdapter;
    TableLayoutManager mLayoutManager;
    /**
     * Single pending completion callback shared by refreshTable, refreshCellAtSectionRow and
     * scrollToCell; a newer call replaces an older one that has not run yet, and
     * TableLayoutManager clears it after running it.
     */
    private FMListenerGeneral mOnLayoutCompleteListener = null;

    private boolean mIsDeleteMode = false;

    private boolean mIsArrangeMode = false;

    ViewGroup mAppTopLayout = null;
    FrameLayout mOverlayView = null;
    FrameLayout mOverlayStickView = null;
    FMTableViewHeaderDecoration mHeaderDecoration;
    FMTableViewCellDecoration mCellSeparatorDecoration;

    /**
     * Defaults are set in both constructors and may be overridden by initializeAttrs;
     * FMTableViewCellDecoration compares its paint against mCellSeparatorColor on every draw.
     */
    int mCellSeparatorColor;
    int mCellArrangeBackgroundColor;
    int mCellSelectedBackgroundColor;
    Drawable mCellForegroundDrawable = null;
    int mArrangeIconColor = Color.parseColor("#888888");

    ItemTouchHelper mTouchHelper;
    FMTableViewItemTouchHelperCallback mTouchHelperCallback;

    public enum FMTableViewDeleteDisableStyle{
        hide,
        showDisabled
    }
    /**
     * Defaults to hide; setDeleteDisableStyle only stores the new style and requests no redraw.
     */
    FMTableViewDeleteDisableStyle mDeleteDisableStyle = FMTableViewDeleteDisableStyle.hide;

//</editor-fold>

    //<editor-fold desc="Pulic Methods">
    public FMTableView(@NonNull Context context) {
        super(context);
        mHeaderDecoration = null;
        mCellSeparatorColor = Color.DKGRAY;
        mCellArrangeBackgroundColor = Color.WHITE;
        mCellSelectedBackgroundColor = Color.GRAY;

        // Outside edit mode mInterface is still null here, so the adapter is built without an
        // interface until setInterface is called.
        setupViews();
    }

    public FMTableView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mHeaderDecoration = null;
        mCellSeparatorColor = Color.DKGRAY;
        mCellArrangeBackgroundColor = Color.WHITE;
        mCellSelectedBackgroundColor = Color.GRAY;

        // Attributes are read before setupViews and override the defaults just set; an attribute
        // missing from XML falls back to the same default.
        initializeAttrs(context, attrs);
        setupViews();
    }

    /**
     * Swaps the data source: the adapter's previous interface, if any, gets detachedFromTableView,
     * then the new one is installed and gets attachedToTableView. The table keeps its own
     * reference for getInterface.
     */
    public void setInterface(FMTableViewInterface mInterface) {
        this.mInterface = mInterface;
        if (mAdapter!= null) {
            if (mAdapter.mInterface!=null) {
                mAdapter.mInterface.detachedFromTableView();
            }
            mAdapter.mInterface = this.mInterface;
            mAdapter.mInterface.attachedToTableView();
        }
    }

    public FMTableViewInterface getInterface() {
        return this.mInterface;
    }

    //</editor-fold>

    //<editor-fold desc="Private Methods">
    private void setupViews(){
        // In the layout editor no real interface exists, so a stub reporting zero sections and
        // zero items lets the view render empty.
        if (isInEditMode()) {
            mInterface = new FMTableViewInterface() {
                @Override
                public int numberOfSections() {
                    return 0;
                }

                @Override
                public int numberOfItemsInSection(int section) {
                    return 0;
                }
            };
        }

        mRecyclerView = new FMTableViewRecyclerView(getContext());

        // The RecyclerView is added first and the overlay after it, so FrameLayout draws the
        // overlay on top of the list.
        addView(mRecyclerView);
        // A weak back-reference lets the recycler view reach this table without holding it
        // strongly; the adapter gets the same kind of reference below.
        mRecyclerView.mTableView = new WeakReference<FMTableView>(this);
        mRecyclerView.setHasFixedSize(true);
        L4A.FM_WIDTH(mRecyclerView,ViewGroup.LayoutParams.MATCH_PARENT);
        L4A.FM_HEIGHT(mRecyclerView,ViewGroup.LayoutParams.MATCH_PARENT);

        mOverlayView = new FrameLayout(getContext());
        mOverlayView.setBackgroundColor(Color.TRANSPARENT);

        addView(mOverlayView);
        mOverlayStickView = new FrameLayout(getContext());
        mOverlayStickView.setTag("n");
        mOverlayView.addView(mOverlayStickView);
        L4A.FM_WIDTH(mOverlayStickView,ViewGroup.LayoutParams.MATCH_PARENT);
        L4A.FM_HEIGHT(mOverlayStickView,ViewGroup.LayoutParams.WRAP_CONTENT);


        mLayoutManager = new TableLayoutManager(getContext());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new FMTableViewItemAnimator());

        // Item decorations draw in the order they are added, so separator lines are painted after
        // the header decoration's drawing.
        mHeaderDecoration = new FMTableViewHeaderDecoration(FMTableView.this);
        mRecyclerView.addItemDecoration(mHeaderDecoration);

        mCellSeparatorDecoration = new FMTableViewCellDecoration(FMTableView.this);
        mRecyclerView.addItemDecoration(mCellSeparatorDecoration);


        // Shares the layout manager the RecyclerView uses; mInterface passed here is null except
        // in edit mode.
        mAdapter = new FMTableViewAdapter(getContext(), mLayoutManager, mInterface);
        mAdapter.mTableView = new WeakReference<FMTableView>(this);
        mAdapter.setHasStableIds(false);
        mRecyclerView.setAdapter(mAdapter);

        // The touch helper is attached only after the adapter is set, using a callback built
        // around that adapter.
        mTouchHelperCallback = new FMTableViewItemTouchHelperCallback(mAdapter);
        mTouchHelper = new ItemTouchHelper(mTouchHelperCallback);
        mTouchHelper.attachToRecyclerView(mRecyclerView);

    }
    //</editor-fold>

    private void initializeAttrs(Context context, AttributeSet attrs){
        // Reads the three colour attributes of the FMTableView styleable, with the same defaults
        // the constructor sets. If reading throws, colours assigned so far keep their new values,
        // the rest keep the constructor defaults, and recycle still runs in finally.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FMTableView, 0, 0);

        try{
            mCellSeparatorColor = typedArray.getColor(R.styleable.FMTableView_ftv_separatorColor, Color.DKGRAY);
            mCellArrangeBackgroundColor = typedArray.getColor(R.styleable.FMTableView_ftv_arrangeBackgroundColor, Color.WHITE);
            mCellSelectedBackgroundColor = typedArray.getColor(R.styleable.FMTableView_ftv_selectedBackgroundColor, Color.GRAY);
        }catch (Exception ex){

        }finally {
            typedArray.recycle();
        }
    }

    //<editor-fold desc="Designer Related">
    public void setCellSeparatorColor(int separatorColor) {
        // Only stores the value; nothing is invalidated here, and the separator decoration adopts
        // it on its next onDraw.
        this.mCellSeparatorColor = separatorColor;
    }

    public void setCellArrangeBackgroundColor(int arrangeBackgroundColor) {
        this.mCellArrangeBackgroundColor = arrangeBackgroundColor;
    }

    public void setCellSelectedBackgroundColor(int selectedBackgroundColor) {
        this.mCellSelectedBackgroundColor = selectedBackgroundColor;
    }

    public void registerDynamicView(int resID, String typeTag){
        // The adapter maps the type tag to an index, and the layout resource id is stored under
        // that index; registerStaticView does the same with a ready-made view in a separate map.
        int index = mAdapter.registerTypeTag(typeTag);
        mAdapter.mDynamicViews.put(index, resID);
    }

    public void registerStaticView(ViewGroup view, String typeTag){
        int index = mAdapter.registerTypeTag(typeTag);
        mAdapter.mStaticViews.put(index, view);
    }

    public void setCellForegroundDrawable(Drawable drawable){
        this.mCellForegroundDrawable = drawable;
    }
    //</editor-fold>

    //<editor-fold desc="Refresh Cells related">
    public void refreshTable(@Nullable final FMListenerGeneral onComplete){
        L4A.RUN_ON_UI(new Runnable() {
            @Override
            public void run() {
                // The listener is stored before refreshAll, so the next completed layout runs it
                // once through TableLayoutManager.onLayoutCompleted.
                mOnLayoutCompleteListener = onComplete;
                mAdapter.refreshAll();
            }
        });

    }

    public void refreshCellAtSectionRow(final int section, final int row, final FMListenerGeneral onComplete){
        L4A.RUN_ON_UI(new Runnable() {
            @Override
            public void run() {
                mOnLayoutCompleteListener = onComplete;
                // The row is shifted by one before conversion, as in every section-row call here;
                // for section 2, row 0 the adapter is asked for section 2, row 1.
                int position = mAdapter.positionFromSectionRow(section, row + 1);
                mAdapter.refreshItemAtPosition(position);
            }
        });
    }
    //</editor-fold>

    //<editor-fold desc="Scrolling Related">
    public void scrollToCell(final int section, final int row, final FMListenerGeneral onComplete){
        L4A.RUN_ON_UI(new Runnable() {
            @Override
            public void run() {
                mOnLayoutCompleteListener = onComplete;
                try {
                    int position = mAdapter.positionFromSectionRow(section, row + 1);
                    mRecyclerView.scrollToPosition(position);
                } catch (Exception e) {
                    // If the lookup or scroll throws, the listener is cleared so it does not fire
                    // on some later, unrelated layout, and the error is only printed.
                    mOnLayoutCompleteListener = null;
                    e.printStackTrace();
                }
            }
        });

    }
    //</editor-fold>

    //<editor-fold desc="Find View Related">
    public ViewGroup findViewForSectionRow(int section, int row){
        // Returns the row's vView only when a holder is currently laid out at that position and is
        // an FMTableViewListViewHolder; off-screen rows, other holder types and failed lookups all
        // give null.
        try {
            int position = mAdapter.positionFromSectionRow(section, row + 1);
            RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForAdapterPosition(position);
            if (viewHolder!=null) {
                if (viewHolder instanceof FMTableViewListViewHolder) {
                    FMTableViewListViewHolder listViewHolder = (FMTableViewListViewHolder) viewHolder;
                    return listViewHolder.vView;
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }
    //</editor-fold>

    class TableLayoutManager extends LinearLayoutManager {
        RecyclerView.Recycler vRecycler = null;
        public TableLayoutManager(Context context) {
            super(context);
        }

        public TableLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        public TableLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        @Override
        public void onLayoutCompleted(RecyclerView.State state) {
            super.onLayoutCompleted(state);

            // The listener is read when the Runnable runs, not at layout time, and then cleared,
            // so each stored listener runs at most once and always receives null.
            L4A.RUN_ON_UI(new Runnable() {
                @Override
                public void run() {
                    if (mOnLayoutCompleteListener !=null){
                        mOnLayoutCompleteListener.onRun(null);
                    }
                    mOnLayoutCompleteListener = null;
                }
            });
        }

        @Override
        public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
            super.onMeasure(recycler, state, widthSpec, heightSpec);
            // Captured on every measure pass, so vRecycler is null until the first measure and
            // afterwards holds the most recent recycler.
            vRecycler = recycler;
        }

        @Override
        public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
            super.onItemsRemoved(recyclerView, positionStart, itemCount);
        }

        @Override
        public void onItemsUpdated(RecyclerView recyclerView, int positionStart, int itemCount) {
            super.onItemsUpdated(recyclerView, positionStart, itemCount);
        }

    }

    //<editor-fold desc="Delete/Arrange Related">
    public void setDeleteMode(boolean deleteMode, boolean animated) {
        // The flag is set before updateDeleting, so getIsDeleteMode already returns the new value
        // during the adapter update; setArrangeMode uses the same order.
        this.mIsDeleteMode = deleteMode;
        mAdapter.updateDeleting(animated);
    }

    public boolean getIsDeleteMode() {
        return mIsDeleteMode;
    }

    public void deleteCellAtSectionRow(final int section, final int row, final int animationType, final FMListenerGeneral listener){
        // The row is shifted by one like the other section-row calls, while the section is passed
        // unchanged.
        mAdapter.deleteCellAtSectionRow(section, row + 1, animationType, listener);
    }

    public void deleteSection(final int section, final int animationType, final FMListenerGeneral listener){
        // There is no row shift here; the section index goes to the adapter as given.
        mAdapter.deleteSection(section, animationType, listener);
    }

    public void setDeleteDisableStyle(FMTableViewDeleteDisableStyle style){
        this.mDeleteDisableStyle = style;
    }

    public void setArrangeMode(boolean arrangeMode, boolean animated) {
        this.mIsArrangeMode = arrangeMode;
        mAdapter.updateArranging(animated);
    }

    public boolean getIsArrangeMode() {
        return mIsArrangeMode;
    }

    public void setArrangeIconColor(int color) {
        this.mArrangeIconColor = color;
    }
    //</editor-fold>

}
