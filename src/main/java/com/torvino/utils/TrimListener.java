package com.torvino.utils;

/**
 * Receives the positions, in milliseconds, that a trimmer or frame bar reports; fromUser is true
 * when the change came from a touch.
 */
public interface TrimListener {

    void onStartChanged(int startTime, boolean fromUser);

    void onEndChanged(int endTime, boolean fromUser);

    void onPositionChanged(int position, boolean fromUser);
}
