package app.media;

import java.io.File;
import java.util.Date;

/**
 * A screenshot in the Photos grid, or a day header row (section) holding only its date. Items
 * order by date.
 */
public class PhotoItem implements Comparable<PhotoItem> {
    private final boolean section;
    private File file;
    private final Date date;
    private boolean selected;

    public PhotoItem(boolean section, Date date) {
        this.section = section;
        this.date = date;
    }

    public PhotoItem(String name, File file, Date date) {
        this(false, date);
        this.file = file;
    }

    public boolean isSection() {
        return section;
    }

    public File getFile() {
        return file;
    }

    public Date getDate() {
        return date;
    }

    /** The date that the header rows show: the same date as getDate. */
    public Date getDateTaken() {
        return date;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int compareTo(PhotoItem other) {
        return date.compareTo(other.date);
    }
}
