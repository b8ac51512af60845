/*
 * Points the owning table's mAppTopLayout at the app layout found from this RecyclerView while
 * attached and clears it on detach; the row holders add their confirm shim to that layout.
 */
package ca.bravarex.farhadlibrary.recyclerview;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import ca.bravarex.farhadlibrary.L4A;

import java.lang.ref.WeakReference;

class FMTableViewRecyclerView extends RecyclerView {

    /**
     * Must be set before attachment, since both window callbacks dereference it.
     */
    WeakReference<FMTableView> mTableView = null;

    public FMTableViewRecyclerView(Context context) {
        super(context);
    }

    public FMTableViewRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mTableView.get().mAppTopLayout = L4A.FM_GET_APP_LAYOUT(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mTableView.get().mAppTopLayout = null;
    }
}
