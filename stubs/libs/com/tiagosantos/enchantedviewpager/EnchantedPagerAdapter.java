/*
 * Stand-in for EnchantedViewPager's pager adapter. No real library is served here.
 */
package com.tiagosantos.enchantedviewpager;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public abstract class EnchantedPagerAdapter extends PagerAdapter {

    private final List<?> items;

    public EnchantedPagerAdapter(List<?> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }
}
