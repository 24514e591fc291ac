/*
 * Holds the layout id that AdManager inflates into each native ad view.
 */
package app.ads;

public final class NativeAdLayoutIds {
    public static final int LAYOUT_NATIVE_AD = 2131558578;
}
