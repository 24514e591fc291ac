package utils;

import android.content.Context;

public class DensityUtils {

    /** 15 dp at density 3 gives 45 px. */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
