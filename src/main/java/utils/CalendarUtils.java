package utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateUtils;

import com.valsalix.screenrecorder.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Day arithmetic for the section headers, lookups in parallel entry/value arrays, and opening
 * links.
 */
public class CalendarUtils {

    /** The given time truncated to local midnight. */
    public static Calendar toCalendar(long timeInMillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeInMillis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * Whole days between the two times' midnights, in either order. Rounded, so a day shortened or
     * lengthened by a daylight-saving change still counts as one.
     */
    public static long daysBetween(long firstMillis, long secondMillis) {
        long diff = toCalendar(secondMillis).getTimeInMillis() - toCalendar(firstMillis).getTimeInMillis();
        return Math.abs(Math.round(diff / (double) DateUtils.DAY_IN_MILLIS));
    }

    /** "Today", "Yesterday", or the date in the medium format of the locale. */
    public static String formatSection(Context context, Date date) {
        if (DateUtils.isToday(date.getTime())) {
            return context.getString(R.string.today);
        }
        if (DateUtils.isToday(date.getTime() + DateUtils.DAY_IN_MILLIS)) {
            return context.getString(R.string.yesterday);
        }
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    /** The index of value in values, or -1. */
    public static int indexOf(String[] values, String value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /** The entry standing at the index of value, or value itself when it is not listed. */
    public static String entryForValue(String[] entries, String[] values, String value) {
        int index = indexOf(values, value);
        return index >= 0 && index < entries.length ? entries[index] : value;
    }

    public static void openUrl(Context context, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
