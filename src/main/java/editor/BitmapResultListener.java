package editor;

/** Told of each brush stroke that starts, ends, is added, undone or redone. */
public interface BitmapResultListener {
    void onAddView(ViewType viewType, int numberOfAddedViews);

    void onRemoveView(ViewType viewType, int numberOfAddedViews);

    void onRemoveViewCount(int numberOfAddedViews);

    void onStartViewChange(ViewType viewType);

    void onStopViewChange(ViewType viewType);
}
