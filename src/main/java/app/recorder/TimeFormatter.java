/*
 * Turns a seconds string into mm:ss, or hh:mm:ss from one hour on, with two-digit padding.
 */
package app.recorder;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class TimeFormatter {
    public static String formatDuration(String duration){
        NumberFormat nf = new DecimalFormat("00");
        int sec = 0;
        try{
            // The fraction is truncated, and unparsable input or zero gives "00:00"; "3725.9"
            // becomes 3725 s, then 62 min 5 s, then "01:02:05".
            sec = (int)Float.parseFloat(duration);
        }catch (Exception e){
            return "00:00";
        }
        if(sec==0){
            return "00:00";
        }else if( sec < 60 ){
            return "00:" + nf.format(sec);
        }else{
            int min = sec/60;
            sec = sec%60;
            if(min < 60){
                return nf.format(min) + ":" + nf.format(sec);
            }else{
                int hour = min/60;
                min = min%60;
                return nf.format(hour) + ":" + nf.format(min) + ":" + nf.format(sec);
            }
        }
    }
}
