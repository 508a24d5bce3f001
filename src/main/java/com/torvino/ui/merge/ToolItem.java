package com.torvino.ui.merge;

/**
 * One entry of the details screen's tool bar: the tool it starts, its label and its icon.
 */
public class ToolItem {

    public enum Tool {
        TRIM, TRANSCODE, MERGE, EXTRACT_MP3, GRAB_FRAME, EFFECTS, ROTATE, SHARE, RENAME, DELETE, SQUARE
    }

    public final Tool tool;
    public final String label;
    public final int iconRes;

    public ToolItem(Tool tool, String label, int iconRes) {
        this.tool = tool;
        this.label = label;
        this.iconRes = iconRes;
    }
}
