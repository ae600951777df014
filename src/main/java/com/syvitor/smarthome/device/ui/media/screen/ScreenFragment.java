/*
 * Controls a projection screen with up, stop and down buttons and shows its name and online label.
 * Each button sends a fixed command, or for a special host writes the matching state into the
 * status without sending. ScreenParser decodes frames into the status, and updateStatus refreshes
 * only the online label, so state changes never alter the view.
 */
package com.syvitor.smarthome.device.ui.media.screen;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.syvitor.smarthome.R;
import parser.DeviceStatusParser;
import schedule.DeviceScheduleFragment;

public class ScreenFragment extends DeviceScheduleFragment<ScreenDevice> {
    /**
     * Kept as a field, unlike up and down, because initViews shows or hides it from the set_stop
     * capability.
     */
    private ImageView stopButton;
    @Override
    protected void setupView(View view, Bundle savedInstanceState) {
        nameView = (TextView)view.findViewById(R.id.device_name);
        statusView = (TextView)view.findViewById(R.id.device_status);
        scheduleIcon = (ImageView)view.findViewById(R.id.schedule_icon);
        view.findViewById(R.id.up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Up sends 0 and down sends 1, the same numbers that frame types 0 and 1 store
                    // as state in ScreenParser.
                    if(!isSpecialHost){
                        sendCommand(new int[]{0, 0, 0, 0}, false);
                    }else{
                        device.status.put("state", 0);
                    }
                }catch(Exception e){e.printStackTrace();}
            }
        });
        stopButton = (ImageView)view.findViewById(R.id.stop);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if(!isSpecialHost){
                        // (char)50 simply becomes the int 50 in the array; unlike up and down,
                        // stop writes nothing to the status for a special host.
                        sendCommand(new int[]{(char)50, 0, 0, 0}, false);
                    }
                }catch(Exception e){e.printStackTrace();}
            }
        });
        view.findViewById(R.id.down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if(!isSpecialHost){
                        sendCommand(new int[]{1, 0, 0, 0}, false);
                    }else{
                        device.status.put("state", 1);
                    }
                }catch(Exception e){e.printStackTrace();}
            }
        });
    }

    @Override
    protected View createContentView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.ct_sr_screen_ui, null);
        return view;
    }

    @Override
    protected DeviceStatusParser createStatusResolver() {
        return new ScreenParser();
    }

    @Override
    protected void initViews() {
        nameView.setText(device.getName());
        // 初始化状态显示
        if(device.status.optInt("online") == 1){
            statusView.setText("在线");
            statusView.setTextColor(Color.GREEN);
        }else{
            statusView.setText("离线");
            statusView.setTextColor(Color.RED);
        }

        // optBoolean gives false when set_stop is missing; INVISIBLE rather than GONE keeps the
        // button's space, so up and down stay where the layout puts them.
        if(device.capabilities.optBoolean("set_stop")){
            stopButton.setVisibility(View.VISIBLE);
        }else{
            stopButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void updateStatus(int dcmd) {
        // Frame types 0 and 1 change only the stored state, which this screen does not display, so
        // just 0x90 needs a view refresh.
        switch(dcmd){
            case 0x90:
                if(device.status.optInt("online") == 1) {
                    statusView.setText("在线");
                    statusView.setTextColor(Color.GREEN);
                }else{
                    statusView.setText("离线");
                    statusView.setTextColor(Color.RED);
                }
                break;
        }
    }

    @Override
    protected boolean supportsSchedule() {
        return true;
    }
}
