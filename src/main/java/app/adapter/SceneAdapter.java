/*
 * Shows scenes as tiles of a computed fixed width. Each tile has a network image with a rotating
 * built-in default drawable, plus the scene name. The width is computed lazily the first time
 * getCount is called, from the screen size that AppPreferences supplies. getView then applies that
 * width to every tile's root layout.
 */
package app.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.component.views.NetworkImageView;
import com.syvitor.smarthome.R;

import app.util.AppPreferences;
import scene.Scene;

import java.util.List;

import static base.ViewFinder.find;

public class SceneAdapter extends BaseAdapter {
    private Context context;
    private List<Scene> scenes;

    public SceneAdapter(Context context, List<Scene> scenes) {
        this.context = context;
        this.scenes = scenes;
    }

    @Override
    public int getCount() {
        // itemWidth of 0 means it has not been computed yet. With an empty or null list it stays
        // 0, so the computation repeats on each call.
        if (itemWidth == 0) {
            computeItemWidth();
        }
        return scenes == null ? 0 : scenes.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private int itemWidth;

    /**
     * The screen width is split into 4 columns, or 8 when height/width is below 1.5. When there
     * are more scenes than columns, 10 px is taken off each tile. Example: 1080x1920 has aspect
     * 1.78, so 4 columns, and 6 scenes give 1080/4 - 10 = 260. Nothing is assigned when the list
     * is empty.
     */
    public void computeItemWidth() {
        DisplayMetrics metrics = AppPreferences.getDisplayMetrics(context);
        int width = metrics.widthPixels;
        int divider = 4;
        float aspect = metrics.heightPixels * 1.0f / width;
        if (aspect < 1.5f) {
            divider = 8;
        }
        if (scenes != null && scenes.size() > 0) {
            if (scenes.size() <= divider) {
                itemWidth = width / divider;
            } else {
                itemWidth = width / divider - 10;
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_home_scene, null);
        }
        final Scene scene = scenes.get(position);
        NetworkImageView imageView = find(convertView, R.id.bg);

        // The defaults cycle through 22 drawables: position 0 gives "scene_1", 21 gives "scene_22"
        // and 22 gives "scene_1" again. getIdentifier returns 0 when no resource has that name.
        String scnName = "scene_" + (position % 22 + 1);
        int resId = context.getResources().getIdentifier(scnName, "drawable", context.getPackageName());
        imageView.setDefaultImageRes(resId);
        imageView.setImageUri(scene.getImageUrl());

        TextView nameTxt = find(convertView, 2131231937);
        nameTxt.setText(scene.getName());

        RelativeLayout root = find(convertView, R.id.root);
        // A fresh LayoutParams object is made on each bind: itemWidth wide and matching the
        // parent's height.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT);

        root.setLayoutParams(params);
        return convertView;
    }
}
