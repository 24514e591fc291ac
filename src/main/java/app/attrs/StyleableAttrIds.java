package app.attrs;

import com.valsalix.screenrecorder.R;

/** The attributes that CarouselPicker reads from its layout. */
public final class StyleableAttrIds {
    public static final int[] carouselPicker = R.styleable.CarouselPicker;
}
