/*
 * Lays the tabs out in one horizontal row tied to the adapter's ViewPager. While a page is
 * dragged, the marked position moves to the next page once the offset passes the threshold; a
 * settled selection moves it to that page. Each change scrolls the row to that tab and rebinds
 * every tab, whose highlight comes from the pager's current item.
 */
package com.valsalix.screenrecorder.tools.imageedit.features.sticker.adapter;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tabs for the pages of a ViewPager: the tab of the page shown is marked and scrolled to
 * once the page has moved further than the position threshold.
 */
public class RecyclerTabLayout extends RecyclerView {
    private float positionThreshold = 0.6f;
    /**
     * Starts at 0, the first page.
     */
    private int shownPosition;

    public RecyclerTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, HORIZONTAL, false));
    }

    public void setPositionThreshold(float positionThreshold) {
        this.positionThreshold = positionThreshold;
    }

    public void setUpWithAdapter(StickerTabAdapter adapter) {
        setAdapter(adapter);
        adapter.getViewPager().addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                // With the default 0.6, dragging from page 2 at offset 0.7 targets page 3, while
                // offset 0.5 stays on 2.
                int target = offset > positionThreshold ? position + 1 : position;
                if (target != shownPosition) {
                    shownPosition = target;
                    scrollToPosition(target);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Resyncs after a tap or a programmatic page change that may not pass through the
                // drag branch.
                shownPosition = position;
                scrollToPosition(position);
                adapter.notifyDataSetChanged();
            }
        });
    }
}
