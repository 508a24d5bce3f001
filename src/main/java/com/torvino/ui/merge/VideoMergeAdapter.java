/*
 * Backs a reorderable RecyclerView list of media items to merge, each row showing a thumbnail and
 * a formatted duration. addItem appends items. Drag and swipe callbacks arrive through onItemMove
 * and onItemDismiss, which change the list and notify the view of that exact change. Touching a
 * row's handle asks the DragStartListener to start a drag, and getItems returns the media in the
 * current order.
 */
package com.torvino.ui.merge;

import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvino.ffmpeg.R;
import com.torvino.ui.drag.DragStartListener;
import com.torvino.ui.drag.ItemMoveListener;
import com.torvino.ui.drag.ItemTouchViewHolder;
import com.torvino.utils.DurationFormatter;
import com.torvino.utils.ImageLoader;
import com.torvino.utils.MediaInfoTask.MediaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoMergeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ItemMoveListener {

    private final ImageLoader imageLoader;
    private final DragStartListener dragStartListener;
    /**
     * Display order equals list order, and each MergeItem wraps one MediaItem.
     */
    private List<MergeItem> items = new ArrayList<>();

    public VideoMergeAdapter(
            ImageLoader imageLoader,
            DragStartListener dragStartListener) {
        this.imageLoader = imageLoader;
        this.dragStartListener = dragStartListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    public VideoMergeViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.video_merge_item, parent, false);
        return new VideoMergeViewHolder(view);
    }

    public void bindItem(final VideoMergeViewHolder holder, int position) {
        imageLoader.load(items.get(position).media.source, holder.thumbnail);
        holder.duration.setText(DurationFormatter.format(items.get(position).media.info.getDuration()));

        // A new listener is set on each bind so it always refers to the holder being bound.
        holder.handle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    dragStartListener.onStartDrag(holder);
                }
                // Only ACTION_DOWN starts a drag. Returning false leaves the touch unconsumed, so
                // other handling of the event still runs.
                return false;
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder always returns a VideoMergeViewHolder, so this cast holds for every
        // row.
        bindItem((VideoMergeViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Swaps the two entries. For example, with items A, B, C, a move from 0 to 1 gives B, A, C
        // and notifies a move from 0 to 1. Returning true reports the move as accepted.
        Collections.swap(items, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
        // Removal shifts later items down by one, and notifyItemRemoved updates only that row
        // instead of the whole list.
        items.remove(position);
        notifyItemRemoved(position);
    }

    public void addItem(MediaItem media) {
        MergeItem mergeItem = new MergeItem();
        mergeItem.media = media;
        items.add(mergeItem);
        // The new item is last, so its position is size - 1; with two items already present, it
        // lands at position 2.
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Copies the media references into a new list in current display order, so later moves or
     * removals in the adapter don't change the returned list.
     */
    public ArrayList<MediaItem> getItems() {
        ArrayList<MediaItem> mediaItems = new ArrayList<>(items.size());
        for (MergeItem item : items) {
            mediaItems.add(item.media);
        }
        return mediaItems;
    }

    /**
     * Simple example of a view holder that implements {@link ItemTouchViewHolder} and has a
     * "handle" view that initiates a drag event when touched.
     */
    public class VideoMergeViewHolder extends RecyclerView.ViewHolder
            implements ItemTouchViewHolder {

        public ImageView thumbnail;
        public TextView duration;
        public ImageView handle;


        /**
         * Looks up the thumbnail, duration and handle views once, so binding only sets their
         * content.
         */
        public VideoMergeViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            duration = itemView.findViewById(R.id.duration);
            handle = itemView.findViewById(R.id.handle);
        }

        /**
         * Empty: selecting or releasing a dragged row leaves its appearance unchanged.
         */
        @Override
        public void onItemSelected() {
        }

        @Override
        public void onItemClear() {
        }
    }

    /**
     * Wraps one MediaItem per row; the list holds these wrappers, and getItems unwraps them.
     */
    private class MergeItem {
        public MediaItem media;

    }
}
