/*
 * Pairs a rounded size value with its unit label, e.g. 1.5 and KB.
 */
package app.recorder;

public class FormattedSize {
    public String unit;
    public float value;
}
