package app.trimcallback;

/** The range of the video chosen for trimming, in milliseconds. */
public interface OnTrimListener {
    void onTrimRangeSelected(long startMillis, long endMillis);
}
