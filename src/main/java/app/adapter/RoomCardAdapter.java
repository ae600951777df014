/*
 * Binds a list of rooms to card views, one card per room, showing the name, temperature and
 * humidity, plus an arc view drawn from three on/off flags and the room's pm value. The three
 * private update helpers compute the flags by scanning the room's devices for given type codes.
 * Each helper also writes its flag back onto the room, so binding a card changes the room object.
 * When setRandomState(true) has been called, each flag comes from a coin flip instead of device
 * status.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.device.bean.Device;
import com.syvitor.smarthome.home.views.ArcView;

import app.model.Room;

import java.util.List;
import java.util.Random;

import static base.ViewFinder.find;

public class RoomCardAdapter extends BaseAdapter {
    private Context context;
    private List<Room> rooms;
    /**
     * When true, each update helper stops at the first device of a matching type and returns a
     * random boolean instead of reading its status.
     */
    private boolean randomState = false;

    public RoomCardAdapter(Context context, List<Room> rooms) {
        this.context = context;
        this.rooms = rooms;
    }

    public void setRandomState(boolean state) {
        this.randomState = state;
    }

    @Override
    public int getCount() {
        // A null list gives zero cards, so getView is never asked for a position.
        return rooms == null ? 0 : rooms.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled convertView already holds this layout, so the lookups below find the same
            // child views either way.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_home_room_card, null);
        }

        Room room = rooms.get(position);
        ArcView arcView = find(convertView, R.id.arcView);
        // The arguments are evaluated left to right, so the light, media and aic helpers run in
        // that order, and each stores its flag on the room before setDraw is called.
        arcView.setDraw(updateLightState(room), updateMediaState(room), updateAicState(room), room.getPm());

        TextView nameTxt = find(convertView, 2131231934);
        nameTxt.setText(room.getName());

        TextView temperatureTxt = find(convertView, R.id.temperature);
        // Zero is shown as a placeholder: 0 gives "--ºC", while 23 gives "23ºC".
        if (room.getTemperature() == 0) {
            temperatureTxt.setText("--ºC");
        } else {
            temperatureTxt.setText(room.getTemperature() + "ºC");
        }

        TextView humidityTxt = find(convertView, R.id.humidity);
        // Same rule as temperature: 0 gives "--%", while 45 gives "45%".
        if (room.getHumidity() == 0) {
            humidityTxt.setText("--%");
        } else {
            humidityTxt.setText(room.getHumidity() + "%");
        }
        return convertView;
    }

    /**
     * Returns true if any device of type 49 has a "state" of 1, and false for a room with no such
     * device. With randomState set, the first type-49 device ends the scan with a random result.
     */
    private boolean updateAicState(Room room) {
        boolean state = false;
        for (Device device : room.getDevices()) {
            if (device.getType() == 49) {
                if (randomState) {
                    // nextInt(2) yields 0 or 1, so the result is true about half the time.
                    state = new Random().nextInt(2) == 0;
                    break;
                }
                if (device.status.optInt("state") == 1) {
                    state = true;
                    break;
                }
            }
        }
        room.setAicOpen(state);
        return state;
    }

    /**
     * Same scan as updateAicState, but it matches device types 1 to 4 and stores the result with
     * setLightOpen.
     */
    private boolean updateLightState(Room room) {
        boolean state = false;
        for (Device device : room.getDevices()) {
            if (device.getType() == 1 || device.getType() == 2 || device.getType() == 4 || device.getType() == 3) {
                if (randomState) {
                    state = new Random().nextInt(2) == 0;
                    break;
                }
                if (device.status.optInt("state") == 1) {
                    state = true;
                    break;
                }
            }
        }
        room.setLightOpen(state);
        return state;
    }

    /**
     * Same scan, but it matches device types 17 and 20 and stores the result with setMediaOpen.
     */
    private boolean updateMediaState(Room room) {
        boolean state = false;
        for (Device device : room.getDevices()) {
            if (device.getType() == 17 || device.getType() == 20) {
                if (randomState) {
                    state = new Random().nextInt(2) == 0;
                    break;
                }
                if (device.status.optInt("state") == 1) {
                    state = true;
                    break;
                }
            }
        }
        room.setMediaOpen(state);
        return state;
    }
}
