/*
 * Reads volume sizes through StatFs and turns byte counts into display text or a value-unit pair,
 * using powers of 1024 labelled KB, MB and GB. Both formatters use the US locale so the decimal
 * separator is a dot. The stats methods return null instead of throwing when the volume cannot be
 * read.
 */
package app.recorder;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class StorageUtils {

    /**
     * Values above 100 in the MB or KB range drop their decimals: 1,572,864 bytes is 1.5 MiB and
     * gives "1.50MB", while 209,715,200 bytes gives "200MB"; the GB range keeps two decimals.
     */
    public static String formatBytes(long bytes){
        double MiB = 1024.0 * 1024;
        double GiB = 1024.0 * 1024 * 1024;

        if(bytes>=GiB){
            return String.format(Locale.US, "%.2fGB", bytes/GiB);
        }else if(bytes>=MiB){
            double mb = bytes/MiB;
            return String.format(Locale.US, mb>100? "%.0fMB" : "%.2fMB", mb);
        }else if(bytes>=1024.0){
            double kb = bytes/1024.0;
            return String.format(Locale.US, kb>100? "%.0fKB" : "%.2fKB", kb);
        }else{
            return String.format(Locale.US, "%dB", bytes);
        }
    }

    public static FormattedSize toFormattedSize(long bytes){
        // The "#.##" pattern rounds to at most two decimals without trailing zeros, and the US
        // symbols keep a dot so Float.parseFloat can read the text back.
        DecimalFormat df = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
        FormattedSize fs = new FormattedSize();
        // The int product 1024*1024*1024 is 1,073,741,824, which still fits in an int, so the
        // comparison with the long is exact.
        if(bytes >= 1024 * 1024 * 1024){
            fs.unit = "GB";
            fs.value = bytes;
            // Assigning first makes this a float division, so 1,610,612,736 bytes gives 1.5 GB
            // rather than an integer quotient.
            fs.value = fs.value/(1024 * 1024 * 1024);
            fs.value = Float.parseFloat(df.format(fs.value));
        }else if(bytes >= 1024 * 1024){
            fs.unit = "MB";
            fs.value = bytes;
            fs.value = fs.value/(1024 * 1024);
            fs.value = Float.parseFloat(df.format(fs.value));
        }else if(bytes >= 1024){
            fs.unit = "KB";
            fs.value = bytes;
            fs.value = fs.value/1024;
            fs.value = Float.parseFloat(df.format(fs.value));
        }else{
            fs.unit = "B";
            fs.value = bytes;
            fs.value = Float.parseFloat(df.format(fs.value));
        }
        return fs;
    }


    public static StorageStats getExternalStorageStats(){
        // Stats are reported only for removable, mounted primary external storage; any other state
        // returns null.
        if(  Environment.isExternalStorageRemovable() &&
                Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            File path = Environment.getExternalStorageDirectory();
            try{
                StatFs stat = new StatFs(path.getPath());
                long blockCount = stat.getBlockCountLong();
                long blockSize = stat.getBlockSizeLong();
                long blockAvailable = stat.getAvailableBlocksLong();
                StorageStats ss = new StorageStats();
                // Total is block count times block size; available counts only the blocks StatFs
                // reports as usable by the app.
                ss.totalBytes = blockCount * blockSize;
                ss.availableBytes = blockAvailable * blockSize;
                return ss;
            }catch (IllegalArgumentException ex){
                ex.printStackTrace();
            }
        }else{
            return null;
        }
        return null;
    }

    public static StorageStats getInternalStorageStats(Context context){
        // Measures the partition holding the data directory; an IllegalArgumentException from
        // StatFs is printed and null returned.
        File path = Environment.getDataDirectory();
        try{
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long blockCount = stat.getBlockCountLong();
            long blockAvailable = stat.getAvailableBlocksLong();
            StorageStats ss = new StorageStats();
            ss.totalBytes = blockCount * blockSize;
            ss.availableBytes = blockAvailable * blockSize;
            return ss;
        }catch (IllegalArgumentException ex){
            ex.printStackTrace();
        }
        return null;
    }
}
