/*
 * Shows the images from a chat as swipeable pages. The intent supplies the message list and a
 * start index. A TextView shows a 1-based "current/total" label that is updated whenever a page is
 * selected. The adapter's thumbnails are recycled when the activity is destroyed.
 */
package com.syvitor.smarthome.home.ui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.base.BaseActivity;

import java.util.List;

import app.chat.model.Message2;
import app.adapter.PhotoPagerAdapter;

/**
 * 显示聊天中的图片
 */
public class ImageActivity extends BaseActivity {

	private int position;
	private TextView pageIndicator;
	private List<Message2> messages;
	//适配器
	private PhotoPagerAdapter adapter;
	
	@Override
	protected void initData(Bundle savedInstanceState) {
		
	}
	
	@Override
	protected void initPreferences(Bundle savedInstanceState) {
		// Defaults to the first image when no position is passed.
		position = getIntent().getIntExtra("position", 0);
		// Required; its size is the total in the page label.
		messages = (List<Message2>) getIntent().getSerializableExtra("messages");
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		//设置页码
		pageIndicator = (TextView) findViewById(R.id.tv_page);
		// For example, start index 0 with 5 messages shows "1/5".
		pageIndicator.setText((position + 1) + "/" + messages.size());

		//设置适配器
		ViewPager vp = (ViewPager) findViewById(R.id.vp_photos);
		// The adapter is kept in a field so onDestroy can recycle its thumbnails.
		vp.setAdapter(adapter = new PhotoPagerAdapter(this, messages));
		// The listener is added only after this call, so the initial label comes from the setText
		// above.
		vp.setCurrentItem(position);
		vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {

			}

			@Override
			public void onPageSelected(int position) {
				// The callback's parameter shadows the field, so the field keeps the starting
				// index.
				pageIndicator.setText((position + 1) + "/" + messages.size());
			}

			@Override
			public void onPageScrollStateChanged(int i) {

			}
		});
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_image);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		adapter.recycleThumbnails();
	}
}
