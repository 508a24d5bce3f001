/*
 * Lets a RecyclerView's rows be dragged vertically and swiped sideways. Each move goes to the
 * ItemMoveListener as a pair of adapter positions, and each swipe as a dismissal. Holders that
 * implement ItemTouchViewHolder are told when a gesture starts and when it ends.
 */
package com.torvino.ui.drag;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Drags rows up and down and swipes them away, passing both to an ItemMoveListener.
 */
public class ClipTouchCallback extends ItemTouchHelper.Callback {

    private final ItemMoveListener listener;

    public ClipTouchCallback(ItemMoveListener listener) {
        this.listener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drag works up and down only; swipe works in both horizontal directions.
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source,
                          RecyclerView.ViewHolder target) {
        // Rows are never moved across view types.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        // The listener decides whether the move happens; returning true tells ItemTouchHelper the
        // item moved.
        return listener.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // A swipe in either direction dismisses the row at its current adapter position.
        listener.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Fires when a drag or swipe starts, but not on the return to idle.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE
                && viewHolder instanceof ItemTouchViewHolder) {
            ((ItemTouchViewHolder) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Called once the gesture and its animation end, so the holder can undo the look
        // onItemSelected gave it.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemTouchViewHolder) {
            ((ItemTouchViewHolder) viewHolder).onItemClear();
        }
    }
}
