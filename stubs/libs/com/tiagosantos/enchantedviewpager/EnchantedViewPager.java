/*
 * Stand-in for EnchantedViewPager (com.tiagosantos.enchantedviewpager). No real library is served
 * here: a ViewPager whose side pages shrink and fade.
 */
package com.tiagosantos.enchantedviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class EnchantedViewPager extends ViewPager {

    private boolean scaleSidePages;
    private boolean fadeSidePages;

    public EnchantedViewPager(Context context) {
        this(context, null);
    }

    public EnchantedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(false, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // 0 for the centred page, 1 for a page one full width or more away.
                float offset = Math.min(1f, Math.abs(position));
                float scale = scaleSidePages ? 1f - 0.1f * offset : 1f;
                page.setScaleX(scale);
                page.setScaleY(scale);
                page.setAlpha(fadeSidePages ? 1f - 0.5f * offset : 1f);
            }
        });
    }

    /** Side pages shrink to 90%. */
    public void useScale() {
        scaleSidePages = true;
        requestLayout();
    }

    /** Side pages fade to half opacity. */
    public void useAlpha() {
        fadeSidePages = true;
        requestLayout();
    }
}
