/*
 * Stand-in for EnchantedViewPager's pager adapter (minified as com.tiagosantos.enchantedviewpager.a).
 * No real library is served here.
 */
package com.tiagosantos.enchantedviewpager;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public abstract class a extends PagerAdapter {

    private final List<?> items;

    public a(List<?> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /** Tells the pager the pages changed. */
    public void q() {
        notifyDataSetChanged();
    }
}
