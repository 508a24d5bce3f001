/*
 * Splits the path once with java.io.File and takes the title and extension from the last dot of
 * the name.
 */
package com.torvino.utils;

import java.io.File;

/**
 * Splits a file path into directory, name, title (name without extension) and extension.
 */
public class FileName {
    private final String path;
    private final String directory;
    private final String name;

    public FileName(String path) {
        this.path = path;
        File file = new File(path);
        String parent = file.getParent();
        // A bare file name has no parent, so the directory becomes "" rather than null.
        this.directory = parent == null ? "" : parent;
        this.name = file.getName();
    }

    public String getFullName() {
        return path;
    }

    public String getDirectory() {
        return directory;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        int dot = name.lastIndexOf('.');
        // Requiring dot > 0 makes a name such as ".nomedia" a title with no extension. "a.b.mp4"
        // gives title "a.b", and "clip." gives title "clip".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public String getExtension() {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot + 1) : "";
    }
}
