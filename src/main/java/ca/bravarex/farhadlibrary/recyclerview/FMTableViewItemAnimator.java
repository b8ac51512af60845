package ca.bravarex.farhadlibrary.recyclerview;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Item animator of FMTableView: the default add, remove and move animations. A changed row is
 * rebound in place, since a section keeps one header frame that two holders cannot share.
 */
class FMTableViewItemAnimator extends DefaultItemAnimator {

    FMTableViewItemAnimator() {
        // Off so a changed row keeps its holder, and with it the section's single header frame.
        setSupportsChangeAnimations(false);
    }
}
