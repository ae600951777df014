/*
 * An ImageView for a profile picture. setImageUri shows a placeholder for an empty uri or a failed
 * load. Otherwise it loads the uri with Glide and, when the result is a bitmap, shows it cut to a
 * circle by BitmapUtils.toCircle. Every constructor runs init, which sets the context and
 * placeholder that setImageUri uses.
 */
package com.syvitor.smarthome.common.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.GlideException;
import com.syvitor.smarthome.R;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

import app.util.BitmapUtils;

import com.bumptech.glide.Glide;

import com.bumptech.glide.load.DataSource;

@SuppressLint("AppCompatCustomView")
public class HeadImageView extends ImageView {

    protected Context       context;
    /**
     * Stays -1 only until init runs; every constructor calls init, so setImageUri always finds the
     * placeholder drawable.
     */
    private   int placeholderResId = -1;

    protected void init(Context context) {
        this.context = context;
        setScaleType(ImageView.ScaleType.FIT_CENTER);
        placeholderResId = R.drawable.icon_avatar_holder;
    }

    public void setImageUri(String uri) {
        if (TextUtils.isEmpty(uri)) {
            setImageResource(placeholderResId);
        } else {
            try {
                // Glide.with can throw, for example for a destroyed Activity; the catch below then
                // shows the placeholder.
                Glide.with(context).load(uri).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        setImageResource(placeholderResId);
                        // Returning true tells Glide the failure is handled, so Glide does not
                        // apply its own error drawable to this view.
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        if (!(resource instanceof BitmapDrawable)) {
                            // Returning false for non-bitmap drawables lets Glide put the drawable
                            // into this view unchanged.
                            return false;
                        }
                        BitmapDrawable d = (BitmapDrawable) resource;
                        Bitmap         b = d.getBitmap();
                        setImageBitmap(BitmapUtils.toCircle(b));
                        // Returning true stops Glide from also setting the original square
                        // drawable, so the circular bitmap stays.
                        return true;
                    }
                }).into(this);
            } catch (Exception e) {
                e.printStackTrace();
                setImageResource(placeholderResId);
            }

        }

    }

    public HeadImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public HeadImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }

    public HeadImageView(Context context) {
        super(context);
        init(context);
    }
}
