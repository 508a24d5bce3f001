package com.torvino.ui.drag;

/**
 * A row that is told when a drag or swipe picks it up and when it is let go.
 */
public interface ItemTouchViewHolder {

    void onItemSelected();

    void onItemClear();
}
