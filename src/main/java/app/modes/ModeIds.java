/*
 * Defines mode numbers 0 to 3 and a four-entry icon id array, matching the mode values in count.
 */
package app.modes;

public final class ModeIds {
    public static final int MODE_ONE = 1;
    public static final int MODE_THREE = 3;
    public static final int MODE_TWO = 2;
    public static final int MODE_ZERO = 0;
    public static final int[] modeIconIds = {2130968827, 2130968828, 2130968829, 2130968830};
}
