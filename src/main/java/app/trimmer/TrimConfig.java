/*
 * Carries trim duration limits between components as a Parcelable; values come only from its
 * constructors or a parcel, as there are no setters.
 */
package app.trimmer;

import android.os.Parcel;
import android.os.Parcelable;

public class TrimConfig implements Parcelable {
    /**
     * Defaults to 30 while the other limits default to 0; the one-argument constructor changes
     * only minDuration.
     */
    private int maxDuration = 30;
    private int minGap;
    private int minDuration;
    private int fixedDuration;

    public TrimConfig() {
    }

    public TrimConfig(int minDuration) {
        this.minDuration = minDuration;
    }

    /**
     * Fields are read in the order writeToParcel writes them: max, min, fixed, then gap; changing
     * one order without the other swaps values.
     */
    protected TrimConfig(Parcel in) {
        maxDuration = in.readInt();
        minDuration = in.readInt();
        fixedDuration = in.readInt();
        minGap = in.readInt();
    }

    public static final Creator<TrimConfig> CREATOR = new Creator<TrimConfig>() {
        @Override
        public TrimConfig createFromParcel(Parcel in) {
            return new TrimConfig(in);
        }

        @Override
        public TrimConfig[] newArray(int size) {
            return new TrimConfig[size];
        }
    };

    public int getMinDuration() {
        return minDuration;
    }

    public int getMaxDuration() {
        return maxDuration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getMinGap() {
        return minGap;
    }

    public int getFixedDuration() {
        return fixedDuration;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(maxDuration);
        dest.writeInt(minDuration);
        dest.writeInt(fixedDuration);
        dest.writeInt(minGap);
    }
}
