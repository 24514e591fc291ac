package callback;

public interface CompressListener {
    void onStart();

    /** Progress from 0 to 1. */
    void onProgress(float progress);

    /** True when the output was written completely. */
    void onFinished(boolean safeToRemoveTemp);
}
