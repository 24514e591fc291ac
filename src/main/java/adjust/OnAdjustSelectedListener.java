/*
 * Receives the adjustment that the user tapped in AdjustAdapter.
 */
package adjust;

public interface OnAdjustSelectedListener {
    void onAdjustSelected(AdjustAdapter.AdjustItem item);
}
