/*
 * Keeps thirteen fixed pairs of drawable resource ids and hands out one pair per call as a list;
 * the numbered getters are shortcuts for getStickerSet with the matching index.
 */
package helpers;

import com.valsalix.screenrecorder.R;

import java.util.Arrays;
import java.util.List;

/** The sticker sets of the sticker panel: each a list of drawable pictures. */
public class StickerRepository {
    /**
     * Equals the number of rows in SETS, so valid set indexes run from 0 to 12.
     */
    public static final int SET_COUNT = 13;
    /**
     * Each row holds exactly two drawables, which getStickerSet reads by position.
     */
    private static final int[][] SETS = {
            {R.drawable.sticker_0_a, R.drawable.sticker_0_b},
            {R.drawable.sticker_1_a, R.drawable.sticker_1_b},
            {R.drawable.sticker_2_a, R.drawable.sticker_2_b},
            {R.drawable.sticker_3_a, R.drawable.sticker_3_b},
            {R.drawable.sticker_4_a, R.drawable.sticker_4_b},
            {R.drawable.sticker_5_a, R.drawable.sticker_5_b},
            {R.drawable.sticker_6_a, R.drawable.sticker_6_b},
            {R.drawable.sticker_7_a, R.drawable.sticker_7_b},
            {R.drawable.sticker_8_a, R.drawable.sticker_8_b},
            {R.drawable.sticker_9_a, R.drawable.sticker_9_b},
            {R.drawable.sticker_10_a, R.drawable.sticker_10_b},
            {R.drawable.sticker_11_a, R.drawable.sticker_11_b},
            {R.drawable.sticker_12_a, R.drawable.sticker_12_b},
    };

    public static List<Integer> getStickerSet(int set) {
        // An index below 0 or above 12 throws ArrayIndexOutOfBoundsException. The list from
        // Arrays.asList is fixed-size, so adding or removing entries throws
        // UnsupportedOperationException; a new list is made on every call.
        return Arrays.asList(SETS[set][0], SETS[set][1]);
    }

    /**
     * Same as getStickerSet(0); each numbered getter below passes its own number.
     */
    public static List<Integer> getStickerSet0() {
        return getStickerSet(0);
    }

    public static List<Integer> getStickerSet1() {
        return getStickerSet(1);
    }

    public static List<Integer> getStickerSet2() {
        return getStickerSet(2);
    }

    public static List<Integer> getStickerSet3() {
        return getStickerSet(3);
    }

    public static List<Integer> getStickerSet4() {
        return getStickerSet(4);
    }

    public static List<Integer> getStickerSet5() {
        return getStickerSet(5);
    }

    public static List<Integer> getStickerSet6() {
        return getStickerSet(6);
    }

    public static List<Integer> getStickerSet7() {
        return getStickerSet(7);
    }

    public static List<Integer> getStickerSet8() {
        return getStickerSet(8);
    }

    public static List<Integer> getStickerSet9() {
        return getStickerSet(9);
    }

    public static List<Integer> getStickerSet10() {
        return getStickerSet(10);
    }

    public static List<Integer> getStickerSet11() {
        return getStickerSet(11);
    }

    public static List<Integer> getStickerSet12() {
        return getStickerSet(12);
    }
}
