package ca.bravarex.farhadlibrary.recyclerview;

import android.support.annotation.Nullable;
import android.view.ViewGroup;

/**
 * Data source and delegate of an FMTableView. Only the section and row counts are required; every
 * other method has a default that shows no header, footer or cells of its own, allows no clicks,
 * deletes or moves, and ignores events. Rows are data rows: the header is not counted.
 */
public abstract class FMTableViewInterface {

    public abstract int numberOfSections();

    public abstract int numberOfItemsInSection(int section);

    /**
     * Tags are matched against those given to registerDynamicView or registerStaticView; a tag
     * with no registered view gives an empty row.
     */
    @Nullable
    public String viewTagForCell(int section, int row) {
        // This default is used for every cell unless overridden, and is matched like any other
        // tag.
        return "";
    }

    /**
     * Same tag rules as cells. Header and footer tags are asked for once per section.
     */
    @Nullable
    public String viewTagForHeaderInSection(int section) {
        return "";
    }

    @Nullable
    public String viewTagForFooterInSection(int section) {
        return "";
    }

    public void fillUpViewForCell(ViewGroup cell, int section, int row) {
    }

    public void fillUpViewForHeaderInSection(ViewGroup view, int section) {
    }

    public void fillUpViewForFooterInSection(ViewGroup view, int section) {
    }

    public boolean canClickOnItemAtSectionRow(int section, int row) {
        return false;
    }

    public boolean canClickOnItemWhileDeletingAtSectionRow(int section, int row) {
        return false;
    }

    public boolean canDeleteItemAtSectionRow(int section, int row) {
        return false;
    }

    public boolean canArrangeItemAtSectionRow(int section, int row) {
        return false;
    }

    /**
     * isDeleteMode tells a tap in delete mode from a normal one, so one handler can serve both.
     */
    public void cellClicked(ViewGroup cell, int section, int row, boolean isDeleteMode) {
    }

    public void deleteButtonClicked(ViewGroup cell, int section, int row) {
    }

    public void moveItem(int fromSection, int fromRow, int toSection, int toRow) {
    }

    public void attachedToTableView() {
    }

    public void detachedFromTableView() {
    }
}
