package com.syrafen.ezscreencorder.filemanager;

import java.util.Date;

/**
 * One file row of the video lists. The natural order is by date, oldest first.
 */
public class FileItem implements Comparable<FileItem> {
    private final String name;
    private final String size;
    private final Date date;
    private final String path;

    /**
     * The icon name is accepted from the callers but not shown by the lists.
     */
    public FileItem(String name, String size, Date date, String path, String icon) {
        this.name = name;
        this.size = size;
        this.date = date;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getSize() {
        return size;
    }

    public Date getDate() {
        return date;
    }

    public String getPath() {
        return path;
    }

    @Override
    public int compareTo(FileItem other) {
        return date.compareTo(other.date);
    }
}
