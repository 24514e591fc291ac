/*
 * Holds one row of the Videos list: either a recording with its name, file, duration, resolution,
 * size and orientation, or a day header that carries only a date. Name, file and size can be
 * changed after creation; the date and the section flag cannot. compareTo orders items by date,
 * earliest first, which lets a list of them be sorted chronologically.
 */
package app.model;

import java.io.File;
import java.util.Date;

/**
 * A recording in the Videos list, or a day header row (section) holding only its date. Items order
 * by date.
 */
public class VideoItem implements Comparable<VideoItem> {
    private final boolean section;
    private String name;
    private File file;
    private final Date date;
    private String duration;
    private String resolution;
    private long size;
    private int orientation;
    private boolean selected;

    /**
     * Builds a header row when section is true; the recording fields stay null or zero.
     */
    public VideoItem(boolean section, Date date) {
        this.section = section;
        this.date = date;
    }

    public VideoItem(String name, File file, Date date, String duration, String resolution, long size, int orientation) {
        // Always a recording row, never a header.
        this(false, date);
        this.name = name;
        this.file = file;
        this.duration = duration;
        this.resolution = resolution;
        this.size = size;
        this.orientation = orientation;
    }

    public boolean isSection() {
        return section;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public Date getDate() {
        return date;
    }

    /** The date that the header rows show: the same date as getDate. */
    public Date getDateTaken() {
        return date;
    }

    public String getDuration() {
        return duration;
    }

    public String getResolution() {
        return resolution;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getOrientation() {
        return orientation;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int compareTo(VideoItem other) {
        // Compares dates only, so a header and a recording of the same instant compare as equal.
        return date.compareTo(other.date);
    }
}
