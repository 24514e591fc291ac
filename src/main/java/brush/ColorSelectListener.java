/*
 * Callback interface that receives a chosen colour as a hex string.
 */
package brush;

public interface ColorSelectListener {
    void onColorSelected(String selectedColorHex);
}
