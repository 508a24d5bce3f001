package com.torvino.ui.drag;

/**
 * Moves and removes the rows of a list as ClipTouchCallback reports drags and swipes.
 */
public interface ItemMoveListener {

    /**
     * Returns true when the item was moved.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
