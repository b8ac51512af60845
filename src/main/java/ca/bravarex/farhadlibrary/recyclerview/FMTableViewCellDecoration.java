/*
 * Draws a separator line along the bottom of each visible cell row in an FMTableView's
 * RecyclerView. For each child that is a non-zero HolderFrame of cell type, it looks ahead to the
 * next non-zero HolderFrame and skips the line when that frame is a header or footer; if no such
 * frame follows, the line is drawn. The paint takes the table's mCellSeparatorColor on every draw,
 * so colour changes show on the next frame.
 */
package ca.bravarex.farhadlibrary.recyclerview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import ca.bravarex.farhadlibrary.L4A;

import java.lang.ref.WeakReference;

public class FMTableViewCellDecoration extends RecyclerView.ItemDecoration {

    WeakReference<FMTableView> mTableView;
    /**
     * Reused for every child in onDraw; each bounds lookup overwrites it.
     */
    private final Rect mBounds = new Rect();

    private Paint mSeparatorLinePaint;


    FMTableViewCellDecoration(FMTableView mTableView) {
        this.mTableView = new WeakReference<FMTableView>(mTableView);

        mSeparatorLinePaint = new Paint();
        // Starting colour only; onDraw replaces it with the table's separator colour before any
        // line is drawn. The stroke width is 0.9dp converted to pixels.
        mSeparatorLinePaint.setColor(Color.parseColor("#BBFF0000"));
        mSeparatorLinePaint.setStrokeWidth(L4A.DP2PX(0.9));
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(canvas, parent, state);

        int save = canvas.save();

        final int left;
        final int right;

        // With clipToPadding the lines span the padded width and are clipped to the padded area;
        // otherwise they run the full width. The earlier save lets restoreToCount undo the clip.
        if (parent.getClipToPadding()) {
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
            canvas.clipRect(left, parent.getPaddingTop(), right,
                    parent.getHeight() - parent.getPaddingBottom());
        } else {
            left = 0;
            right = parent.getWidth();
        }

        if (mSeparatorLinePaint.getColor() != mTableView.get().mCellSeparatorColor) {
            mSeparatorLinePaint.setColor(mTableView.get().mCellSeparatorColor);
        }

        final int childCount = parent.getChildCount();
        for (int i = 0 ; i < childCount ; i++) {
            final View child = parent.getChildAt(i);
            parent.getLayoutManager().getDecoratedBoundsWithMargins(child, mBounds);
            // Both calls fill mBounds, and this second one overwrites the first, so the
            // RecyclerView's result is the one used.
            parent.getDecoratedBoundsWithMargins(child, mBounds);
            int bottom = mBounds.bottom;
            float translationY = child.getTranslationY();
            // For example, bottom 120 and translationY 10.6 give y = 11 and a line at 131.
            int y = Math.round(translationY);

            if (child instanceof FMTableViewListViewHolder.HolderFrame) {
                FMTableViewListViewHolder.HolderFrame holderFrame = (FMTableViewListViewHolder.HolderFrame) child;

                // find the next visible (non-zero) frame after this one
                FMTableViewListViewHolder.HolderFrame nextHolderFrame = null;
                int nextI = 1;
                // Children that are not HolderFrames are passed over as well; if the scan reaches
                // the end, nextHolderFrame stays null and the line is drawn.
                while ((i+nextI)<childCount){
                    View childNext = parent.getChildAt(i + nextI);
                    if (childNext instanceof FMTableViewListViewHolder.HolderFrame){
                        FMTableViewListViewHolder.HolderFrame frameNext = (FMTableViewListViewHolder.HolderFrame) childNext;
                        if (!frameNext.mIsZero) {
                            nextHolderFrame = frameNext;
                            break;
                        }
                    }

                    nextI++;
                }

                if (holderFrame.mCellType==FMTableViewListViewHolder.TYPE_CELL &&
                        !holderFrame.mIsZero &&
                        (nextHolderFrame==null || nextHolderFrame.mCellType != FMTableViewListViewHolder.TYPE_HEADER) &&
                        (nextHolderFrame==null || nextHolderFrame.mCellType != FMTableViewListViewHolder.TYPE_FOOTER) ){

                    // The line sits on the bottom edge of the decorated bounds, margins included,
                    // and moves with the row while it animates.
                    canvas.drawLine(left, bottom + y, right, bottom + y, mSeparatorLinePaint);
                }

            }
        }

        canvas.restoreToCount(save);
    }
}
