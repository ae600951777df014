/*
 * Builds the slide-out menu screen and reacts to its items: it shows the user, role and current
 * home from shared preferences, opens the menu's activities, switches homes and runs the host
 * upgrade check. A home switch goes switchHome → loadHostConfig → a background thread that syncs
 * data and writes preferences, guarded by switchingHome. The upgrade check goes
 * checkHostConnection → promptHostUpgrade or handleUpgradeResponse, which share the handler and
 * the upgradeReplied flag. Many branches test hostId 256 and userType 1 read from prefs, so those
 * two values decide which items act and which views show.
 */
package app.menu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.component.views.LoadingDialog;
import com.syvitor.smarthome.MainActivity;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.SmartHomeApplication;
import com.syvitor.smarthome.common.db.impl.HomeImpl;
import com.syvitor.smarthome.common.ui.BindingHomeActivity;
import com.syvitor.smarthome.common.ui.menu.AboutActivity;
import com.syvitor.smarthome.common.ui.menu.DeviceEventLogActivity;
import com.syvitor.smarthome.common.ui.menu.EnergyActivity;
import com.syvitor.smarthome.common.ui.menu.NotifyActivity;
import com.syvitor.smarthome.common.ui.menu.ScheduleActivity;
import com.syvitor.smarthome.common.ui.menu.ShoppingMallActivity;
import com.syvitor.smarthome.common.ui.menu.SystemNotifyActivity;
import com.syvitor.smarthome.common.ui.menu.ToggleHomeActivity;
import com.syvitor.smarthome.common.ui.menu.UpdateHomeNameActivity;
import com.syvitor.smarthome.common.ui.menu.UserInfoActivity;
import com.syvitor.smarthome.common.ui.menu.UserListActivity;
import com.syvitor.smarthome.common.views.HeadImageView;
import com.syvitor.smarthome.common.views.HostUpgradeDialog;
import com.syvitor.smarthome.common.views.HostUpgradeDialog.ConfirmListener;
import com.syvitor.smarthome.connect.db.impl.HomeChatInfoImpl;

import app.sync.SyncHelper;
import app.connect.DeviceCommandSender;
import app.connect.DeviceRequestSender;
import app.model.Home;
import app.ui.tabs.BaseViewFragment;
import app.util.AppPreferences;
import app.util.ToastUtil;
import http.HttpCallback;
import http.HttpClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Menu Fragment
 * 
 * Menu Item Click
 * 
 */
public class MenuFragment extends BaseViewFragment {

	/**
	 * Set in onPreSetup; every view helper and click handler reads it, so it must exist before
	 * setupView runs.
	 */
	private SharedPreferences prefs;

	// user infomation
	private HeadImageView headImage;
	private TextView userInfoText;

	// current home
	private TextView homeNameText;

	/**
	 * These labels are recolored by applyModeStyle according to hostId and userType.
	 */
	private TextView accountLabel;
	private TextView firstLabel;
	private TextView secondLabel;
	private TextView thirdLabel;
	private TextView experienceText;


	// message tip
	private TextView badgeText;
	/**
	 * Shown or hidden by updateIndicators from static application fields.
	 */
	private ImageView sceneIcon;
	private ImageView upgradeIcon;
	/**
	 * Visible only when hostId is not 256 and userType is 1; applyModeStyle hides them otherwise.
	 */
	private LinearLayout notifyLayout;
	private LinearLayout scheduleLayout;

	/**
	 * Blocks a second switchHome while one is running; each failure path and the final UI callback
	 * of a switch clear it.
	 */
	private boolean switchingHome = false;

	// set once the host has answered the upgrade check
	private boolean upgradeReplied = false;
	/**
	 * Posts to the looper of the thread that created the fragment; holds both the 20 s timeout and
	 * the 2 s upgrade prompt, which removeCallbacksAndMessages(null) clears together.
	 */
	private Handler handler = new Handler();

	/**
	 * Starts the host upgrade check: sends the request, then waits for promptHostUpgrade or
	 * handleUpgradeResponse to dismiss the loading dialog, or for the timeout.
	 */
	private void checkHostConnection() {
		LoadingDialog.show(getActivity());
		// Cleared before sending so a reply from an earlier check cannot suppress this check's
		// prompt.
		upgradeReplied = false;
		int hostId = prefs.getInt("hostId", 0);
		String macAddress = prefs.getString("hostMacAddress", "");

		// A false return means the request was not sent, so the dialog is closed at once and no
		// timeout is posted.
		if (!DeviceRequestSender.checkHostUpgrade(hostId,
				macAddress)) {
			LoadingDialog.dismiss();
			ToastUtil.showError(getActivity(), "操作失败,连接已断开");
			return;
		}

		// Runs only if neither promptHostUpgrade nor handleUpgradeResponse removes it first, both
		// of which clear all handler callbacks.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				LoadingDialog.dismiss();
				ToastUtil.showError(getActivity(), "请求超时,请稍后重试");
			}
		}, 20 * 1000);
	}

	/**
	 * Opens the user info screen on a head image tap, then fills the head image, name and role,
	 * and home name from prefs.
	 */
	private void initHeader() {
		headImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				((MainActivity) getActivity()).closeSlidingMenu();
				Intent intent = new Intent(getActivity(), UserInfoActivity.class);
				startActivity(intent);
			}
		});

		loadHeadImage();
		updateUserInfo();
		loadHomeName();
	}

	/**
	 * Styles the menu for the current mode, then wires each item; several handlers read hostId and
	 * userType at click time, so they follow later preference changes without rewiring.
	 */
	private void initMenuItems(View root) {

		// Uses the fields bound in setupView, so this must run after they are assigned.
		applyModeStyle();
		updateIndicators();

		LinearLayout homeSwitchLayout = (LinearLayout) root
				.findViewById(R.id.toggle_home);
		homeSwitchLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ToggleHomeActivity.class);
				startActivity(intent);
				((MainActivity) getActivity()).closeSlidingMenu();
			}
		});

		homeSwitchLayout.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				startActivity(new Intent(getActivity(), UpdateHomeNameActivity.class));
				// Returns true, so the long press is reported as consumed.
				return true;
			}
		});

		root.findViewById(R.id.user_list).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Opens the user list only for userType 1 and when hostId is not 256;
						// other taps do nothing.
						int userType = prefs.getInt("userType", 0);
						int hostId = prefs.getInt("hostId", 0);
						if (userType != 1 || hostId == 256)
							return;
						Intent intent = new Intent(getActivity(), UserListActivity.class);
						startActivity(intent);
					}
				});

		root.findViewById(R.id.energy)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), EnergyActivity.class);
						startActivity(intent);
					}
				});

		root.findViewById(R.id.handle_message).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Taps are ignored when hostId is 256.
						int hostId = prefs.getInt("hostId", 0);
						if (hostId == 256)
							return;

						Intent intent = new Intent(getActivity(),
								DeviceEventLogActivity.class);
						startActivity(intent);
					}
				});

		root.findViewById(R.id.system_notify).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						int hostId = prefs.getInt("hostId", 0);
						if (hostId == 256)
							return;

						Intent intent = new Intent(getActivity(),
								SystemNotifyActivity.class);
						startActivity(intent);
					}
				});

		root.findViewById(R.id.upgrade_host).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {

						// A userType other than 1 gets a toast; hostId 256 is silently ignored;
						// only then is the upgrade check started.
						int userType = prefs.getInt("userType", 0);
						if (userType != 1) {
							ToastUtil.show(getActivity(), "非主人禁止使用此功能");
							return;
						}

						int hostId = prefs.getInt("hostId", 0);
						if (hostId == 256)
							return;
						checkHostConnection();
					}
				});

		root.findViewById(R.id.toggle_host).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Outside hostId 256 this always switches to home id 1. At 256 the local
						// home count decides: 0 opens binding, exactly 1 switches straight to that
						// home, 2 or more opens the home picker.
						int hostId = prefs.getInt("hostId", 0);
						if (hostId != 256) {
							switchHome(1);
						} else {
							HomeImpl hi = new HomeImpl(getActivity());
							List<Home> homes = hi.getHomes();
							if (homes.size() == 0) {
								Intent intent = new Intent(getActivity(),
										BindingHomeActivity.class);
								startActivity(intent);
								((MainActivity) getActivity()).closeSlidingMenu();
							} else if (homes.size() == 1) {
								switchHome(homes.get(0).getHomeId());
							} else {
								Intent intent = new Intent(getActivity(),
										ToggleHomeActivity.class);
								startActivity(intent);
								((MainActivity) getActivity()).closeSlidingMenu();
							}
						}
					}
				});

		root.findViewById(R.id.about).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AboutActivity.class);
				startActivity(intent);
			}
		});

		root.findViewById(R.id.shopping_mall).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								ShoppingMallActivity.class);
						startActivity(intent);
					}
				});



		notifyLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), NotifyActivity.class);
				startActivity(intent);
			}
		});

		scheduleLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ScheduleActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Second step of a switch: fetches the new home's configuration with the token from the login
	 * step, then writes it locally off the main thread.
	 */
	private void loadHostConfig(String token, final JSONObject data) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		// Every version value is sent as 0 and changeHost as 1.
		params.put("roomVer", 0);
		params.put("equipmentVer", 0);
		params.put("scenceVer", 0);
		params.put("clientVer", 0);
		params.put("changeHost", 1);

		HttpClient.post(getActivity(), "https://app.vendor.example/Cloud/load/v4/configdata.aspx", params,
				new HttpCallback() {

					@Override
					public void onFailure(int code, String msg) {
						// Either failure path clears switchingHome so the user can try again.
						switchingHome = false;
						LoadingDialog.dismiss();
						ToastUtil.showError(getActivity(), "切换失败," + msg);
					}

					@Override
					public void onSuccess(final JSONObject resp) {
						// switchingHome stays set until the sync thread has finished, so no new
						// switch begins while this home's data is still being written.
						// Sync and preference writes run off the main thread. The dialog,
						// broadcast and toasts go back through runOnUiThread.
						new Thread() {

							public void run() {
								try {
									JSONObject configData = resp
											.getJSONObject("data");

									// save chat message counters of the current home
									updateChatInfo();

									// the list versions are cleared so that syncAll stores
									// the new home's lists
									prefs.edit().remove("roomVersion").remove("deviceVersion")
											.remove("sceneVersion").remove("userVersion").commit();
									// Login data is synced before the configuration lists; both
									// run after the version keys are removed.
									SyncHelper.syncLogin(getActivity(),
											data);
									SyncHelper.syncAll(
											getActivity(), configData);

									// user type and scene permission in the new home
									Editor editor = prefs.edit();
									// A missing userType or canCreateScene key throws, which takes
									// the catch branch and shows the data error toast.
									editor.putInt("userType",
											data.getInt("userType"));
									editor.putBoolean(
											"userScenePermission",
											data.getBoolean("canCreateScene"));
									editor.putInt("floor", 0);
									editor.commit();
									// View work and switchingHome reset are posted back to the UI
									// thread once all writes have committed.
									getActivity().runOnUiThread(
											new Runnable() {

												@Override
												public void run() {
													switchingHome = false;
													LoadingDialog.dismiss();
													Intent intent = new Intent(
															"com.syvitor.smarthome.TOGGLE_HOME");
													getActivity().sendBroadcast(intent);
													((MainActivity) getActivity())
															.closeSlidingMenu();
												}
											});
								} catch (final Exception e) {
									e.printStackTrace();
									getActivity().runOnUiThread(
											new Runnable() {

												@Override
												public void run() {
													switchingHome = false;
													LoadingDialog.dismiss();
													ToastUtil.showError(
															getActivity(), "切换失败,数据错误");
												}
											});
								}
							}
						}.start();
					}
				});
	}

	/**
	 * First step of a switch: logs in to the chosen home with the stored token and hands the
	 * returned token and data to loadHostConfig; calls made while a switch is running are dropped.
	 */
	private void switchHome(int id) {

		if (!switchingHome) {
			switchingHome = true;

			LoadingDialog.show(getActivity());
			Map<String, Object> params = new HashMap<String, Object>();
			// An absent token is sent as an empty string.
			params.put("token", prefs.getString("token", ""));
			params.put("homeId", id);
			HttpClient.post(getActivity(), "https://app.vendor.example/Cloud/login/v2/loginhost.aspx", params,
					new HttpCallback() {

						@Override
						public void onFailure(int code, String msg) {
							switchingHome = false;
							LoadingDialog.dismiss();
							ToastUtil.showError(getActivity(), "切换失败," + msg);
						}

						@Override
						public void onSuccess(JSONObject resp) {
							try {
								final JSONObject data = resp
										.getJSONObject("data");
								final String token = data.getString("token");
								// switchingHome stays set here; loadHostConfig's callbacks clear
								// it.
								loadHostConfig(token, data);
							} catch (Exception e) {
								e.printStackTrace();
								switchingHome = false;
								LoadingDialog.dismiss();
								ToastUtil.showError(getActivity(), "切换失败,数据错误");
							}
						}
					});
		}
	}

	/**
	 * Asks the cloud service to start a driver upgrade for the home named in prefs.
	 */
	private void upgradeHost() {
		LoadingDialog.show(getActivity());
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", prefs.getString("token", ""));
		params.put("homename", prefs.getString("homeName", ""));

		HttpClient.post(getActivity(), "https://app.vendor.example/Cloud/host_driver_upgrade.aspx",
				params, new HttpCallback() {

					@Override
					public void onFailure(int code, final String msg) {
						LoadingDialog.dismiss();
						// A positive code shows the server's message; zero or a negative code
						// shows a generic network error.
						if (code > 0) {
							ToastUtil.showError(getActivity(), msg);
						} else {
							ToastUtil.showError(getActivity(), "网络异常,请稍后重试");
						}
					}

					@Override
					public void onSuccess(JSONObject resp) {
						LoadingDialog.dismiss();
						ToastUtil
								.show(
										getActivity(),
										"已开启主机升级,所需时间估计两分钟,在此期间app操作指令将有部分失效,请稍后使用app");
						// Setting hostUpgradeType to 0 hides the upgrade icon the next time
						// updateIndicators runs.
						SmartHomeApplication.hostUpgradeType = 0;
						SmartHomeApplication.hostUpgradeInfo = null;
					}
				});
	}

	/**
	 * Sends the upgrade URL to the host at the stored MAC address. A false return means it was not
	 * sent. IOException and JSONException are logged and shown as an error toast.
	 */
	private void upgradeHostFromUrl(String url) {
		try {
			if (DeviceCommandSender.sendPassword(prefs.getString("hostMacAddress", ""),
					url)) {
				ToastUtil
						.show(
								getActivity(),
								"已开启主机升级,所需时间估计两分钟,在此期间app操作指令将有部分失效,请稍后使用app");
				// Same reset as upgradeHost's success path, so updateIndicators will then hide the
				// upgrade icon.
				SmartHomeApplication.hostUpgradeType = 0;
				SmartHomeApplication.hostUpgradeInfo = null;
			} else {
				ToastUtil.showError(getActivity(), "操作失败,连接已断开");
			}
		} catch (IOException e) {
			e.printStackTrace();
			ToastUtil.showError(getActivity(), "操作失败,请稍后重试");
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showError(getActivity(), "操作失败,请稍后重试");
		}
	}

	/**
	 * Stores the chat message count and last message id from prefs under the userId and hostId
	 * pair currently in prefs.
	 */
	private void updateChatInfo() {
		int hostId = prefs.getInt("hostId", 0);
		int userId = prefs.getInt("userId", 0);
		int chatRecordedCount = prefs.getInt("imMessageCount", 0);
		int lastLogId = prefs.getInt("imMessageId", 0);
		HomeChatInfoImpl chatBackupImpl = new HomeChatInfoImpl(getActivity());
		chatBackupImpl.updateMessageCount(userId, hostId, chatRecordedCount,
				lastLogId);
	}

	@Override
	protected void onPreSetup() {
		prefs = AppPreferences.getPreferences(getActivity());

	}

	@Override
	protected void setupView(View home, Bundle savedInstanceState) {
		// Binds every view field before initHeader and initMenuItems, which both use them.
		headImage = (HeadImageView) home.findViewById(R.id.head_icon);
		userInfoText = (TextView) home.findViewById(R.id.user_info);
		homeNameText = (TextView) home.findViewById(R.id.current_home);
		accountLabel = (TextView) home.findViewById(R.id.account_label);
		firstLabel = (TextView) home.findViewById(R.id.first_string);
		secondLabel = (TextView) home.findViewById(R.id.second_string);
		thirdLabel = (TextView) home.findViewById(R.id.third_string);
		experienceText = (TextView) home.findViewById(R.id.experience);
		badgeText = (TextView) home.findViewById(R.id.notify_count);
		sceneIcon = (ImageView) home.findViewById(R.id.scence_enable);
		upgradeIcon = (ImageView) home.findViewById(R.id.upgrade_tip);

		notifyLayout = (LinearLayout) home.findViewById(R.id.notifycation_center);
		scheduleLayout = (LinearLayout) home
				.findViewById(R.id.schedule_list);

		initHeader();
		initMenuItems(home);
	}

	@Override
	protected View createContentView(LayoutInflater inflater) {
		// Inflated with no parent, so the fragment base class decides where the view is attached.
		return inflater.inflate(R.layout.menu, null);
	}

	@Override
	protected void onPostSetup() {
	}

	/**
	 * Called with the host's answer to the upgrade check; waits 2 s, then acts only if
	 * handleUpgradeResponse has not already set upgradeReplied.
	 */
	public void promptHostUpgrade(final boolean needUpgrade,
			final int driverCount) {
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (!upgradeReplied) {
					LoadingDialog.dismiss();
					// Removes the 20 s timeout from checkHostConnection along with anything else
					// queued on the handler.
					handler.removeCallbacksAndMessages(null);
					// Example: needUpgrade true with driverCount 3 shows a dialog naming 3 drivers
					// whose confirm calls upgradeHost; false shows a toast only.
					if (needUpgrade) {
						final HostUpgradeDialog dialog = new HostUpgradeDialog(
								getActivity());
						dialog.setMessage("您的主机有" + driverCount
								+ "个驱动需要升级,升级过程需要2分钟,期间将无法使用");
						dialog.setConfirmListener(new ConfirmListener() {

							@Override
							public void onConfirm() {
								dialog.dismiss();
								upgradeHost();
							}
						});
						dialog.show();
					} else {
						ToastUtil.show(getActivity(), "主机已是最新版本,无需操作");
					}
				}
			}
		}, 2000);
	}

	/**
	 * Handles the host's upgrade answer directly; setting upgradeReplied makes any pending
	 * promptHostUpgrade runnable do nothing, and clearing the handler removes the timeout.
	 */
	public void handleUpgradeResponse(final JSONObject json) {
		upgradeReplied = true;
		LoadingDialog.dismiss();
		handler.removeCallbacksAndMessages(null);
		// A missing or non-1 result is treated as already up to date.
		if (json.optInt("result") == 1) {
			final HostUpgradeDialog dialog = new HostUpgradeDialog(getActivity());

			dialog.setMessage("" + json.optString("msg"));
			// Type 1 confirms with upgradeHostFromUrl using fileUrl, type 2 with the cloud
			// upgrade; any other type shows the dialog with no confirm listener set here.
			if (json.optInt("type") == 1) {
				dialog.setConfirmListener(new ConfirmListener() {

					@Override
					public void onConfirm() {
						dialog.dismiss();
						upgradeHostFromUrl(json.optString("fileUrl"));
					}
				});
			} else if (json.optInt("type") == 2) {
				dialog.setConfirmListener(new ConfirmListener() {

					@Override
					public void onConfirm() {
						dialog.dismiss();
						upgradeHost();
					}
				});

			}
			dialog.show();
		} else {
			ToastUtil.show(getActivity(), "主机已是最新版本,无需操作");
		}
	}

	public void loadHeadImage() {
		// A missing URL is passed as an empty string.
		headImage.setImageUri(prefs.getString("userHeadUrl", ""));
	}

	public void loadHomeName() {
		homeNameText.setText(prefs.getString("homeName", ""));
	}

	/**
	 * Example: count 5 shows the badge with "5"; 0 or any negative count hides it and clears its
	 * text.
	 */
	public void setBadgeCount(int count) {
		if (count > 0) {
			badgeText.setVisibility(View.VISIBLE);
			badgeText.setText(String.valueOf(count));
		} else {
			badgeText.setVisibility(View.GONE);
			badgeText.setText("");
		}
	}

	/**
	 * Three display cases: hostId 256 dims every label and hides notify and schedule; otherwise
	 * userType 1 shows them all in white; any other userType dims only the account label and hides
	 * notify and schedule.
	 */
	public void applyModeStyle() {
		// hostId 256 is the virtual demo home
		if (prefs.getInt("hostId", 0) == 256) {
			accountLabel.setTextColor(getResources().getColor(
					R.color.phoneBackGround));
			firstLabel.setTextColor(getResources()
					.getColor(R.color.phoneBackGround));
			secondLabel.setTextColor(getResources().getColor(
					R.color.phoneBackGround));
			thirdLabel.setTextColor(getResources().getColor(
					R.color.phoneBackGround));
			experienceText.setText("退出体验");
			notifyLayout.setVisibility(View.GONE);
			scheduleLayout.setVisibility(View.GONE);
		} else {
			firstLabel.setTextColor(Color.WHITE);
			secondLabel.setTextColor(Color.WHITE);
			thirdLabel.setTextColor(Color.WHITE);
			experienceText.setText("虚拟体验");
			if (prefs.getInt("userType", 0) == 1) {
				accountLabel.setTextColor(Color.WHITE);
				notifyLayout.setVisibility(View.VISIBLE);
				scheduleLayout.setVisibility(View.VISIBLE);
			} else {
				accountLabel.setTextColor(getResources().getColor(
						R.color.phoneBackGround));
				notifyLayout.setVisibility(View.GONE);
				scheduleLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds "name--role". Example: userName "Ann" with userType 2 gives "Ann--" plus the type 2
	 * label; type 0, 5 or any unlisted value falls to the default label.
	 */
	public void updateUserInfo() {
		StringBuilder info = new StringBuilder();
		info.append(prefs.getString("userName", ""));
		info.append("--");
		switch (prefs.getInt("userType", 0)) {
		case 1:
			info.append("主人");
			break;
		case 2:
			info.append("家属");
			break;
		case 3:
			info.append("客人");
			break;

		case 4:
			info.append("调试账号");
			break;
		default:
			info.append("访客");
			break;
		}
		userInfoText.setText(info.toString());
	}

	/**
	 * Both icons follow static fields on SmartHomeApplication. The upgrade icon shows only while
	 * hostUpgradeType is above 0.
	 */
	public void updateIndicators() {
		// Both checks read the fields at call time, so the icons change only when this method runs
		// again.
		if (SmartHomeApplication.sceneEnabled) {
			sceneIcon.setVisibility(View.VISIBLE);
		} else {
			sceneIcon.setVisibility(View.GONE);
		}
		if (SmartHomeApplication.hostUpgradeType > 0) {
			upgradeIcon.setVisibility(View.VISIBLE);
		} else {
			upgradeIcon.setVisibility(View.GONE);
		}
	}

}
