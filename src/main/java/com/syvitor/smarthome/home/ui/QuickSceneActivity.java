/*
 * Lets the user pick quick scenes. Display scenes are read from SceneImpl on a worker thread into
 * the shared scenes list and shown in an expandable list. Saving joins the selected scene ids with
 * commas and posts them with the stored token. On success, the selection is written locally on
 * another worker thread, then the activity returns RESULT_OK after one second. initPreferences
 * must create the scenes list before initViews and initData use it.
 */
package com.syvitor.smarthome.home.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ExpandableListView;

import com.android.component.views.LoadingDialog;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.base.BaseActivity;
import com.syvitor.smarthome.scene.db.impl.SceneImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import app.ui.adapter.QuickSceneAdapter;
import app.util.AppPreferences;
import app.util.ToastUtil;

import scene.Scene;

import http.HttpCallback;
import http.HttpClient;

/**
 * 快捷场景
 */
public class QuickSceneActivity extends BaseActivity {
	/**
	 * Created with the activity on the main thread, so the delayed finish posted from the worker
	 * thread runs on the main thread.
	 */
	private Handler handler = new Handler();
	private SharedPreferences preferences;
	private List<Scene> scenes;
	private QuickSceneAdapter adapter;

	/**
	 * Blocks a second save until the current request reports success or failure.
	 */
	private boolean saving = false;

	private void loadScenes() {
		// Reads the scene database off the UI thread.
		new Thread() {
			public void run() {
				List<Scene> data = new SceneImpl(QuickSceneActivity.this)
						.getDisplayScenes();
				// A null or empty result leaves the list unchanged.
				if (data != null && data.size() > 0) {
					scenes.addAll(data);
				}
				// The adapter refresh is posted to the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.setScenes(scenes);
						adapter.notifyDataSetChanged();
					}
				});
			}
		}.start();
	}

	private void setupSceneList() {
		ExpandableListView listview = (ExpandableListView) findViewById(R.id.listview);
		listview.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView arg0, View arg1,
					int arg2, long arg3) {
				// Returning true consumes group clicks, so tapping a header never collapses a
				// group.
				return true;
			}
		});
		// 创建adapter
		adapter = new QuickSceneAdapter(this, scenes);
		listview.setAdapter(adapter);
		// 展开前两组
		for (int i = 0; i < 2; i++) {
			listview.expandGroup(i);
		}
	}

	private void bindSaveButton() {
		findViewById(R.id.save_action).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						saveQuickScenes();
					}
				});
	}

	private void saveQuickScenes() {
		// Clicks while a save is in progress are ignored.
		if (!saving) {
			saving = true;
			LoadingDialog.show(QuickSceneActivity.this);
			StringBuilder sb = new StringBuilder();
			final List<Scene> quickScenes = adapter.getQuickScenes();
			// A comma is added after every id except the last: ids 3, 7, 9 give "3,7,9", and an
			// empty selection gives "".
			for (int i = 0; i < quickScenes.size(); i++) {
				if (i != quickScenes.size() - 1) {
					sb.append(quickScenes.get(i).getSceneId()).append(",");
				} else {
					sb.append(quickScenes.get(i).getSceneId());
				}
			}
			Map<String, Object> params = new HashMap<String, Object>();
			// An empty token is sent when none is stored.
			params.put("token", preferences.getString("token", ""));
			params.put("scenceIds", sb.toString());

			HttpClient.post(QuickSceneActivity.this,
					"https://service.example/api/scene_shortcut/v1/update.aspx", params,
					new HttpCallback() {

						@Override
						public void onFailure(int errorNo, String strMsg) {
							// The flag is reset on both outcomes so the user can retry.
							saving = false;
							LoadingDialog.dismiss();
							ToastUtil.showError(getApplication(), "设置失败,"
									+ strMsg);
						}

						@Override
						public void onSuccess(JSONObject t) {
							saving = false;
							LoadingDialog.dismiss();
							ToastUtil.showSuccess(QuickSceneActivity.this,
									"设置成功");
							// 更新快捷场景
							new Thread() {
								@Override
								public void run() {
									// The local quick-scene update runs on a worker thread. The
									// finish is scheduled only after it returns.
									new SceneImpl(QuickSceneActivity.this)
											.updateQuickScenes(quickScenes);
									// 延时1秒退出当前界面
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											setResult(RESULT_OK);
											finish();
										}
									}, 1000);
								}
							}.start();
						}
					});
		}
	}

	@Override
	protected boolean showBackButton() {
		return true;
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		// 加载当前场景数据
		loadScenes();
	}

	@Override
	protected void initPreferences(Bundle savedInstanceState) {
		this.preferences = AppPreferences.getPreferences(this);
		this.scenes = new ArrayList<Scene>();
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		bindSaveButton();
		setupSceneList();
	}

	@Override
	protected String getTitleText() {
		return "场景快捷键";
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_quick_scene);
	}

}
