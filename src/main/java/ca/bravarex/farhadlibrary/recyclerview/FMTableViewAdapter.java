/*
 * Maps a table of sections, each with a header, item rows and a footer, onto a flat RecyclerView
 * list, asking FMTableViewInterface for counts, view tags and row contents. Each section takes 2 +
 * n adapter positions. calculatePositionCache builds a cache that maps each position to a packed
 * section/row index path, and most methods decode that path before calling the interface with the
 * item index row - 1. View types pack a section and a registered tag index, so onCreateViewHolder
 * can reuse a registered static view, inflate a registered layout or fall back to an empty
 * placeholder, and it remembers header frames per section. The delete, arrange and section-removal
 * methods animate visible holders, some from a background thread that waits for the animations
 * before posting adapter notifications back to the UI thread.
 */
package ca.bravarex.farhadlibrary.recyclerview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.SparseLongArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.bravarex.farhadlibrary.FMArray;
import ca.bravarex.farhadlibrary.FMDictionary;
import ca.bravarex.farhadlibrary.L4A;
import ca.bravarex.farhadlibrary.listeners.FMListenerGeneral;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Rows are addressed three ways: by adapter position, by packed index path (section in the high 32
 * bits, row in the low 32) and by view type (section in bits 16-31, type index in bits 0-15). Row
 * 0 of a section is its header and row n + 1 its footer for n items, while rows 1..n are items
 * that the interface sees as 0..n-1.
 */
class FMTableViewAdapter extends RecyclerView.Adapter<FMTableViewListViewHolder>
{
    /**
     * Gives access to the owning table and its RecyclerView. The constructor leaves it unset, so
     * it must be assigned before any method that reaches mRecyclerView through it runs.
     */
    WeakReference<FMTableView> mTableView;
    /**
     * Fallback type indices, used by getItemViewType when a header or footer tag was not
     * registered through registerTypeTag.
     */
    int FM_TYPE_HEADER = 122;
    int FM_TYPE_FOOTER = 123;
    Context mContext;
    FMTableViewInterface mInterface = null;

    /**
     * Static views keyed by type index: one view instance per type, moved into whichever holder
     * frame is created for that type.
     */
    SparseArray<ViewGroup> mStaticViews;
    /**
     * Maps a type index to a layout resource id; a fresh view is inflated for each holder created
     * for these types.
     */
    SparseIntArray mDynamicViews;

    /**
     * Type indices that getItemViewType has seen on header rows; onCreateViewHolder reads this
     * list to pick the holder type, and refreshAll clears it.
     */
    private ArrayList<Integer> mHeaderViewTypes;
    /**
     * Header frame per section, stored at creation and again at bind, so a section's frame can be
     * reused; deleteSection drops it.
     */
    SparseArray<FMTableViewListViewHolder.HolderFrame> mHeaderViews;
    /**
     * Type indices seen on footer rows; a type index present in both lists ends up as a footer
     * holder.
     */
    private ArrayList<Integer> mFooterViewTypes;
    /**
     * Hash codes of registered tags; the list index of a hash is its type index.
     */
    private ArrayList<Integer> mViewTypes;

    private FMTableView.TableLayoutManager mLayoutManager;
    /**
     * Maps adapter position to index path and is rebuilt by calculatePositionCache; its size
     * equals the total row count at the last rebuild.
     */
    private SparseLongArray mPositionCache;
    /**
     * Item count per section at the last rebuild, used for range checks and for locating footers
     * without asking the interface.
     */
    private SparseIntArray mPositionCacheSectionCount;

    /**
     * Only stores the collaborators and creates empty caches; the position cache fills on the
     * first getItemCount that reports rows, or on refreshAll.
     */
    public FMTableViewAdapter(Context context, FMTableView.TableLayoutManager layoutManager, FMTableViewInterface tableInterface)
    {
        mContext = context;

        mLayoutManager = layoutManager;

        mInterface = tableInterface;

        mPositionCache = new SparseLongArray();
        mPositionCacheSectionCount = new SparseIntArray();
        mStaticViews = new SparseArray<>();
        mDynamicViews = new SparseIntArray();

        mHeaderViewTypes = new ArrayList<>();
        mHeaderViews = new SparseArray<>();
        mFooterViewTypes = new ArrayList<>();
        mViewTypes = new ArrayList<>();
    }

    @Override
    public FMTableViewListViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view;
        // Splits the type built in getItemViewType. Example: a header of type index 2 in section 3
        // has view type (3 << 16) + 2 = 196610, which gives section 3 and type index 2. Footers
        // and cells always carry section 0.
        int section = sectionFromViewType(viewType);
        int typeIndex = typeIndexFromViewType(viewType);

        boolean isHeader = mHeaderViewTypes.contains(typeIndex);
        boolean isFooter = mFooterViewTypes.contains(typeIndex);
        int holderType;
        // Footer status is checked last, so it wins over header status for the same type index.
        if (isHeader)
            holderType = FMTableViewListViewHolder.TYPE_HEADER;
        else
            holderType = FMTableViewListViewHolder.TYPE_CELL;
        if (isFooter)
            holderType = FMTableViewListViewHolder.TYPE_FOOTER;

        // A type index registered both as a static view and as a layout uses the static view.
        if (typeIndex >= 0 && mStaticViews.indexOfKey(typeIndex) >= 0)
        {
            FMTableViewListViewHolder.HolderFrame holderFrame;
            if (isHeader)
            {
                // When the section already has a frame, the header reuses that frame and the view
                // inside it instead of building new ones.
                if (mHeaderViews.indexOfKey(section) >= 0)
                {
                    holderFrame = mHeaderViews.get(section);

                    view = holderFrame.mView;
                }
                else
                {
                    holderFrame = new FMTableViewListViewHolder.HolderFrame(parent.getContext());

                    view = mStaticViews.get(typeIndex);
                    // The single static instance may still sit in an earlier holder's frame, so it
                    // is detached first, because a view can have only one parent.
                    if (view.getParent() != null)
                        ((ViewGroup) view.getParent()).removeView(view);

                    holderFrame.addView(view);
                }

                // The frame is stored again even when reused, and it is tagged with its section
                // for later lookups.
                mHeaderViews.put(section, holderFrame);

                holderFrame.mSection = section;
            }
            else
            {
                // Non-header static types also share one view instance, so creating a second
                // holder of the same type takes the view away from the first.
                holderFrame = new FMTableViewListViewHolder.HolderFrame(parent.getContext());

                view = mStaticViews.get(typeIndex);
                if (view.getParent() != null)
                    ((ViewGroup) view.getParent()).removeView(view);

                holderFrame.addView(view);
            }

            return new FMTableViewListViewHolder(view, holderFrame, this, holderType, false);
        }
        else if (typeIndex >= 0 && mDynamicViews.indexOfKey(typeIndex) >= 0)
        {
            FMTableViewListViewHolder.HolderFrame holderFrame;
            if (isHeader)
            {
                if (mHeaderViews.indexOfKey(section) >= 0)
                {
                    holderFrame = mHeaderViews.get(section);

                    view = holderFrame.mView;
                }
                else
                {
                    holderFrame = new FMTableViewListViewHolder.HolderFrame(parent.getContext());

                    int layoutId = mDynamicViews.get(typeIndex);
                    // inflate with attachToRoot false uses parent only for layout params and
                    // returns an unattached view, so the detach below normally finds no parent.
                    view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
                    if (view.getParent() != null)
                        ((ViewGroup) view.getParent()).removeView(view);

                    holderFrame.addView(view);
                }

                mHeaderViews.put(section, holderFrame);

                holderFrame.mSection = section;
            }
            else
            {
                holderFrame = new FMTableViewListViewHolder.HolderFrame(parent.getContext());

                int layoutId = mDynamicViews.get(typeIndex);
                view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
                if (view.getParent() != null)
                    ((ViewGroup) view.getParent()).removeView(view);

                holderFrame.addView(view);
            }

            return new FMTableViewListViewHolder(view, holderFrame, this, holderType, false);
        }

        // Reached when the type index has no static view and no layout. Example: an unregistered
        // cell tag gives view type -1, which decodes to type index 65535. The holder is flagged
        // with true and shows an empty view group.
        FMTableViewListViewHolder.HolderFrame dummyHolderFrame = new FMTableViewListViewHolder.HolderFrame(parent.getContext());

        // Placeholder view for view types that have no registered static or dynamic view
        ViewGroup dummyView = new ViewGroup(parent.getContext()) {
            @Override protected void onLayout(boolean changed, int l, int t, int r, int b) { return; }
        };
        dummyHolderFrame.addView(dummyView);

        return new FMTableViewListViewHolder(dummyView, dummyHolderFrame, this, holderType, true);
    }

    @Override
    public void onBindViewHolder(FMTableViewListViewHolder holder, int position)
    {
        // Clears any animation left on a recycled holder before it is filled for a new row.
        holder.resetRowAnimation();

        // The position is converted through the cache; the interface always receives item indices
        // (row - 1), never raw rows.
        long indexPath = indexPathFromPosition(position);
        int section = sectionFromIndexPath(indexPath);
        int row = rowFromIndexPath(indexPath);

        // Called only for its side effect of recording header and footer type indices in the lists
        // that onCreateViewHolder consults; the returned type is discarded.
        getItemViewType(position);

        if (row == 0)
        {
            // The bound frame becomes the section's header frame and replaces any frame stored
            // when the holder was created.
            mHeaderViews.put(section, holder.vFrame);
            holder.vFrame.mSection = section;
            mInterface.fillUpViewForHeaderInSection(holder.vView, section);
        }
        else if (row == mInterface.numberOfItemsInSection(section) + 2 - 1)
        {
            // The footer is row n + 1 for n items, written above as n + 2 - 1 because each section
            // has two extra rows.
            mInterface.fillUpViewForFooterInSection(holder.vView, section);
        }
        else
        {
            mInterface.fillUpViewForCell(holder.vView, section, row - 1);
            // At bind, cells apply their state without animation, and the listener does nothing.
            holder.updateState(false, new FMListenerGeneral() {
                @Override
                public void onRun(@Nullable FMDictionary resultDic) {}
            });
        }

        // Clickability is refreshed after filling, for every row kind.
        holder.updateClickable();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView)
    {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull FMTableViewListViewHolder holder)
    {
        super.onViewAttachedToWindow(holder);

        // Applied on every attach, so the frame spans the list width and sizes to its content,
        // whatever layout params the recycled frame had.
        L4A.FM_WIDTH(holder.vFrame, ViewGroup.LayoutParams.MATCH_PARENT);
        L4A.FM_HEIGHT(holder.vFrame, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public int getItemViewType(int position)
    {
        long indexPath = indexPathFromPosition(position);
        int section = sectionFromIndexPath(indexPath);
        int row = rowFromIndexPath(indexPath);

        int result;

        if (row == 0)
        {
            // Tags are matched by hashCode against registered hashes. indexOf gives -1 for an
            // unknown tag, which is replaced by the header fallback index 122.
            int typeIndex = mViewTypes.indexOf(mInterface.viewTagForHeaderInSection(section).hashCode());
            if (typeIndex == -1)
                typeIndex = FM_TYPE_HEADER;
            // Headers keep their section in the view type, so headers of different sections get
            // distinct types and are not recycled into one another.
            result = viewTypeFromTypeIndexSection(typeIndex, section);
            if (!mHeaderViewTypes.contains(typeIndex))
                mHeaderViewTypes.add(typeIndex);
        }
        else if (row == mInterface.numberOfItemsInSection(section) + 2 - 1)
        {
            int typeIndex = mViewTypes.indexOf(mInterface.viewTagForFooterInSection(section).hashCode());
            if (typeIndex == -1)
                typeIndex = FM_TYPE_FOOTER;
            // Footers use section 0, so all footers of one type index share a view type and can
            // share holders.
            result = viewTypeFromTypeIndexSection(typeIndex, 0);
            if (!mFooterViewTypes.contains(typeIndex))
                mFooterViewTypes.add(typeIndex);
        }
        else
        {
            // An unregistered cell tag leaves -1 here, and (0 << 16) + -1 stays -1.
            result = mViewTypes.indexOf(mInterface.viewTagForCell(section, row - 1).hashCode());
            result = viewTypeFromTypeIndexSection(result, 0);
        }

        return result;
    }

    @Override
    public int getItemCount()
    {
        int result = 0;

        // Each section adds a header and a footer to its items. Example: sections of 2 and 0 items
        // give (2 + 2) + (2 + 0) = 6.
        int sectionCount = mInterface.numberOfSections();

        for (int i = 0; i < sectionCount; ++i)
            result += 2 + mInterface.numberOfItemsInSection(i);

        // The cache is rebuilt only when the total differs from its entry count, so changes that
        // keep the total the same depend on refreshAll or the update methods to rebuild it.
        if (result != mPositionCache.size())
            calculatePositionCache();
        return result;
    }

    void refreshAll()
    {
        // Header and footer type lists are cleared here and refilled by getItemViewType as rows
        // are rebound.
        mHeaderViewTypes.clear();
        mFooterViewTypes.clear();

        calculatePositionCache();

        notifyDataSetChanged();
    }

    void refreshItemAtPosition(int position)
    {
        notifyItemChanged(position);
    }

    /**
     * Returns the tag's type index. Registering the same tag twice appends a duplicate hash but
     * returns the first index, and tags with equal hash codes share an index.
     */
    int registerTypeTag(String typeTag)
    {
        mViewTypes.add(typeTag.hashCode());

        return mViewTypes.indexOf(typeTag.hashCode());
    }

    private void calculatePositionCache()
    {
        L4A.NSLOG("Calculate Position Cache Started");
        mPositionCache.clear();
        mPositionCacheSectionCount.clear();

        // Walks the sections in order, giving each a header entry, one entry per item and a footer
        // entry. Example: with 2 and 0 items, positions 0-3 map to section 0 rows 0-3, and
        // positions 4-5 map to section 1 rows 0-1.
        int position = 0;
        int sectionCount = mInterface.numberOfSections();

        for (int section = 0; section < sectionCount; ++section)
        {
            mPositionCache.put(position, indexPathFromSectionRow(section, 0));
            ++position;

            int rowCount = mInterface.numberOfItemsInSection(section);

            for (int row = 0; row < rowCount; ++row)
            {
                mPositionCache.put(position, indexPathFromSectionRow(section, row + 1));
                ++position;
            }

            mPositionCache.put(position, indexPathFromSectionRow(section, rowCount + 1));
            ++position;

            mPositionCacheSectionCount.put(section, rowCount);
        }
        L4A.NSLOG("Calculate Position Cache Finished");
    }

    private int positionFromIndexPath(long indexPath)
    {
        // indexOfValue scans linearly, so the cost grows with the row count; an index path not in
        // the cache yields -1.
        int position = mPositionCache.indexOfValue(indexPath);

        if (position < 0)
            return -1;
        else
            return mPositionCache.keyAt(position);
    }

    long indexPathFromPosition(int position)
    {
        // A position missing from the cache yields SparseLongArray's default 0, which decodes as
        // section 0, row 0.
        return mPositionCache.get(position);
    }

    int positionFromSectionRow(int section, int row)
    {
        // Rows run from 0 (header) to count + 1 (footer), using the cached count. An unknown
        // section reads as count 0, so rows 0 and 1 pass this check and then fail the lookup with
        // -1.
        if (row < 0 || row > mPositionCacheSectionCount.get(section) + 1)
            return -1;
        else
        {
            try
            {
                return positionFromIndexPath(indexPathFromSectionRow(section, row));
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return -1;
            }
        }
    }

    void updateDeleting(boolean animated)
    {
        try
        {
            // getItemCount may rebuild the cache before the visible range is read.
            int itemCount = getItemCount();

            final int firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();
            final int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();

            // Both ends must be valid positions; otherwise nothing is updated.
            if (firstVisibleItem >= 0 && lastVisibleItem >= 0)
            {
                int startingPosition = Math.max(firstVisibleItem, 0);
                // The last visible position is clamped to the current count, so the range stays
                // inside the list after rows were removed.
                int endingPosition = Math.min(lastVisibleItem, itemCount - 1);

                if (!animated)
                {
                    // Rebuilds the cache, then rebinds only the visible range. Example: visible
                    // rows 3-6 give notifyItemRangeChanged(3, 4).
                    calculatePositionCache();
                    notifyItemRangeChanged(startingPosition, endingPosition - startingPosition + 1);
                }
                else
                {
                    RecyclerView.ViewHolder v;

                    // Visible item holders animate into their new state in place; headers and
                    // footers are skipped.
                    for (int i = startingPosition; i <= endingPosition; ++i)
                    {
                        v = mTableView.get().mRecyclerView.findViewHolderForLayoutPosition(i);
                        if (v == null)
                            continue;

                        if (!(v instanceof FMTableViewListViewHolder))
                            continue;
                        FMTableViewListViewHolder tbViewHolder = (FMTableViewListViewHolder) v;
                        if (tbViewHolder.vCellType != FMTableViewListViewHolder.TYPE_CELL)
                            continue;

                        tbViewHolder.updateState(true, new FMListenerGeneral() {
                            @Override public void onRun(@Nullable FMDictionary resultDic) {}
                        });
                        tbViewHolder.updateClickable();
                    }

                    // The cache is rebuilt after the animations start, and only rows outside the
                    // visible range are rebound, so the running animations are not replaced.
                    // Example: 10 rows with 3-6 visible give ranges (0, 3) and (7, 3).
                    calculatePositionCache();

                    if (startingPosition > 0)
                        notifyItemRangeChanged(0, startingPosition);
                    if (itemCount - endingPosition - 1 > 0)
                        notifyItemRangeChanged(endingPosition + 1, itemCount - endingPosition - 1);
                }
            }
        }
        catch (Exception e)
        {
            // Reset the list on error
            e.printStackTrace();

            // The cache is rebuilt before the full refresh, so rebound rows read current
            // positions.
            calculatePositionCache();
            notifyDataSetChanged();
        }
    }

    void updateArranging(boolean animated)
    {
        // Counted here on the UI thread, since counting may rebuild the position cache.
        final int itemCount = getItemCount();
        // Everything below runs on a background thread: it reads the visible range, posts each
        // holder's animated update to the UI thread and polls until every update has reported
        // back.
        L4A.RUN_ON_BACKGROUND(new Runnable() {
            @Override public void run()
            {
                try
                {

                    final int firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();
                    final int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();

                    if (firstVisibleItem >= 0 && lastVisibleItem >= 0)
                    {
                        final int startingPosition = Math.max(firstVisibleItem, 0);
                        final int endingPosition = Math.min(lastVisibleItem, itemCount - 1);

                        // Without animation, the whole list is refreshed on the UI thread, and the
                        // cache is not rebuilt here.
                        if (!animated)
                            L4A.RUN_ON_UI(new Runnable() { @Override public void run() { FMTableViewAdapter.this.notifyDataSetChanged(); }});
                        else
                        {
                            // Counts the row animations still running
                            final AtomicInteger runningAnimations = new AtomicInteger(0);

                            RecyclerView.ViewHolder v;

                            FMTableViewListViewHolder tbViewHolder;

                            // Unlike updateDeleting, this also animates the visible headers and
                            // footers.
                            for (int i = startingPosition; i <= endingPosition; ++i)
                            {
                                v = mTableView.get().mRecyclerView.findViewHolderForLayoutPosition(i);
                                if (v == null)
                                    continue;

                                if (!(v instanceof FMTableViewListViewHolder))
                                    continue;
                                tbViewHolder = (FMTableViewListViewHolder) v;

                                // Each increment happens before its update is posted, and the wait
                                // below starts only after the loop, so the wait sees every visible
                                // holder counted.
                                runningAnimations.incrementAndGet();
                                final FMTableViewListViewHolder holderToUpdate = tbViewHolder;
                                L4A.RUN_ON_UI(new Runnable() {
                                    @Override public void run() {
                                        holderToUpdate.updateState(true, new FMListenerGeneral() {
                                            @Override public void onRun(@Nullable FMDictionary resultDic) { runningAnimations.decrementAndGet(); }
                                        });
                                    }
                                });
                                tbViewHolder.updateClickable();
                            }

                            // Polls every 10 ms on the background thread until each posted update
                            // has called back, then refreshes the whole list.
                            while (runningAnimations.get() > 0)
                                L4A.THREAD_WAIT(10L);

                            L4A.RUN_ON_UI(new Runnable() { @Override public void run() { FMTableViewAdapter.this.notifyDataSetChanged(); }});
                        }
                    }
                }
                catch (Exception e)
                {
                    // Reset the list on error
                    e.printStackTrace();

                    L4A.RUN_ON_UI(new Runnable() { @Override public void run() { FMTableViewAdapter.this.notifyDataSetChanged(); }});
                }
            }
        });
    }

    /**
     * Runs on the calling thread, animates every visible holder in place, then rebinds only the
     * rows outside the visible range; the position cache is not rebuilt here.
     */
    void updateArranging__TBR(boolean animated)
    {
        try
        {
            int itemCount = getItemCount();

            final int firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();
            final int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();

            if (firstVisibleItem >= 0 && lastVisibleItem >= 0)
            {
                int startingPosition = Math.max(firstVisibleItem, 0);
                int endingPosition = Math.min(lastVisibleItem, itemCount - 1);

                if (!animated)
                    notifyItemRangeChanged(startingPosition, endingPosition - startingPosition + 1);
                else
                {
                    RecyclerView.ViewHolder v;

                    for (int i = startingPosition; i <= endingPosition; ++i)
                    {
                        v = mTableView.get().mRecyclerView.findViewHolderForLayoutPosition(i);
                        if (v == null)
                            continue;

                        if (!(v instanceof FMTableViewListViewHolder))
                            continue;
                        FMTableViewListViewHolder tbViewHolder = (FMTableViewListViewHolder) v;

                        tbViewHolder.updateState(true, new FMListenerGeneral() {
                            @Override public void onRun(@Nullable FMDictionary resultDic) {}
                        });
                        tbViewHolder.updateClickable();
                    }

                    if (startingPosition > 0)
                        notifyItemRangeChanged(0, startingPosition);
                    if (itemCount - endingPosition - 1 > 0)
                        notifyItemRangeChanged(endingPosition + 1, itemCount - endingPosition - 1);
                }
            }
        }
        catch (Exception e)
        {
            // Reset the list on error
            e.printStackTrace();

            notifyDataSetChanged();
        }
    }

    private boolean canDeleteItemAtSectionRow(int section, int row)
    {
        // Headers and footers are never deletable; item rows go to the interface as row - 1.
        if (row == 0 || row == mInterface.numberOfItemsInSection(section) + 2 - 1)
            return false;
        else
            return mInterface.canDeleteItemAtSectionRow(section, row - 1);
    }

    boolean canDeleteItemAtAdapterPosition(int position)
    {
        long indexPath = indexPathFromPosition(position);
        return canDeleteItemAtSectionRow(sectionFromIndexPath(indexPath), rowFromIndexPath(indexPath));
    }

    private boolean canArrangeItemAtSectionRow(int section, int row)
    {
        // The same rule applies to rearranging: the interface is asked only about item rows.
        if (row == 0 || row == mInterface.numberOfItemsInSection(section) + 2 - 1)
            return false;
        else
            return mInterface.canArrangeItemAtSectionRow(section, row - 1);
    }

    boolean canArrangeItemAtAdapterPosition(int position)
    {
        long indexPath = indexPathFromPosition(position);
        return canArrangeItemAtSectionRow(sectionFromIndexPath(indexPath), rowFromIndexPath(indexPath));
    }

    /**
     * Only moves the row on screen; the data source is told once, in onItemMoveComplete.
     */
    void onItemMoveTemp(int fromPosition, int toPosition)
    {
        notifyItemMoved(fromPosition, toPosition);
    }

    void onItemMoveComplete(int fromPosition, int toPosition)
    {
        // Both positions are translated through the position cache, and the interface gets each
        // end's own section with item index row - 1, so a move across sections arrives as such.
        long fromIndex = indexPathFromPosition(fromPosition);
        long toIndex = indexPathFromPosition(toPosition);

        mInterface.moveItem(sectionFromIndexPath(fromIndex), rowFromIndexPath(fromIndex) - 1, sectionFromIndexPath(toIndex), rowFromIndexPath(toIndex) - 1);
    }

    void callDeleteButtonClicked(int position)
    {
        // The holder and index path are captured on the calling thread; the interface call then
        // runs on the UI thread after passing through a background runnable.
        final FMTableViewListViewHolder holder = (FMTableViewListViewHolder) mTableView.get().mRecyclerView.findViewHolderForAdapterPosition(position);

        final long indexPath = indexPathFromPosition(position);

        L4A.RUN_ON_BACKGROUND(new Runnable() { @Override public void run() {
            L4A.RUN_ON_UI(new Runnable() { @Override public void run() {
                mInterface.deleteButtonClicked(holder.vView, sectionFromIndexPath(indexPath), rowFromIndexPath(indexPath) - 1);

            }});
        }});
    }

    void deleteCellAtSectionRow(final int section, final int row, final int rowAnimation, final FMListenerGeneral onComplete)
    {
        // Layout stays frozen until the removal callback runs, so the list does not relayout while
        // the row animates.
        mTableView.get().mRecyclerView.setLayoutFrozen(true);
        // Here row is a table row (0 for the header, n + 1 for the footer), not an item index.
        final int position = positionFromSectionRow(section, row);

        FMTableViewListViewHolder holder = (FMTableViewListViewHolder) mTableView.get().mRecyclerView.findViewHolderForAdapterPosition(position);

        // Runs onComplete first, then unfreezes the layout and notifies the removal. The position
        // cache is not rebuilt here; the next getItemCount rebuilds it once the interface reports
        // one row fewer.
        FMListenerGeneral removal = new FMListenerGeneral()
        {
            @Override
            public void onRun(@Nullable FMDictionary resultDic)
            {
                if (onComplete != null)
                    onComplete.onRun(null);
                mTableView.get().mRecyclerView.setLayoutFrozen(false);
                notifyItemRemoved(position);
            }
        };
        // A row scrolled off screen has no holder to animate, so it is removed at once.
        if (holder == null)
            removal.onRun(null);
        else
            holder.performRowAnimation(rowAnimation, removal);
    }

    void deleteSection(final int section, final int rowAnimation, final FMListenerGeneral onComplete)
    {
        // Layout stays frozen until the UI-thread runnable at the end removes the rows.
        mTableView.get().mRecyclerView.setLayoutFrozen(true);

        L4A.RUN_ON_BACKGROUND(new Runnable() { @Override public void run()
        {
            // Counts the row animations still running
            final AtomicInteger runningAnimations = new AtomicInteger(0);

            FMListenerGeneral listener = new FMListenerGeneral()
            {
                @Override
                public void onRun(@Nullable FMDictionary resultDic)
                {
                    runningAnimations.decrementAndGet();
                }
            };

            final FMArray array = new FMArray();

            //Header
            final int positionHeader = positionFromSectionRow(section, 0);

            // Positions are read from the cache before any row is removed, so header, footer and
            // items are found in the layout being animated.
            FMTableViewListViewHolder holder = (FMTableViewListViewHolder) mTableView.get().mRecyclerView.findViewHolderForAdapterPosition(positionHeader);
            // The counter is raised before each animation starts, so a callback that runs at once
            // cannot bring it to 0 too soon. Rows scrolled off screen have no holder to animate.
            array.addObject(positionHeader);
            if (holder != null)
            {
                runningAnimations.incrementAndGet();
                holder.performRowAnimation(rowAnimation, listener);
            }

            //Footer
            final int positionFooter = positionFromSectionRow(section, mPositionCacheSectionCount.get(section) + 1);
            // The footer is row count + 1, using the count cached at the last rebuild.
            holder = (FMTableViewListViewHolder) mTableView.get().mRecyclerView.findViewHolderForAdapterPosition(positionFooter);
            array.addObject(positionFooter);
            if (holder != null)
            {
                runningAnimations.incrementAndGet();
                holder.performRowAnimation(rowAnimation, listener);
            }

            //Items in between
            final int childCount = mPositionCacheSectionCount.get(section);
            // Item rows are 1..count in the cache, hence i + 1.
            for (int i = 0; i < childCount; ++i)
            {
                int position = positionFromSectionRow(section, i + 1);

                holder = (FMTableViewListViewHolder) mTableView.get().mRecyclerView.findViewHolderForAdapterPosition(position);
                array.addObject(position);
                if (holder != null)
                {
                    runningAnimations.incrementAndGet();
                    holder.performRowAnimation(rowAnimation, listener);
                }
            }

            // Blocks the background thread, polling every 10 ms, until every started animation has
            // called back; onComplete then runs on the background thread, not on the UI thread.
            while (runningAnimations.get() > 0)
                L4A.THREAD_WAIT(10L);

            if (onComplete != null)
                onComplete.onRun(null);

            L4A.RUN_ON_UI(new Runnable() { @Override public void run()
            {
                // Drops the section's header frame, then removes header, items and footer as one
                // contiguous range. Example: a section of 3 items whose header is at position 5
                // removes positions 5 to 9.
                mHeaderViews.remove(section);

                notifyItemRangeRemoved(positionHeader, childCount + 2);

                mTableView.get().mRecyclerView.setLayoutFrozen(false);
            }});
        }});
    }

    boolean canClickItemAtPosition(int position)
    {
        long indexPath = indexPathFromPosition(position);
        int section = sectionFromIndexPath(indexPath);
        int row = rowFromIndexPath(indexPath);

        // Headers and footers are never clickable; for item rows, delete mode decides which
        // interface query is asked.
        if (row == 0 || row == mInterface.numberOfItemsInSection(section) + 2 - 1)
            return false;
        else
            if (mTableView.get().getIsDeleteMode())
                return mInterface.canClickOnItemWhileDeletingAtSectionRow(section , row - 1);
            else
                return mInterface.canClickOnItemAtSectionRow(section , row - 1);
    }

    void callCellClicked(int position)
    {
        L4A.NSLOG("Cell Clicked at position: " + String.valueOf(position));

        long indexPath = indexPathFromPosition(position);
        final int section = sectionFromIndexPath(indexPath);
        final int row = rowFromIndexPath(indexPath);

        // A holder must be bound at this position, since its view is passed to the interface.
        FMTableViewListViewHolder holder = (FMTableViewListViewHolder) mTableView.get().mRecyclerView.findViewHolderForAdapterPosition(position);

        // row - 1 turns the table row into the interface's item index.
        mInterface.cellClicked(holder.vView, section, row - 1, mTableView.get().getIsDeleteMode());
    }

    private long indexPathFromSectionRow(int section, int row)
    {
        // Section goes in the high 32 bits and row in the low 32. Example: section 2, row 5 gives
        // 2 * 2^32 + 5 = 8589934597.
        return ((long) section << 32) + row;
    }

    int rowFromIndexPath(long indexPath)
    {
        // Negative index paths decode as -1; otherwise the low 32 bits are the row, 5 in the
        // example above.
        if (indexPath < 0)
            return -1;
        else
            return (int) (indexPath & 0xffffffffL);
    }

    int sectionFromIndexPath(long indexPath)
    {
        // The high 32 bits give the section: 8589934597 >> 32 = 2.
        if (indexPath < 0)
            return -1;
        else
            return (int) (indexPath >> 32 & 0xffffffffL);
    }

    int sectionFromViewType(int viewType)
    {
        // Bits 16-31 of the view type; because of the mask, -1 decodes to 65535 here.
        return viewType >> 16 & 0xffff;
    }

    int typeIndexFromViewType(int viewType)
    {
        // The low 16 bits, so type indices must stay below 65536 to decode unchanged.
        return viewType & 0xffff;
    }

    int viewTypeFromTypeIndexSection(int typeIndex, int section)
    {
        // Packing round-trips only for sections and type indices in 0-65535, since each gets 16
        // bits.
        return (section << 16) + typeIndex;
    }
}
