package com.torvino.utils;

/**
 * Settings handed to the tracker when the details screen opens; it carries none of its own.
 */
public class TrackerConfig {
}
