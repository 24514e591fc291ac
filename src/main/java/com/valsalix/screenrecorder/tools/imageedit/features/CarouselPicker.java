/*
 * A ViewPager that shows a strip of color swatches or bitmap icons, with neighbouring pages
 * visible beside the current one. Each item is a CarouselItem that is either a ColorItem or a
 * DrawableItem. CarouselAdapter inflates one page per item and shows either its icon or its color
 * view. onMeasure sizes the pager to its tallest page, then sets a negative page margin so each
 * page is spaced a few dp from the previous one.
 */
package com.valsalix.screenrecorder.tools.imageedit.features;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.valsalix.screenrecorder.R;

import java.util.List;

import app.attrs.StyleableAttrIds;
import utils.DensityUtils;

public class CarouselPicker extends ViewPager {

    /**
     * Spacing between consecutive pages in dp, read from the first styleable attribute and 15 when
     * unset.
     */
    private int pageMarginDp;
    private Context context;

    public CarouselPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        // Children are not clipped, so the overlapping neighbour pages can draw outside their own
        // bounds.
        setClipChildren(false);
        setFadingEdgeLength(0);

        // Allows to distance pages apart
        TypedArray typedArray = context.obtainStyledAttributes(
                attrs,
                StyleableAttrIds.carouselPicker,
                0, 0);

        pageMarginDp = typedArray.getInt(0, 15);

        typedArray.recycle();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The pager makes its pages in its own measure, so on the first pass they exist only
        // after it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Get the highest View
        int height = 0;
        // Each page is measured with an unspecified height so it reports its natural height; the
        // largest becomes the pager's exact height, and with no pages it is 0.
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            view.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int h = view.getMeasuredHeight();
            if (h > height) {
                height = h;
            }
        }
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // ViewPager places page starts a full width plus the margin apart, so a margin of minus
        // the width plus the spacing leaves only the spacing. If the width is 1080 px and dpToPx
        // turns 15 dp into 45 px, the margin is -1035 and page starts are 45 px apart.
        setPageMargin(-getMeasuredWidth() + DensityUtils.dpToPx(context, pageMarginDp));
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        // Every page is kept alive off screen, so none is destroyed while scrolling; the adapter
        // must not be null.
        setOffscreenPageLimit(adapter.getCount());
    }

    /**
     * isDrawable picks which branch the adapter uses; getColor is read only for items that are not
     * drawables.
     */
    public interface CarouselItem {
        boolean isDrawable();
        Bitmap getBitmap();
        String getColor();
        Drawable getDrawable();
    }

    public static class ColorItem implements CarouselItem {
        private String color;

        public ColorItem(String color) {
            // Passed to Color.parseColor when the page is built, so it must be a format that call
            // accepts or instantiateItem throws.
            this.color = color;
        }

        @Override
        public boolean isDrawable() {
            return false;
        }

        @Override
        public Bitmap getBitmap() {
            return null;
        }

        @Override
        public String getColor() {
            return color;
        }

        @Override
        public Drawable getDrawable() {
            return null;
        }
    }

    public static class DrawableItem implements CarouselItem {
        private Drawable drawable;
        private Bitmap bitmap;

        public DrawableItem(Drawable drawable) {
            this.drawable = drawable;
            // The drawable must be a BitmapDrawable, otherwise this cast throws
            // ClassCastException.
            this.bitmap = ((BitmapDrawable) drawable).getBitmap();
        }

        @Override
        public boolean isDrawable() {
            return true;
        }

        @Override
        public Bitmap getBitmap() {
            return this.bitmap;
        }

        @Override
        public String getColor() {
            return null;
        }

        @Override
        public Drawable getDrawable() {
            return drawable;
        }
    }



    public static class CarouselAdapter extends PagerAdapter {

        private Context context;
        private int layoutResId;
        private List<CarouselItem> items;
        private int pageIndex = 0;

        public CarouselAdapter(Context context, List<CarouselItem> items, int layoutResId) {
            this.context = context;
            this.layoutResId = layoutResId;
            this.items = items;

            // A layout id of 0 falls back to the default page layout, which like any custom layout
            // must contain the icon and color views.
            if (layoutResId == 0) {
                this.layoutResId = R.layout.carousel_picker;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // An item that is neither a drawable nor has a color keeps the icon visible and leaves
            // the color view as inflated.
            View view = LayoutInflater.from(context).inflate(layoutResId, null);

            ImageView imageView = view.findViewById(R.id.icon);
            View colorView = view.findViewById(R.id.color);

            CarouselItem item = items.get(position);
            imageView.setVisibility(VISIBLE);

            if (item.isDrawable()) {
                imageView.setVisibility(VISIBLE);
                colorView.setVisibility(GONE);
                imageView.setImageDrawable(item.getDrawable());
            } else if (item.getColor() != null) {
                imageView.setVisibility(GONE);
                colorView.setVisibility(VISIBLE);
                colorView.setBackgroundColor(Color.parseColor(item.getColor()));
            }

            // The tag lets callers map a page view back to its item index.
            view.setTag(position);

            container.addView(view);

            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so identity decides the match.
            return view == object;
        }
    }
}
