// Stands in for the vendor UI kit's NetworkPhotoView (com.android.component.views, not served by
// any registry): a zoomable PhotoView that loads a URL through Glide.
package com.android.component.views;

import android.content.Context;
import android.util.AttributeSet;

import com.android.component.views.photo.PhotoView;
import com.bumptech.glide.Glide;

public class NetworkPhotoView extends PhotoView {

    public NetworkPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUri(String uri) {
        Glide.with(getContext()).load(uri).into(this);
    }
}
