// Stands in for the vendor UI kit's GalleryViewPager (com.android.component.views, not served by
// any registry): a ViewPager whose pages shrink as they move away from the centre.
package com.android.component.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class GalleryViewPager extends ViewPager {

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A page one whole page off centre is drawn at this fraction of its size. */
    public void setNarrowFactor(final float factor) {
        setPageTransformer(false, (page, position) -> {
            float scale = 1 - (1 - factor) * Math.min(1f, Math.abs(position));
            page.setScaleX(scale);
            page.setScaleY(scale);
        });
    }
}
