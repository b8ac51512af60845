package ca.bravarex.farhadlibrary.recyclerview;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Item animator of FMTableView: the default add, remove, move and change animations.
 */
class FMTableViewItemAnimator extends DefaultItemAnimator {
}
