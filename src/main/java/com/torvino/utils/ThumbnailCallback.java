package com.torvino.utils;

/**
 * Asked by the thumbnail adapters for the image of each bound Video cell.
 */
public interface ThumbnailCallback {
    void onThumbnailRequested(Video video);
}
