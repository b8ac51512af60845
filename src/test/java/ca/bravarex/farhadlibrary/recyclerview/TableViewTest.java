/*
 * Robolectric tests of the sectioned table view built on a RecyclerView. They cover filling rows
 * through an interface, refreshing and scrolling to rows, ignoring a quick second click, a section
 * header that stays drawn at the top, delete and arrange modes, and deleting rows and whole
 * sections with or without animation. Before each test a two-section model of 10 and 40 strings is
 * shown, with inflated cells and headers and a single static footer for section 1. The inner Rows
 * class reads the same data list the tests change, so the model and the table's calls must agree.
 * idle advances main looper time, and several waits also sleep for real.
 */
package ca.bravarex.farhadlibrary.recyclerview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import ca.bravarex.istgah5.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TableViewTest {

    /**
     * Lists of row strings, one per section; Rows reads it, and moveItem changes it when the table
     * asks.
     */
    private final List<List<String>> data = new ArrayList<>();
    /**
     * Clicks, deletes and moves reported by the table, in order.
     */
    private final List<String> events = new ArrayList<>();
    private FMTableView table;

    /**
     * Exposes data through the table's interface; the tags choose which registered view each item
     * uses.
     */
    private class Rows extends FMTableViewInterface {
        @Override
        public int numberOfSections() {
            return data.size();
        }

        @Override
        public int numberOfItemsInSection(int section) {
            return data.get(section).size();
        }

        @Override
        public String viewTagForCell(int section, int row) {
            return "cell";
        }

        @Override
        public String viewTagForHeaderInSection(int section) {
            return "header";
        }

        @Override
        public String viewTagForFooterInSection(int section) {
            // The empty tag for section 0 means it has no footer; only section 1 has one.
            return section == 1 ? "footer" : "";
        }

        @Override
        public void fillUpViewForCell(ViewGroup cell, int section, int row) {
            ((TextView) cell.findViewById(R.id.m_1085_01_text)).setText(data.get(section).get(row));
        }

        @Override
        public void fillUpViewForHeaderInSection(ViewGroup view, int section) {
            ((TextView) view.findViewById(R.id.m_1001_02_value)).setText("Section " + section);
        }

        @Override
        public boolean canClickOnItemAtSectionRow(int section, int row) {
            // Row 0 of each section cannot be clicked and row 2 cannot be deleted; every row can
            // be moved.
            return row != 0;
        }

        @Override
        public boolean canDeleteItemAtSectionRow(int section, int row) {
            return row != 2;
        }

        @Override
        public boolean canArrangeItemAtSectionRow(int section, int row) {
            return true;
        }

        @Override
        public void cellClicked(ViewGroup cell, int section, int row, boolean isDeleteMode) {
            events.add("click " + section + ":" + row);
        }

        @Override
        public void deleteButtonClicked(ViewGroup cell, int section, int row) {
            events.add("delete " + section + ":" + row);
        }

        @Override
        public void moveItem(int fromSection, int fromRow, int toSection, int toRow) {
            events.add("move " + fromSection + ":" + fromRow + ">" + toSection + ":" + toRow);
            // The move is mirrored in data so that later binds show the new order.
            data.get(toSection).add(toRow, data.get(fromSection).remove(fromRow));
        }
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static List<String> rows(String prefix, int count) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            rows.add(prefix + i);
        }
        return rows;
    }

    @Before
    public void showTable() {
        // Two sections, a0..a9 and b0..b39, more rows than fit on screen.
        data.add(rows("a", 10));
        data.add(rows("b", 40));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        table = new FMTableView(activity);
        activity.setContentView(table);
        // Tags map to layouts inflated for each item, while the footer is one ready-made view.
        table.registerDynamicView(R.layout.fa_1085_01_play_live_cell, "cell");
        table.registerDynamicView(R.layout.fa_1001_02_record_header, "header");
        FrameLayout footer = new FrameLayout(activity);
        TextView footerText = new TextView(activity);
        footerText.setText("End of list");
        footer.addView(footerText);
        table.registerStaticView(footer, "footer");
        table.setInterface(new Rows());
        final int[] completions = {0};
        // The completion of refreshTable must run exactly once, checked after two idles.
        table.refreshTable(dic -> completions[0]++);
        idle(500);
        idle(500);
        assertEquals(1, completions[0]);
    }

    private String text(int section, int row) {
        return String.valueOf(((TextView) table.findViewForSectionRow(section, row).findViewById(R.id.m_1085_01_text)).getText());
    }

    private View frame(int section, int row) {
        // Cell views sit inside a frame that holds the click handling and the edit buttons.
        return (View) table.findViewForSectionRow(section, row).getParent();
    }

    @Test
    public void showsSectionsRefreshesScrollsAndClicks() throws Exception {
        assertEquals("a0", text(0, 0));
        // Row 30 of section 1 is off screen, so it has no view yet.
        assertNull(table.findViewForSectionRow(1, 30));

        data.get(0).set(1, "changed");
        // Refreshing one row binds it again from data.
        table.refreshCellAtSectionRow(0, 1, null);
        idle(500);
        assertEquals("changed", text(0, 1));

        // Row 0 is not clickable because canClickOnItemAtSectionRow refuses it.
        assertFalse(frame(0, 0).isClickable());
        frame(0, 1).performClick();
        // A second click right away is ignored; after the 550 ms sleep a click counts again.
        frame(0, 1).performClick();
        assertEquals(Arrays.asList("click 0:1"), events);
        Thread.sleep(550);
        frame(0, 1).performClick();
        assertEquals(2, events.size());

        // Scrolling binds the target row so that its view can be found.
        table.scrollToCell(1, 30, null);
        idle(500);
        assertEquals("b30", text(1, 30));
        table.scrollToCell(1, 39, null);
        idle(500);
        assertEquals("b39", text(1, 39));
    }

    @Test
    public void theSectionHeaderStaysPinnedWhileItsRowsScroll() {
        // The color the header layout draws, read back at pixel (2, 2).
        int headerColor = 0xFFE0D8C6;
        assertEquals(headerColor, topPixel());
        // Scrolls 200 px down, enough to take the section 0 header row off the top.
        table.mRecyclerView.scrollBy(0, 200);
        idle(100);
        // The header row itself has scrolled out of the table.
        assertTrue(table.mRecyclerView.getChildAdapterPosition(table.mRecyclerView.getChildAt(0)) > 0);
        // The top pixel still has the header color, so a header is drawn over the rows that took
        // its place.
        assertEquals(headerColor, topPixel());
    }

    private int topPixel() {
        // Draws the whole table into a bitmap and reads a pixel near the top-left corner.
        Bitmap bitmap = Bitmap.createBitmap(table.getWidth(), table.getHeight(), Bitmap.Config.ARGB_8888);
        table.draw(new Canvas(bitmap));
        return bitmap.getPixel(2, 2);
    }

    private View button(int section, int row, int id) {
        return ((ViewGroup) frame(section, row)).findViewById(id);
    }

    @Test
    public void deleteModeShowsDeleteButtonsAndAskedDeletesReachTheInterface() throws Exception {
        table.setDeleteMode(true, true);
        waitForButton(0, 1, R.id.fm_tableview_edit_btn1);
        assertEquals(View.VISIBLE, button(0, 1, R.id.fm_tableview_edit_btn1).getVisibility());
        // Row 2 cannot be deleted, so under the default style its delete button is GONE.
        assertEquals(View.GONE, button(0, 2, R.id.fm_tableview_edit_btn1).getVisibility());
        // Asking again for the mode the rows are already in leaves them in it.
        table.setDeleteMode(true, true);
        idle(500);
        assertEquals(View.VISIBLE, button(0, 1, R.id.fm_tableview_edit_btn1).getVisibility());

        // Under showDisabled the same button is shown but disabled.
        table.setDeleteDisableStyle(FMTableView.FMTableViewDeleteDisableStyle.showDisabled);
        table.setDeleteMode(true, false);
        waitForButton(0, 2, R.id.fm_tableview_edit_btn1);
        assertEquals(View.VISIBLE, button(0, 2, R.id.fm_tableview_edit_btn1).getVisibility());
        assertFalse(button(0, 2, R.id.fm_tableview_edit_btn1).isEnabled());

        // The first button only asks; the second then shows and confirms, and only that click
        // reaches deleteButtonClicked.
        button(0, 1, R.id.fm_tableview_edit_btn1).performClick();
        idle(500);
        assertEquals(View.VISIBLE, button(0, 1, R.id.fm_tableview_edit_btn2).getVisibility());
        button(0, 1, R.id.fm_tableview_edit_btn2).performClick();
        idle(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Polls up to 50 rounds, because the delete report can arrive after the looper has idled.
        for (int i = 0; i < 50 && events.isEmpty(); i++) {
            idle(20);
            SystemClock.sleep(0);
        }
        assertEquals(Arrays.asList("delete 0:1"), events);

        // The model loses the row before the table is told, so the counts agree when it updates.
        data.get(0).remove(1);
        final boolean[] done = {false};
        table.deleteCellAtSectionRow(0, 1, FMTableView.ROW_ANIMATION_FADE, dic -> done[0] = true);
        idle(1000);
        assertTrue(done[0]);
        // Row 1 now shows a2, which was row 2.
        assertEquals("a2", text(0, 1));

        // A row off screen goes without an animation; a row deleted without one comes back
        // visible when its frame is used again.
        data.get(1).remove(30);
        done[0] = false;
        // A row off screen completes at once, with no wait.
        table.deleteCellAtSectionRow(1, 30, FMTableView.ROW_ANIMATION_FADE, dic -> done[0] = true);
        assertTrue(done[0]);
        data.get(0).remove(1);
        // ROW_ANIMATION_NONE is allowed with a null completion.
        table.deleteCellAtSectionRow(0, 1, FMTableView.ROW_ANIMATION_NONE, null);
        idle(1000);
        table.scrollToCell(1, 20, null);
        idle(500);
        // Every child is checked, since the frame that is reused could be any of them.
        for (int i = 0; i < table.mRecyclerView.getChildCount(); i++) {
            assertEquals(View.VISIBLE, table.mRecyclerView.getChildAt(i).getVisibility());
        }
    }

    /** Edit modes are applied from a background thread: waits until the row shows the button. */
    private View waitForButton(int section, int row, int id) throws Exception {
        // Up to 100 rounds of 50 ms looper time plus a 10 ms real sleep. It returns the button
        // even if it never showed, so the caller's assert reports the failure.
        for (int i = 0; i < 100 && (button(section, row, id) == null || button(section, row, id).getVisibility() != View.VISIBLE); i++) {
            idle(50);
            Thread.sleep(10);
        }
        return button(section, row, id);
    }

    @Test
    public void arrangeModeDragsARowByItsHandle() throws Exception {
        // Arrange mode shows a drag handle on each movable row.
        table.setArrangeMode(true, false);
        View handle = waitForButton(0, 1, R.id.fm_tableview_arrange_btn);
        assertEquals(View.VISIBLE, handle.getVisibility());

        int[] at = new int[2];
        handle.getLocationInWindow(at);
        int[] origin = new int[2];
        table.mRecyclerView.getLocationInWindow(origin);
        // The handle's centre in RecyclerView coordinates, since events are dispatched to it.
        float x = at[0] - origin[0] + handle.getWidth() / 2f;
        float y = at[1] - origin[1] + handle.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(t, MotionEvent.ACTION_DOWN, x, y);
        // Ten moves of a quarter row each, 2.5 rows in all, with looper time between them so the
        // drag can follow.
        for (int step = 1; step <= 10; step++) {
            touch(t + step * 20, MotionEvent.ACTION_MOVE, x, y + step * frame(0, 1).getHeight() * 0.25f);
            idle(20);
        }
        // Released 2.5 rows down; the exact target depends on layout, so it is read back from the
        // event.
        touch(t + 300, MotionEvent.ACTION_UP, x, y + frame(0, 1).getHeight() * 2.5f);
        idle(1000);
        // Exactly one move, from section 0 row 1 to a row in the same section.
        assertTrue(events.toString(), events.size() == 1 && events.get(0).startsWith("move 0:1>0:"));
        // a1 sits at the reported row, so moveItem got indexes that match the model.
        assertEquals("a1", data.get(0).get(Integer.parseInt(events.get(0).substring("move 0:1>0:".length()))));
    }

    private void touch(long time, int action, float x, float y) {
        // One event per call, recycled once the RecyclerView has handled it.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        // The handle sees the press first, as in a real touch, then the table takes the drag.
        table.mRecyclerView.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void deleteSectionRemovesItsHeaderRowsAndFooter() throws Exception {
        // Most of the section's rows are off screen.
        int before = table.mAdapter.getItemCount();
        final boolean[] done = {false};
        // Deletes section 1 with a leftward animation, then polls until its completion runs.
        table.deleteSection(1, FMTableView.ROW_ANIMATION_TO_LEFT, dic -> done[0] = true);
        for (int i = 0; i < 100 && !done[0]; i++) {
            idle(50);
            Thread.sleep(10);
        }
        assertTrue(done[0]);
        // data drops the section only after the completion, then the table gets looper time to
        // settle.
        data.remove(1);
        idle(1000);
        // 42 items are gone: the header, 40 rows and the footer of section 1.
        assertEquals(before - 42, table.mAdapter.getItemCount());
        // Section 1 no longer exists, so no view is found.
        assertNull(table.findViewForSectionRow(1, 0));
    }
}
