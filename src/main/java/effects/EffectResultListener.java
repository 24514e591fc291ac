package effects;

/** Told of the filter or overlay rule chosen from the thumbnails. */
public interface EffectResultListener {
    void onFilterSelected(String filterName);
}
