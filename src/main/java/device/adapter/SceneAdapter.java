/*
 * Pages a room's scenes for a ViewPager. Each page is a horizontal row of equal-width cards, the
 * number of columns per page depends on orientation, and an add card follows the last scene. Cards
 * pass taps, long presses and button clicks to one OnSceneActionListener. Because getItemPosition
 * always reports POSITION_NONE, every notifyDataSetChanged rebuilds all pages, so refresh is
 * needed after changing the room, the user type or the column count.
 */
package device.adapter;

import static base.ViewFinder.find;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.android.component.views.NetworkImageView;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.device.bean.Device;

import java.util.List;

import app.model.Room;
import app.util.AppPreferences;
import scene.Scene;

/**
 * 房间场景分页适配器: 每页一排场景卡片, 最后一张为添加场景.
 * 点击执行场景, 长按弹出场景操作; 展开的场景显示其设备与调暗/调亮按钮.
 */
public class SceneAdapter extends PagerAdapter {

    private Context context;
    private Room room;
    private int userType;
    /**
     * Set only by updateColumns; after a rotation, updateColumns and then refresh must run for the
     * page count and layout to follow.
     */
    private int columns;
    private OnSceneActionListener listener;

    public SceneAdapter(Context context, Room room) {
        this.context = context;
        this.room = room;
        // The columns are set at construction so getCount works before the first page is built.
        updateColumns();
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public void setRoom(Room room) {
        this.room = room;
    }

    public void setOnSceneActionListener(OnSceneActionListener listener) {
        this.listener = listener;
    }

    /** 按屏幕方向计算每页列数: 竖屏2列, 横屏4列 */
    public void updateColumns() {
        DisplayMetrics metrics = AppPreferences.getDisplayMetrics(context);
        // Portrait (taller than wide) gives 2 cards per page; anything else, including a square
        // screen, gives 4.
        columns = metrics.heightPixels > metrics.widthPixels ? 2 : 4;
    }

    /** 场景或房间改变后重建全部页面 */
    public void refresh() {
        notifyDataSetChanged();
    }

    private List<Scene> scenes() {
        return room.getScenes();
    }

    @Override
    public int getCount() {
        // 场景之后还有一张添加卡片
        return (scenes().size() + 1 + columns - 1) / columns;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the ViewPager destroy and recreate every page on
        // notifyDataSetChanged instead of matching old pages to items.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.HORIZONTAL);
        // Page p covers indexes p*columns through p*columns+columns-1: with 2 columns and 3
        // scenes, page 1 holds scene 2 and then the add card.
        for (int i = position * columns; i < (position + 1) * columns; i++) {
            View card;
            if (i < scenes().size()) {
                card = createSceneCard(scenes().get(i));
            } else if (i == scenes().size()) {
                card = createAddCard();
            } else {
                // Blank views fill out the last page so every card keeps the same width.
                card = new View(context);
            }
            // Zero width with weight 1 splits the page width evenly across the columns.
            page.addView(card, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    private View createAddCard() {
        // Inflated with no parent, so the layout's root size attributes give way to the
        // LinearLayout params set in instantiateItem.
        View card = LayoutInflater.from(context).inflate(R.layout.item_scene_card, null);
        NetworkImageView image = find(card, R.id.scene_image);
        image.setImageResource(R.drawable.icon_quick_add);
        TextView name = find(card, R.id.scene_name);
        name.setText("添加场景");
        // The add card reuses the scene card layout, so the open and share buttons are hidden.
        find(card, R.id.scene_open).setVisibility(View.GONE);
        find(card, R.id.scene_share).setVisibility(View.GONE);
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onAddScene(room);
            }
        });
        return card;
    }

    private View createSceneCard(final Scene scene) {
        View card = LayoutInflater.from(context).inflate(R.layout.item_scene_card, null);
        NetworkImageView image = find(card, R.id.scene_image);
        image.setDefaultImageRes(R.drawable.scene_loading);
        image.setImageUri(scene.getImageUrl());
        TextView name = find(card, R.id.scene_name);
        name.setText(scene.getName());
        // A tap reports onSceneTap and a long press reports onSceneSelected; returning true from
        // the long press keeps it from also firing the tap.
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onSceneTap(scene);
            }
        });
        card.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null)
                    listener.onSceneSelected(scene);
                return true;
            }
        });
        find(card, R.id.scene_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onSceneOpen(scene);
            }
        });
        // 只有管理员可以把场景分享给其他成员
        View share = find(card, R.id.scene_share);
        // A userType of 1 shows the share button; any other value, including the unset default 0,
        // hides it.
        share.setVisibility(userType == 1 ? View.VISIBLE : View.GONE);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onSceneShare(scene);
            }
        });

        // 展开的场景显示设备状态和调光按钮
        View devicePanel = find(card, R.id.scene_devices);
        // The panel needs both an open scene and a device list; a null list hides it, the same as
        // a closed scene.
        if (scene.isOpen() && scene.getDevices() != null) {
            devicePanel.setVisibility(View.VISIBLE);
            StringBuilder sb = new StringBuilder();
            for (Device device : scene.getDevices()) {
                // Each device becomes one line such as "Lamp 开"; a state of 1 shows on and any
                // other value shows off.
                sb.append(device.getName()).append(device.status.optInt("state") == 1 ? " 开" : " 关").append('\n');
            }
            TextView deviceText = find(card, R.id.scene_device_list);
            // trim removes the newline left after the last device.
            deviceText.setText(sb.toString().trim());
            find(card, R.id.scene_dim_down).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onDimDown(scene);
                }
            });
            find(card, R.id.scene_dim_up).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onDimUp(scene);
                }
            });
        } else {
            devicePanel.setVisibility(View.GONE);
        }
        return card;
    }

    public interface OnSceneActionListener {
        void onAddScene(Room room);

        void onSceneSelected(Scene scene);

        void onSceneTap(Scene scene);

        void onSceneOpen(Scene scene);

        void onDimDown(Scene scene);

        void onDimUp(Scene scene);

        void onSceneShare(Scene scene);
    }
}
