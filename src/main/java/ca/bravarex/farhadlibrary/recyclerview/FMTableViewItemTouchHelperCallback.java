/*
 * Tracks one drag gesture at a time in two positions. The first onMove records where the row
 * started, and each onMove records where the row is now and moves it in the adapter at once.
 * clearView reports the whole move once and resets both positions for the next drag. Both movement
 * and drop targets are gated by the adapter's arrange check, so only arrangeable rows move or can
 * be passed over.
 */
package ca.bravarex.farhadlibrary.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Arrange mode of FMTableView: a row that may be arranged is dragged up or down from its handle
 * (the holder starts the drag), and the interface is told of the move once the row is dropped.
 * There is no swipe.
 */
class FMTableViewItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final FMTableViewAdapter mAdapter;
    private int mDragFrom = RecyclerView.NO_POSITION;
    private int mDragTo = RecyclerView.NO_POSITION;

    FMTableViewItemTouchHelperCallback(FMTableViewAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Off, so a long press never starts a drag; dragging begins only when the holder asks the
        // helper.
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Zero flags outside arrange mode, or for a row that may not be arranged, so the helper
        // will not pick the row up.
        if (mAdapter.mTableView.get().getIsArrangeMode() && mAdapter.canArrangeItemAtAdapterPosition(viewHolder.getAdapterPosition())) {
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }
        return 0;
    }

    @Override
    public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
        return mAdapter.canArrangeItemAtAdapterPosition(target.getAdapterPosition());
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Example: dragging a row from 3 to 5 calls onMove(3,4) then onMove(4,5); mDragFrom stays
        // 3 and mDragTo ends at 5.
        if (mDragFrom == RecyclerView.NO_POSITION) {
            mDragFrom = viewHolder.getAdapterPosition();
        }
        mDragTo = target.getAdapterPosition();
        mAdapter.onItemMoveTemp(viewHolder.getAdapterPosition(), mDragTo);
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder instanceof FMTableViewListViewHolder) {
            ((FMTableViewListViewHolder) viewHolder).setDragMode(true);
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof FMTableViewListViewHolder) {
            ((FMTableViewListViewHolder) viewHolder).setDragMode(false);
        }
        // A row dropped back where it started, or never moved, makes no call; otherwise this
        // reports onItemMoveComplete(3,5) for the example above.
        if (mDragFrom != RecyclerView.NO_POSITION && mDragFrom != mDragTo) {
            mAdapter.onItemMoveComplete(mDragFrom, mDragTo);
        }
        mDragFrom = RecyclerView.NO_POSITION;
        mDragTo = RecyclerView.NO_POSITION;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
