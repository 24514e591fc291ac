/*
 * Bundles one trim request, source and output paths, time range, audio choice, segment markers,
 * trim type and limits, so it can travel through a Parcel, with the constructor reading fields in
 * exactly the order writeToParcel writes them.
 */
package app.trimmer;

import android.os.Parcel;
import android.os.Parcelable;

public class TrimParams implements Parcelable {
    public String filePath, outputPath;
    public TrimType trimType = TrimType.DEFAULT;
    public long startMs, endMs;
    public boolean keepAudio;
    public long[] segmentMarkers;
    public TrimConfig config;

    protected TrimParams(Parcel in) {
        filePath = in.readString();
        outputPath = in.readString();
        int tempTrimType = in.readInt();
        // -1 marks a null type; any other value indexes TrimType by ordinal, so reordering the
        // enum changes how stored numbers decode.
        trimType = tempTrimType == -1 ? null : TrimType.values()[tempTrimType];
        startMs = in.readLong();
        endMs = in.readLong();
        keepAudio = in.readByte() != 0;
        // The marker array and the nested config may each be null, as their write calls encode
        // null and these reads restore it.
        segmentMarkers = in.createLongArray();
        config = in.readParcelable(TrimConfig.class.getClassLoader());
    }

    public TrimParams() {
    }

    public static final Creator<TrimParams> CREATOR = new Creator<TrimParams>() {
        @Override
        public TrimParams createFromParcel(Parcel in) {
            return new TrimParams(in);
        }

        @Override
        public TrimParams[] newArray(int size) {
            return new TrimParams[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(filePath);
        dest.writeString(outputPath);
        dest.writeInt(trimType == null ? -1 : trimType.ordinal());
        dest.writeLong(startMs);
        dest.writeLong(endMs);
        dest.writeByte((byte) (keepAudio ? 1 : 0));
        dest.writeLongArray(segmentMarkers);
        dest.writeParcelable(config, flags);
    }
}
