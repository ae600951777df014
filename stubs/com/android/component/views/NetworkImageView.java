// Stands in for the vendor UI kit's NetworkImageView (com.android.component.views, not served by
// any registry): an ImageView that loads a URL through Glide, showing a default picture meanwhile.
package com.android.component.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

@SuppressLint("AppCompatCustomView")
public class NetworkImageView extends ImageView {

    private int defaultImageRes;

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDefaultImageRes(int resId) {
        defaultImageRes = resId;
    }

    public void setImageUri(String uri) {
        // Handed over as a Drawable: on a plain JVM (Robolectric) Glide's own lookup of a
        // resource id fails for want of appcompat's classes, which this build does not have.
        Drawable picture = defaultImageRes == 0 ? null : getContext().getDrawable(defaultImageRes);
        Glide.with(getContext()).load(uri).placeholder(picture).error(picture).into(this);
    }
}
