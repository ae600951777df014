/*
 * Lists the locally stored custom schedules in a swipeable list, where the user can toggle, edit
 * or delete each one, and keeps the list in step with the host. Schedules are read from the
 * database on a worker thread. The list is then refilled on the UI thread, and each schedule's
 * status is queried using the host id and MAC from preferences. Toggle and delete send a request,
 * show a loading dialog and post a timeout on the shared handler. Replies come back as packets
 * through the timed listener (toggle state) or as a broadcast with a command id (delete result),
 * and each reply clears the timeout and updates the list. The listener and receiver are registered
 * in onPostSetup and released in onDestroy.
 */
package app.menu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.yanzhenjie.recyclerview.SwipeMenuItem;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;
import com.yanzhenjie.recyclerview.SwipeMenuBridge;
import com.android.component.views.ConfirmDialog;
import com.android.component.views.LoadingDialog;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.db.impl.ScheduleImpl;
import com.syvitor.smarthome.common.ui.menu.EditScheduleCustomActivity;

import app.connect.ConnectionManager;
import app.connect.DeviceCommandSender;
import app.connect.DeviceRequestSender;
import app.model.Schedule;
import net.prinono.PacketParser;
import app.ui.adapter.TimerListAdapter;
import app.ui.tabs.BaseViewFragment;
import app.util.AppPreferences;
import app.util.ToastUtil;
import packet.encode.ProtocolHelper;

import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenu;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;

import java.util.ArrayList;
import java.util.List;

public class CustomScheduleFragment extends BaseViewFragment {
    /**
     * Passed to startActivityForResult when editing, and onActivityResult ignores results carrying
     * any other code.
     */
    private final int requestCode = 1;

    private SharedPreferences prefs;
    private ConnectionManager hostManager;
    /**
     * Shared with the adapter by reference, so positions from list callbacks index straight into
     * it and every change must be followed by notifyDataSetChanged on the UI thread.
     */
    private List<Schedule> schedules;
    private TimerListAdapter adapter;
    /**
     * Bound to the looper of the thread that creates the fragment, and used for every timeout and
     * delayed dismiss here.
     */
    private final Handler handler = new Handler();
    /**
     * Tags toggle timeouts so onSwitchResult can cancel only those, leaving a pending delete
     * timeout alone.
     */
    private final Object toggleToken = new Object();
    /**
     * Set while a delete is in flight, so a second delete request is silently ignored until a send
     * failure, exception, timeout or delete result clears it.
     */
    private boolean busy = false;

    @Override
    protected View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.layout_fragment_custom_schedules, null);
    }

    @Override
    protected void onPreSetup() {
        prefs = AppPreferences.getPreferences(requireActivity());
        hostManager = ConnectionManager.getInstance();
        // Must exist before setupView runs, because setupList hands this same list to the adapter.
        schedules = new ArrayList<>();
    }

    @Override
    protected void setupView(View view, Bundle savedInstanceState) {
        setupList(view);
    }

    @SuppressLint("WrongConstant")
    @Override
    protected void onPostSetup() {
        // Registered before loading, so replies to the status queries sent after loading reach
        // onSwitchResult.
        hostManager.addTimedListener(listener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireActivity().registerReceiver(receiver, new IntentFilter("com.syvitor.smarthome.HOST_OPERATION"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            requireActivity().registerReceiver(receiver, new IntentFilter("com.syvitor.smarthome.HOST_OPERATION"), Context.RECEIVER_NOT_EXPORTED);
        }
        // Runs last because its UI-thread callback calls adapter.notifyDataSetChanged, which needs
        // the adapter built in setupView.
        loadSchedules();
    }

    private void loadSchedules() {
        new Thread() {
            @Override
            public void run() {
                // Database read happens off the UI thread, and the result is applied through
                // runOnUiThread because the list backs the adapter.
                final List<Schedule> data = new ScheduleImpl(requireActivity()).getAll();
                requireActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        schedules.clear();
                        // A null or empty result leaves the list empty after the clear.
                        if (null != data && data.size() > 0) {
                            schedules.addAll(data);
                        }
                        adapter.notifyDataSetChanged();
                        // Queries are sent only after the list is filled, so incoming status
                        // packets can be matched against its entries.
                        syncSchedules();
                    }
                });
            }
        }.start();
    }

    private void syncSchedules() {
        if (null != schedules && schedules.size() > 0) {
            // Falls back to id 0 and an empty MAC when the preferences hold no host.
            int hostId = prefs.getInt("hostId", 0);
            String hostMac = prefs.getString("hostMacAddress", "");
            for (Schedule data : schedules) {
                DeviceRequestSender.queryTimerStatus(hostId, hostMac, data);
            }
        }
    }

    private void setupList(View view) {
        final SwipeRecyclerView listView = view.findViewById(R.id.schedule_list);
        listView.setLayoutManager(new LinearLayoutManager(requireActivity(), LinearLayoutManager.VERTICAL, false));

        listView.setSwipeMenuCreator(new SwipeMenuCreator() {
            @Override
            public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int viewType) {
                // Button width is a sixth of the screen width with a floor of 120 px, e.g. 1080 px
                // wide gives 180, while 600 px gives 100, which is raised to 120.
                int width = AppPreferences.getDisplayMetrics(requireActivity()).widthPixels / 6;
                if (width < 120) width = 120;
                SwipeMenuItem delItem = new SwipeMenuItem(requireActivity());
                delItem.setBackgroundColor(CustomScheduleFragment.this.getResources()
                        .getColor(R.color.brightRed));
                delItem.setImage(R.drawable.ic_del);
                delItem.setWidth(width);
                // -1 equals ViewGroup.LayoutParams.MATCH_PARENT, so the delete button fills the
                // row height.
                delItem.setHeight(-1);
                rightMenu.addMenuItem(delItem);
            }
        });
        listView.setOnItemMenuClickListener(new OnItemMenuClickListener() {
            @Override
            public void onItemClick(SwipeMenuBridge menuBridge, int adapterPosition) {
                menuBridge.closeMenu();
                // The right menu has only the delete item, so any menu click on a row asks to
                // delete that row's schedule.
                confirmDelete(schedules.get(adapterPosition));
            }
        });

        adapter = new TimerListAdapter(requireActivity(), schedules);
        adapter.setOnToggleListener(new TimerListAdapter.OnToggleListener() {
            @Override
            public void onToggle(int position) {
                Schedule data = schedules.get(position);
                // Sends the request only; the row's open flag changes later in onSwitchResult when
                // the host reports the new state.
                toggleSchedule(data);
            }
        });
        adapter.setOnItemActionListener(new TimerListAdapter.OnItemActionListener() {
            @Override
            public void onItemClick(int position) {
                //编辑定时
                Schedule data = schedules.get(position);
                editSchedule(data);
            }

            @Override
            public void onItemLongClick(int position) {
                //删除定时
                confirmDelete(schedules.get(position));
            }
        });
        listView.setAdapter(adapter);
    }

    /**
     * Deletion only starts when the user confirms; cancelling does nothing.
     */
    private void confirmDelete(final Schedule data) {
        ConfirmDialog dialog = new ConfirmDialog(requireActivity());
        dialog.setMessage("确定删除该定时?");
        dialog.setCallback(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onResult(boolean ok) {
                if (ok) {
                    deleteSchedule(data);
                }
            }
        });
        dialog.show();
    }

    private void deleteSchedule(Schedule data) {
        if (!busy) {
            busy = true;
            LoadingDialog.show(requireActivity());

            // The host id for the delete command is read from the terminalId key, defaulting to 0.
            final int hostId = prefs.getInt("terminalId", 0);
            String hostMac = prefs.getString("hostMacAddress", "");

            try {
                // A true result only means the command was sent; the outcome arrives later as a
                // broadcast handled by onDeleteResult.
                boolean success = DeviceCommandSender.sendLevel(hostMac, hostId, data.getScheduleId());
                if (!success) {
                    busy = false;
                    LoadingDialog.dismiss();
                    ToastUtil.showError(requireActivity(), "删除失败,连接已断开");
                } else {
                    // 12-second timeout that resets busy if no delete result arrives;
                    // onDeleteResult cancels it by clearing all handler callbacks.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            busy = false;
                            LoadingDialog.dismiss();
                            ToastUtil.showError(requireActivity(), "操作超时,请稍后重试");
                        }
                    }, 12000);
                }
            } catch (Exception e) {
                // On an exception busy and the dialog are reset with no message shown.
                e.printStackTrace();
                busy = false;
                LoadingDialog.dismiss();
            }
        }
    }

    private void editSchedule(Schedule data) {
        Intent intent = new Intent(requireActivity(), EditScheduleCustomActivity.class);
        // The edit screen is given type and objectId, and onActivityResult expects a scheduleId
        // extra back.
        intent.putExtra("type", data.getType());
        intent.putExtra("objectId", data.getObjectId());
        // onActivityResult matches this request code to pick up the edited schedule.
        startActivityForResult(intent, requestCode);
    }

    public void toggleSchedule(Schedule data) {
        int hostId = prefs.getInt("hostId", 0);
        String hostMac = prefs.getString("hostMacAddress", "");
        // Requests the opposite of the current open flag: an open schedule sends 0 and a closed
        // one sends 1.
        boolean success = DeviceRequestSender.controlTimer(hostId, hostMac, data.isOpen() ? 0 : 1, data);
        if (!success) {
            ToastUtil.showWarning(requireActivity(), "操作失败,连接已断开");
        } else {
            LoadingDialog.show(requireActivity());
            // Same as an 8-second postDelayed, but tagged with toggleToken so onSwitchResult can
            // remove it alone; each toggle posts its own timeout, and one matching packet removes
            // them all.
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    LoadingDialog.dismiss();
                    ToastUtil.showError(requireActivity(), "操作超时,请稍后重试");
                }
            }, toggleToken, SystemClock.uptimeMillis() + 8000);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == this.requestCode) {
                // A missing scheduleId extra yields 0, and nothing is refreshed.
                int id = data.getIntExtra("scheduleId", 0);
                if (id != 0) {
                    //重新加載数据
                    Schedule sc = new ScheduleImpl(requireActivity()).getSchedule(id);
                    if (null != sc) {
                        int pos = -1;
                        for (int i = 0; i < schedules.size(); i++) {
                            if (sc.getScheduleId() == schedules.get(i).getScheduleId()) {
                                pos = i;
                                break;
                            }
                        }
                        // The edited schedule replaces its old entry at the same position; if no
                        // entry has that id the list is left unchanged.
                        if (pos != -1) {
                            schedules.remove(pos);
                            schedules.add(pos, sc);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Defaults are cmdId 0 and result -1, so a broadcast without a cmdId is ignored.
            int cmdId = intent.getIntExtra("cmdId", 0);
            int result = intent.getIntExtra("result", -1);
            String msg = intent.getStringExtra("errorMessage");

            // Only cmdId 6 is handled, and it is routed to onDeleteResult with the schedule id
            // from the extras.
            if (cmdId == 6) {
                int id = intent.getIntExtra("scheduleId", 0);
                onDeleteResult(result, msg, id);
            }
        }
    };

    private void onDeleteResult(int result, String msg, int scheduleId) {
        busy = false;
        LoadingDialog.dismiss();
        // Passing null removes every pending callback, which includes the delete timeout as well
        // as any toggle timeouts and delayed dismisses.
        handler.removeCallbacksAndMessages(null);
        // A result of 0 removes the first schedule with the given id; if none matches, only the
        // toast is shown.
        if (result == 0) {
            ToastUtil.showSuccess(requireActivity(), "删除成功");
            int i = 0;
            int pos = -1;
            while (i < schedules.size()) {
                if (schedules.get(i).getScheduleId() == scheduleId) {
                    pos = i;
                    break;
                }
                i++;
            }
            if (pos > -1) {
                schedules.remove(pos);
                adapter.notifyDataSetChanged();
            }
        } else {
            ToastUtil.showError(requireActivity(), "删除失败," + msg);
        }
    }

    /**
     * Receives packets in both directions: encode reports one as sent and decode as received. Both
     * hop to the UI thread because onSwitchResult changes the list and the adapter.
     */
    private PacketParser listener = new PacketParser() {
        @Override
        public void encode(final byte[] packet) {
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onSwitchResult(true, packet);
                }
            });
        }

        @Override
        public void decode(final byte[] packet) {
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onSwitchResult(false, packet);
                }
            });
        }
    };

    private void onSwitchResult(boolean send, byte[] packet) {
        // The frame index is matched against each schedule's host schedule id, and the frame type
        // is read as the reported state.
        int id = ProtocolHelper.readFrameIndex(packet);
        int state = ProtocolHelper.getFrameType(packet);

        for (Schedule data : schedules) {
            if (id == data.getHostScheduleId()) {
                // Any matching packet cancels the pending toggle timeouts on this handler.
                handler.removeCallbacksAndMessages(toggleToken);
                // The flag changes only when the reported state differs, e.g. open with state 0
                // becomes closed; other state values leave it unchanged.
                if (data.isOpen() && state == 0) {
                    data.setOpen(false);
                    adapter.notifyDataSetChanged();
                } else if (!data.isOpen() && state == 1) {
                    data.setOpen(true);
                    adapter.notifyDataSetChanged();
                }
                // Only received packets close the loading dialog, after 500 ms; this post is
                // untagged, so later toggles do not cancel it.
                if (send == false) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialog.dismiss();
                        }
                    }, 500);
                }
                // Only the first schedule with a matching id is updated.
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Pending posts are dropped first so no timeout or dismiss runs against the activity after
        // destroy; the listener and receiver registered in onPostSetup are then released.
        handler.removeCallbacksAndMessages(null);
        hostManager.removeTimedListener(listener);
        requireActivity().unregisterReceiver(receiver);
        super.onDestroy();
    }
}
