/*
 * Supplies one tab per ViewPager page, so its count follows the pager's own adapter. Each tab
 * shows the first sticker of the set with the same index, is dark grey when it is the pager's
 * current page, and switches the pager to its page when tapped.
 */
package com.valsalix.screenrecorder.tools.imageedit.features.sticker.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.valsalix.screenrecorder.R;

import helpers.StickerRepository;

/** One tab for each sticker set, showing the set's first sticker; a tab opens its page. */
public class StickerTabAdapter extends RecyclerView.Adapter<StickerTabAdapter.Holder> {
    private final ViewPager viewPager;
    private final Context context;

    public StickerTabAdapter(ViewPager viewPager, Context context) {
        this.viewPager = viewPager;
        this.context = context;
    }

    ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.row_sticker, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Needs a sticker set for every page index, each with at least one sticker.
        holder.image.setImageResource(StickerRepository.getStickerSet(position).get(0));
        holder.itemView.setBackgroundColor(position == viewPager.getCurrentItem() ? Color.DKGRAY : Color.TRANSPARENT);
        // Reads the holder's position at click time, since a recycled holder may have been rebound
        // to another tab.
        holder.itemView.setOnClickListener(v -> viewPager.setCurrentItem(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        // Gives 0 tabs until the pager has an adapter.
        return viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;

        Holder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.iv_sticker);
        }
    }
}
