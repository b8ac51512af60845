package ca.bravarex.farhadlibrary.recyclerview;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Keeps the header of the section at the top of the table drawn over the rows once its own row
 * has scrolled up; the next section's header pushes it out as it arrives.
 */
class FMTableViewHeaderDecoration extends RecyclerView.ItemDecoration {

    /**
     * Held weakly so the decoration does not keep a discarded table alive.
     */
    private final WeakReference<FMTableView> mTableView;

    FMTableViewHeaderDecoration(FMTableView tableView) {
        mTableView = new WeakReference<>(tableView);
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        FMTableView tableView = mTableView.get();
        if (tableView == null || parent.getChildCount() == 0) {
            return;
        }
        FMTableViewAdapter adapter = tableView.mAdapter;
        View first = parent.getChildAt(0);
        int position = parent.getChildAdapterPosition(first);
        // NO_POSITION while the first child is being removed or laid out. Nothing is drawn then.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int section = adapter.sectionFromIndexPath(adapter.indexPathFromPosition(position));
        FMTableViewListViewHolder.HolderFrame header = adapter.mHeaderViews.get(section);
        // Nothing to pin while the header row itself is fully in view.
        if (header == null || header.getHeight() == 0 || (header.getParent() == parent && header.getTop() >= 0)) {
            return;
        }
        int offset = 0;
        FMTableViewListViewHolder.HolderFrame next = adapter.mHeaderViews.get(section + 1);
        if (next != null && next.getParent() == parent && next.getTop() < header.getHeight()) {
            // A negative offset slides the pinned header up by the overlap. A 60 px header with
            // the next header at top 20 draws at -40.
            offset = next.getTop() - header.getHeight();
        }
        // Saved and restored so the translation does not shift anything drawn after it.
        int save = canvas.save();
        canvas.translate(0, offset);
        header.draw(canvas);
        canvas.restoreToCount(save);
    }
}
