package app.cropcallback;

/** The quality level (0 high, 1 medium, 2 low) and size chosen for the compressed video. */
public interface OnCropListener {
    void onCropSelected(int quality, int width, int height);
}
