/*
 * Shows preset images in a grid and returns the path of the tapped image to the caller as an
 * activity result. The adapter is created in initViews and releases its bitmaps when the activity
 * is destroyed.
 */
package com.syvitor.smarthome.scene.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.base.BaseActivity;
import com.syvitor.smarthome.scene.adapter.GalleryAdapter;

import scenemodel.GalleryItem;

/**
 * 预设图库
 *
 */
public class GalleryActivity extends BaseActivity {

    private GalleryAdapter adapter;

    @Override
    protected String getTitleText() {
        return "预设图库";
    }

    @Override
    protected boolean showBackButton() {
        return true;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        GridView gridView = (GridView) findViewById(R.id.grid_view);
        gridView.setAdapter(adapter = new GalleryAdapter(this));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reuses the launching intent as the result, so its original extras go back to the
                // caller along with filePath.
                Intent data = getIntent();
                GalleryItem item = (GalleryItem) adapter.getItem(position);
                data.putExtra("filePath", item.getPath());
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_gallery);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the adapter created in initViews and releases its bitmaps once the grid is no
        // longer shown.
        adapter.recycleBitmaps();
    }
}
