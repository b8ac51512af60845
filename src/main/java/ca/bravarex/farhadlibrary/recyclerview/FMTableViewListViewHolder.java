/*
 * Wraps each row's content view in a HolderFrame and drives its edit-mode controls: a left delete
 * button, a right confirm button and a right drag handle, each inflated into the frame only when
 * first needed. updateState reads the table's delete and arrange modes and moves the holder
 * between idle, delete and arrange states. It animates the content's margins and the buttons'
 * offsets, then calls its completion listener. Tapping the delete button enters a confirm state:
 * the row slides left, stops taking clicks and lays a transparent shim over the app layout, so a
 * touch outside the confirm button cancels confirmation on every laid-out row. Row removal
 * animations and their reset are handled here too.
 */
package ca.bravarex.farhadlibrary.recyclerview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ca.bravarex.farhadlibrary.FMDictionary;
import ca.bravarex.farhadlibrary.FarhadLibrary;
import ca.bravarex.farhadlibrary.L4A;
import ca.bravarex.farhadlibrary.R;
import ca.bravarex.farhadlibrary.listeners.FMListenerGeneral;
import ca.bravarex.farhadlibrary.views.FMButton;

import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;

import java.lang.ref.WeakReference;

/**
 * RecyclerView sees only vFrame as the item view; vView is the content placed inside it, and all
 * edit-mode movement is done on vView's margins and translation within that frame.
 */
class FMTableViewListViewHolder extends RecyclerView.ViewHolder {

    /**
     * Row kinds; only TYPE_CELL rows get edit buttons, a transparent content background and state
     * changes.
     */
    static int TYPE_HEADER = 0;
    static int TYPE_FOOTER = 1;
    static int TYPE_CELL = 2;

    ViewGroup vView = null;
    HolderFrame vFrame;
    /**
     * Held weakly, so every use goes through get() and depends on the adapter still being
     * reachable.
     */
    private WeakReference<FMTableViewAdapter> vTableViewAdapter;
    int vCellType;
    boolean vIsZero;

    // EDIT MODE > DELETE AND ARRANGE BUTTONS
    private FMButton vDelButton1 = null;
    /**
     * vDelButton1 is the left button that starts confirmation and vDelButton2 the right-hand
     * confirm button; these and the arrange button stay null until createDeleteButtons or
     * createArrangeButtons runs.
     */
    private FMButton vDelButton2 = null;
    private FMButton vArrangeButton = null;
    /**
     * Created on the first confirm and reused; it is added to and removed from the table's app top
     * layout on each confirm cycle.
     */
    private ShimFrame vShimFrame = null;

    // EDIT MODE > FRAME BACKGROUND COLOR
    private StateListDrawable vFrameBackgroundDrawable;
    /**
     * The pressed-state layer inside vFrameBackgroundDrawable; recoloring it in updateClickable
     * changes the pressed look without building a new drawable.
     */
    private ColorDrawable vFramePressedColor;

    // HELPERS
    int vUniqueId = L4A.RAND(1000000, 9999999);
    /**
     * Time in ms of the last accepted row click, used to drop repeats within the library's
     * double-click delay.
     */
    private long vLastClickStamp = 0;
    /**
     * State codes; DELETE_CONFIRM follows a tap on the left button, and both it and ARRANGE make
     * the row unclickable in updateClickable.
     */
    static int STATE_IDLE = 0;
    static int STATE_DELETE = 11;
    static int STATE_DELETE_CONFIRM = 12;
    static int STATE_ARRANGE = 21;
    private int vState = STATE_IDLE;

    /**
     * Pixel widths from 50dp, 96dp and 50dp set in the constructor; they are both the button sizes
     * and the distances content and buttons travel.
     */
    private int vButtonWidth1;
    private int vButtonWidth2;
    private int vArrangeButtonWidth;

    FMTableViewListViewHolder(View itemView, HolderFrame frame, final FMTableViewAdapter tableViewAdapter, int cellType, boolean isZero) {

        // The frame, not itemView, becomes the holder's item view, so RecyclerView measures and
        // recycles the wrapper while the frame keeps a weak back-reference to this holder.
        super(frame);

        vFrame = frame;
        vView = (ViewGroup) itemView;
        vTableViewAdapter = new WeakReference<>(tableViewAdapter);
        vCellType = cellType;
        vIsZero = isZero;
        vFrame.mCellType = vCellType;
        vFrame.mIsZero = vIsZero;
        vFrame.mView = vView;
        vFrame.mHolder = new WeakReference<>(this);

        // Content of ordinary cells is made transparent so the frame's pressed-state background
        // behind it can show.
        if (cellType == TYPE_CELL)
            vView.setBackgroundColor(Color.TRANSPARENT);

        // Set on click listener
        vFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Apply clicking tolerance
                if (vLastClickStamp > L4A.UNIX_TIMESTAMP_MS() - FarhadLibrary.getInstance().getDoubleClickDelay()) return;
                vLastClickStamp = L4A.UNIX_TIMESTAMP_MS();
                vFrame.setSoundEffectsEnabled(FarhadLibrary.getInstance().getSoundEffectsEnabled());
                // The position is read at click time, so the reported index follows later inserts
                // and removals.
                vTableViewAdapter.get().callCellClicked(getAdapterPosition());
            }
        });

        // COLORS
        ColorDrawable colorTransparent = new ColorDrawable(Color.TRANSPARENT);
        // Red is only the starting pressed color; updateClickable swaps in the table's
        // selected-cell color once the row is clickable.
        vFramePressedColor = new ColorDrawable(Color.RED);
        vFrameBackgroundDrawable = new StateListDrawable();
        // Unpressed frames show transparent and pressed frames show vFramePressedColor.
        vFrameBackgroundDrawable.addState(new int[]{-android.R.attr.state_pressed}, colorTransparent);
        vFrameBackgroundDrawable.addState(new int[]{android.R.attr.state_pressed}, vFramePressedColor);
        vFrame.setBackground(vFrameBackgroundDrawable);

        // DIMENSIONS
        vButtonWidth1 = L4A.DP2PX(50);
        vButtonWidth2 = L4A.DP2PX(96);
        vArrangeButtonWidth = L4A.DP2PX(50);


    }

    /**
     * A negative argument leaves that side unchanged, which lets the animations move one margin
     * and keep the other; setting the params again makes the content lay out with the new margins.
     */
    private void setViewMargin(int startMargin, int endMargin) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) vView.getLayoutParams();
        if (startMargin >= 0) {
            lp.leftMargin = startMargin;
        }
        if (endMargin >= 0) {
            lp.rightMargin = endMargin;
        }
        vView.setLayoutParams(lp);
    }

    private int getViewMarginLeft() {
        return ((FrameLayout.LayoutParams) vView.getLayoutParams()).leftMargin;
    }

    private int getViewMarginRight() {
        return ((FrameLayout.LayoutParams) vView.getLayoutParams()).rightMargin;
    }

    /**
     * Returns 2 when the adapter allows deleting this row, 1 when it does not but the table's
     * style is showDisabled, else 0; 1 shows the left button disabled, 0 leaves the row out of
     * delete mode.
     */
    private int calcDeleteMode() {
        if (vTableViewAdapter.get().canDeleteItemAtAdapterPosition(getAdapterPosition())) return 2;
        if (vTableViewAdapter.get().mTableView.get().mDeleteDisableStyle == FMTableView.FMTableViewDeleteDisableStyle.showDisabled) return 1;
        return 0;
    }

    /**
     * Header and footer rows skip all state work; for cells one of four branches runs, and each
     * calls onCompletion, at once or when its 200 ms animation stops, so onCompletion must be
     * non-null.
     */
    void updateState(boolean isAnimated, FMListenerGeneral onCompletion) {

        // Check cell type
        if (vCellType != TYPE_CELL) {
            onCompletion.onRun(null);
            return;
        }

        // Get edit state
        boolean isDeleteMode = vTableViewAdapter.get().mTableView.get().getIsDeleteMode();
        boolean isArrangeMode = vTableViewAdapter.get().mTableView.get().getIsArrangeMode();

        // Calculate state for this cell
        int deleteMode = calcDeleteMode();

        // Find out what states We are changing
        if (isDeleteMode && deleteMode>=1 && vState != STATE_DELETE) {
            vState = STATE_DELETE;
            createDeleteButtons();
            vDelButton1.setEnabled(deleteMode==2);
            if (isAnimated) {
                vView.clearAnimation();
                vDelButton1.setVisibility(View.VISIBLE);
                ViewAnimator.animate(vDelButton1).translationX(vButtonWidth1 * -1, 0).andAnimate(vView).custom(new AnimationListener.Update() {
                    @Override
                    public void update(View view, float value) {
                        setViewMargin((int) value, -1);
                    }
                }, getViewMarginLeft(), vButtonWidth1 - L4A.DP2PX(10)).duration(200).onStop(new AnimationListener.Stop() {
                    @Override
                    public void onStop() {
                        onCompletion.onRun(null);
                    }
                }).start();
            } else {
                setViewMargin(vButtonWidth1 - L4A.DP2PX(10), -1);
                vDelButton1.setVisibility(View.VISIBLE);
                vDelButton1.setTranslationX(0);
                onCompletion.onRun(null);
            }
        } else if (isArrangeMode && vTableViewAdapter.get().canArrangeItemAtAdapterPosition(getAdapterPosition()) && vState != STATE_ARRANGE) {
            vState = STATE_ARRANGE;
            createArrangeButtons();
            if (isAnimated) {
                vView.clearAnimation();
                // The icon color is read from the table on each entry, so a changed
                // mArrangeIconColor shows.
                vArrangeButton.setIconColor(vTableViewAdapter.get().mTableView.get().mArrangeIconColor);
                vArrangeButton.setVisibility(View.VISIBLE);
                ViewAnimator.animate(vArrangeButton).translationX(vArrangeButtonWidth, 0).andAnimate(vView).custom(new AnimationListener.Update() {
                    @Override
                    public void update(View view, float value) {
                        setViewMargin(-1, (int) value);
                    }
                }, getViewMarginRight(), vArrangeButtonWidth).duration(200).onStop(new AnimationListener.Stop() {
                    @Override
                    public void onStop() {
                        onCompletion.onRun(null);
                    }
                }).start();
            } else {
                setViewMargin(-1, vArrangeButtonWidth);
                vArrangeButton.setIconColor(vTableViewAdapter.get().mTableView.get().mArrangeIconColor);
                vArrangeButton.setVisibility(View.VISIBLE);
                vArrangeButton.setTranslationX(0);
                onCompletion.onRun(null);
            }
        } else if ((isDeleteMode && deleteMode>=1) || (isArrangeMode && vTableViewAdapter.get().canArrangeItemAtAdapterPosition(getAdapterPosition()))) {
            // Already in the state that the table's mode asks for
            onCompletion.onRun(null);
        } else {
            // Leaving edit mode, or a row that may neither delete nor arrange; buttons are created
            // first so the animation below has targets even if this row never showed them.
            vState = STATE_IDLE;
            // Hide buttons and reset cell
            createDeleteButtons();
            createArrangeButtons();
            if (isAnimated) {
                vView.clearAnimation();
                // Buttons return to their hidden offsets (delete -50dp, confirm +96dp, arrange
                // +50dp), the content's translation and both margins go to 0, and the buttons
                // become GONE only after the slide ends.
                ViewAnimator.animate(vDelButton1).translationX(vDelButton1.getTranslationX(), vButtonWidth1 * -1).andAnimate(vView).translationX(vView.getTranslationX(), 0).andAnimate(vDelButton2).translationX(vDelButton2.getTranslationX(), vButtonWidth2).andAnimate(vArrangeButton).translationX(vArrangeButton.getTranslationX(), vArrangeButtonWidth).andAnimate(vView).custom(new AnimationListener.Update() {
                    @Override
                    public void update(View view, float value) {
                        setViewMargin((int) value, -1);
                    }
                }, getViewMarginLeft(), 0).andAnimate(vView).custom(new AnimationListener.Update() {
                    @Override
                    public void update(View view, float value) {
                        setViewMargin(-1, (int) value);
                    }
                }, getViewMarginRight(), 0).duration(200).onStop(new AnimationListener.Stop() {
                    @Override
                    public void onStop() {
                        vDelButton1.setVisibility(View.GONE);
                        vDelButton2.setVisibility(View.GONE);
                        vArrangeButton.setVisibility(View.GONE);
                        onCompletion.onRun(null);
                    }
                }).start();
            } else {
                setViewMargin(0, 0);
                vDelButton1.setVisibility(View.GONE);
                vDelButton2.setVisibility(View.GONE);
                vArrangeButton.setVisibility(View.GONE);
                onCompletion.onRun(null);
            }
        }


    }

    /**
     * Starts from the adapter's answer and forces false while confirming or arranging; the pressed
     * color is refreshed only for clickable rows, and only when it differs from the table's color.
     */
    void updateClickable() {
        boolean clickable = vTableViewAdapter.get().canClickItemAtPosition(getAdapterPosition());
        if (vState == STATE_DELETE_CONFIRM || vState == STATE_ARRANGE) clickable = false;
        vFrame.setClickable(clickable);
        if (clickable && vFramePressedColor.getColor() != vTableViewAdapter.get().mTableView.get().mCellSelectedBackgroundColor) {
            vFramePressedColor.setColor(vTableViewAdapter.get().mTableView.get().mCellSelectedBackgroundColor);
            vFrame.setBackground(vFrameBackgroundDrawable);
        }
    }

    /**
     * While dragged, the frame gets a solid arrange color; afterwards the state-list drawable is
     * restored with its current pressed color.
     */
    void setDragMode(boolean isDragging) {
        if (isDragging)
            vFrame.setBackgroundColor(vTableViewAdapter.get().mTableView.get().mCellArrangeBackgroundColor);
        else
            vFrame.setBackground(vFrameBackgroundDrawable);
    }

    /**
     * Builds both delete buttons once per holder; later calls return at once. Each button is
     * removed from the inflated layout before being added to vFrame, because a view still attached
     * to one parent cannot be added to another.
     */
    private void createDeleteButtons() {
        if (vCellType != TYPE_CELL) return;
        if (vDelButton1 != null && vDelButton2 != null) return;
        // Add delete buttons
        ViewGroup delbtLayout = (ViewGroup) LayoutInflater.from(vTableViewAdapter.get().mContext).inflate(R.layout.fm_tableview_edit, null);
        vDelButton1 = delbtLayout.findViewById(R.id.fm_tableview_edit_btn1);
        vDelButton2 = delbtLayout.findViewById(R.id.fm_tableview_edit_btn2);
        delbtLayout.removeView(vDelButton1);
        delbtLayout.removeView(vDelButton2);
        vFrame.addView(vDelButton1);
        vFrame.addView(vDelButton2);
        vDelButton1.setVisibility(View.GONE);
        vDelButton2.setVisibility(View.GONE);
        // Apply layout settings
        FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) vDelButton1.getLayoutParams();
        layoutParams1.setMargins(0, 0, 0, 0);
        layoutParams1.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams1.width = vButtonWidth1;
        vDelButton1.setLayoutParams(layoutParams1);
        FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) vDelButton2.getLayoutParams();
        layoutParams2.setMargins(0, 0, 0, 0);
        layoutParams2.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams2.width = vButtonWidth2;
        layoutParams2.gravity = Gravity.RIGHT;
        vDelButton2.setLayoutParams(layoutParams2);
        // Button listeners
        vDelButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A row in mode 1 ignores taps here, so it never reaches confirmation.
                if (calcDeleteMode() == 2) animateToDeleteConfirm();
            }
        });
        vDelButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row slides back first and only then reports the delete, with the position
                // read at that moment.
                animateToCancelDeleteConfirm(new FMListenerGeneral() {
                    @Override
                    public void onRun(@Nullable FMDictionary args) {
                        vTableViewAdapter.get().callDeleteButtonClicked(getAdapterPosition());
                    }
                });
            }
        });
    }

    /**
     * Builds the drag handle once, from its own inflation of the edit layout: 50dp wide, full
     * height, at the right.
     */
    private void createArrangeButtons() {
        if (vCellType != TYPE_CELL) return;
        if (vArrangeButton != null) return;
        // Add arrange button
        ViewGroup arrangebtLayout = (ViewGroup) LayoutInflater.from(vTableViewAdapter.get().mContext).inflate(R.layout.fm_tableview_edit, null);
        vArrangeButton = arrangebtLayout.findViewById(R.id.fm_tableview_arrange_btn);
        arrangebtLayout.removeView(vArrangeButton);
        vFrame.addView(vArrangeButton);
        vArrangeButton.setVisibility(View.GONE);
        // Apply layout settings
        FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) vArrangeButton.getLayoutParams();
        layoutParams1.setMargins(0, 0, 0, 0);
        layoutParams1.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams1.width = vArrangeButtonWidth;
        layoutParams1.gravity = Gravity.RIGHT;
        vArrangeButton.setLayoutParams(layoutParams1);
        // Button listeners
        vArrangeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The drag starts on the first touch of the handle; returning false leaves the
                // event unconsumed.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                    vTableViewAdapter.get().mTableView.get().mTouchHelper.startDrag(FMTableViewListViewHolder.this);
                return false;
            }
        });

    }

    /**
     * Repeat taps are ignored once confirming. The shim is added before the slide so the next
     * touch anywhere can cancel, and updateClickable runs after the state change so the row stops
     * taking clicks.
     */
    private void animateToDeleteConfirm() {
        if (vState == STATE_DELETE_CONFIRM) return;
        // Change state and start animation
        vState = STATE_DELETE_CONFIRM;
        vDelButton2.setVisibility(View.VISIBLE);
        showShimFrame();
        updateClickable();
        // Left button and content slide 96dp left, the confirm button's width, while the confirm
        // button slides from +96dp to 0 into the space they left.
        ViewAnimator.animate(vDelButton1).translationX(vDelButton1.getTranslationX(), vButtonWidth2 * -1).andAnimate(vView).translationX(vView.getTranslationX(), vButtonWidth2 * -1).andAnimate(vDelButton2).translationX(vButtonWidth2, 0).duration(200).start();
    }

    private void animateToCancelDeleteConfirm(FMListenerGeneral onComplete) {
        // Does nothing unless the cell is confirming a delete and its buttons exist, so it can be
        // called on every visible cell.
        if (vState != STATE_DELETE_CONFIRM) return;
        if (vDelButton1 == null) return;
        // Change state and start animation
        vState = STATE_DELETE;
        hideShimFrame();
        // Everything returns to offset 0 and the confirm button moves out to +96dp; once it is
        // GONE, onComplete runs before updateClickable re-enables clicks.
        ViewAnimator.animate(vDelButton1).translationX(vDelButton1.getTranslationX(), 0).andAnimate(vView).translationX(vView.getTranslationX(), 0).andAnimate(vDelButton2).translationX(vDelButton2.getTranslationX(), vButtonWidth2).duration(200).onStop(new AnimationListener.Stop() {
            @Override
            public void onStop() {
                vDelButton2.setVisibility(View.GONE);
                if (onComplete != null) onComplete.onRun(null);
                updateClickable();
            }
        }).start();
    }

    /**
     * Walks layout positions 0 to the item count minus one; positions with no laid-out holder give
     * null and are skipped. This row is included, so its own confirmation is cancelled too.
     */
    private void notifyOtherCells() {
        int cellCount = vTableViewAdapter.get().getItemCount();
        for (int i=0 ; i<cellCount ; i++) {
            RecyclerView.ViewHolder holder = vTableViewAdapter.get().mTableView.get().mRecyclerView.findViewHolderForLayoutPosition(i);
            if (holder!=null && holder instanceof FMTableViewListViewHolder) {
                FMTableViewListViewHolder cellHolder = (FMTableViewListViewHolder) holder;
                cellHolder.animateToCancelDeleteConfirm(null);
            }
        }
    }

    /**
     * The shim and its listener are built once; each confirm adds the same shim to the table's app
     * top layout.
     */
    private void showShimFrame() {
        if (vShimFrame == null) {
            vShimFrame = new ShimFrame(vTableViewAdapter.get().mContext);
            vShimFrame.setBackgroundColor(Color.TRANSPARENT);
            vShimFrame.mOnTouchListener = new FMListenerGeneral() {
                @Override
                public void onRun(@Nullable FMDictionary args) {
                    // Coordinates arrive as strings of raw screen positions and are cut to ints; a
                    // touch inside the confirm button's visible rectangle is left alone so that
                    // button's own click can run.
                    int x = (int) args.objectForKey("x").getFloat();
                    int y = (int) args.objectForKey("y").getFloat();
                    Rect r = new Rect();
                    vDelButton2.getGlobalVisibleRect(r);
                    if (!r.contains(x, y)) notifyOtherCells();
                }
            };
        }
        vTableViewAdapter.get().mTableView.get().mAppTopLayout.addView(vShimFrame);
    }

    private void hideShimFrame() {
        if (vShimFrame == null) return;
        // Any exception here, such as from an mAppTopLayout cleared when the list detached, is
        // printed rather than thrown.
        try {
            vTableViewAdapter.get().mTableView.get().mAppTopLayout.removeView(vShimFrame);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Transparent overlay that only watches for the start of each touch.
     */
    class ShimFrame extends FrameLayout {

        FMListenerGeneral mOnTouchListener = null;

        public ShimFrame(@NonNull Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Only ACTION_DOWN is reported, with raw screen coordinates; the super result is
            // returned, so this method takes no events from anything.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                if (mOnTouchListener != null) mOnTouchListener.onRun(new FMDictionary("x", String.valueOf(ev.getRawX()), "y", String.valueOf(ev.getRawY())));
            }
            return super.onInterceptTouchEvent(ev);
        }
    }

    /**
     * Wrapper frame that serves as the holder's item view; it records the row's type and content
     * view and refers back to its holder weakly.
     */
    static class HolderFrame extends FrameLayout {

        WeakReference<FMTableViewListViewHolder> mHolder;
        FMListenerGeneral mOnTouchListener = null;
        int mCellType = TYPE_CELL;
        boolean mIsZero = false;
        ViewGroup mView = null;
        FrameLayout mFakeFrame;
        boolean mIsInnerHeaderAttachedToOverlay = false;
        int mSection = -1;
        int mUniqueId = L4A.RAND(1000000, 9999999);

        public HolderFrame(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
        }

        ViewGroup getmView() {
            return mView;
        }
    }

    void assignExitingFrame(HolderFrame exitingFrame) {
    }
    /**
     * Runs on the UI thread; FADE takes alpha to 0 and TO_LEFT or TO_RIGHT slide the frame by its
     * measured width, each over 200 ms, while any other value hides the frame at once. onComplete
     * may be null.
     */
    void performRowAnimation(final int rowAnimation, final FMListenerGeneral onComplete) {
        L4A.RUN_ON_UI(new Runnable() {
            @Override
            public void run() {
                if (rowAnimation == FMTableView.ROW_ANIMATION_FADE) {
                    ViewAnimator.animate(vFrame).alpha(vFrame.getAlpha(), 0).duration(200).onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            if (onComplete != null) onComplete.onRun(null);
                        }
                    }).start();
                }
                else if (rowAnimation == FMTableView.ROW_ANIMATION_TO_LEFT) {
                    ViewAnimator.animate(vFrame).translationX(vFrame.getTranslationX(), vFrame.getMeasuredWidth()*-1).duration(200).onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            if (onComplete != null) onComplete.onRun(null);
                        }
                    }).start();
                }
                else if (rowAnimation == FMTableView.ROW_ANIMATION_TO_RIGHT) {
                    ViewAnimator.animate(vFrame).translationX(vFrame.getTranslationX(), vFrame.getMeasuredWidth()).duration(200).onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            if (onComplete != null) onComplete.onRun(null);
                        }
                    }).start();
                } else {
                    vFrame.setVisibility(View.INVISIBLE);
                    if (onComplete != null) onComplete.onRun(null);
                }
            }
        });
    }
    /**
     * Undoes performRowAnimation and the confirm slide of the content so the frame can show again,
     * and sets the state to idle.
     */
    void resetRowAnimation() {
        vFrame.clearAnimation();
        vFrame.setAlpha(1);
        vFrame.setTranslationX(0);
        vFrame.setVisibility(View.VISIBLE);
        vView.setTranslationX(0);
        vState = STATE_IDLE;
    }
}
