/*
 * Splits scenes into two groups of an expandable list: group 0 holds the quick scenes and group 1
 * the others. Each child row shows "room name-scene name" and an image that removes the scene from
 * the quick group or adds it. A tap flips the scene's quick flag, moves it to the end of the other
 * list and redraws. Adding is refused with a toast once three scenes are quick. The caller reads
 * the result through getQuickScenes.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import base.ViewFinder;
import com.syvitor.smarthome.R;
import scene.Scene;
import app.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 快捷场景适配器
 *
 */
public class QuickSceneAdapter extends BaseExpandableListAdapter
{
    private Context context;

    /**
     * Group 1 children; scenes whose quick flag is false.
     */
    private List<Scene> normalScenes;
    /**
     * Group 0 children; scenes whose quick flag is true. The three-scene limit applies only to
     * taps, not to what setScenes loads.
     */
    private List<Scene> quickScenes;

    public QuickSceneAdapter(Context context, List<Scene> scenes)
    {
        this.context = context;

        setScenes(scenes);
    }

    /**
     * Returns the live list, so it reflects every add and remove made by taps so far.
     */
    public List<Scene> getQuickScenes()
    {
        return quickScenes;
    }

    /**
     * Builds two new lists on each call, so earlier edits are discarded; a null or empty input
     * leaves both groups empty. The call does not redraw, so a caller replacing scenes after
     * construction must call notifyDataSetChanged.
     */
    public void setScenes(List<Scene> scenes)
    {
        normalScenes = new ArrayList<>();
        quickScenes = new ArrayList<>();

        if(scenes != null && scenes.size() > 0)
        {
            for(Scene scene : scenes)
            {
                if(scene.isQuick())
                    quickScenes.add(scene);
                else
                    normalScenes.add(scene);
            }
        }
    }

    @Override
    public int getGroupCount()
    {
        // There are always two groups, even when one of them has no scenes.
        return 2;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        // Group 0 counts quick scenes and any other group position counts the rest; the same
        // mapping is used by getChildView.
        if(groupPosition == 0)
        {
            return quickScenes.size();
        }
        else
        {
            return normalScenes.size();
        }
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        return null;
    }

    /**
     * Group and child ids are all 0, and hasStableIds is false, so the list does not use ids to
     * follow rows.
     */
    @Override
    public long getGroupId(int groupPosition)
    {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return 0;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        // Only the title changes between the two groups, so a recycled group view can serve
        // either.
        if(convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_quick_group, null);
        }

        TextView titleTxt = (TextView) ViewFinder.find(convertView, R.id.groupTitleTxt);

        if(groupPosition == 0)
            titleTxt.setText("已添加");
        else
            titleTxt.setText("可添加");

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        if(convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_quick_scene, null);
        }

        TextView nameTxt = (TextView) ViewFinder.find(convertView, R.id.sceneNameTxt);

        ImageView addImg = (ImageView) ViewFinder.find(convertView, R.id.addImg);

        final Scene scene;

        // The image depends on the group, not the scene's flag, so group 0 always offers remove
        // and group 1 always offers add.
        if(groupPosition == 0)
        {
            scene = quickScenes.get(childPosition);
            addImg.setImageResource(R.drawable.icon_quick_remove);
        }
        else
        {
            scene = normalScenes.get(childPosition);
            addImg.setImageResource(R.drawable.icon_quick_add);
        }

        nameTxt.setText(scene.getRoom().getName() + "-" + scene.getName());

        // The scene is captured at bind time, and the click branches on its current flag. For
        // example, with three quick scenes a tap on add in group 1 only shows the toast, while a
        // tap on remove in group 0 moves that scene to group 1 and frees a slot.
        addImg.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(scene.isQuick())
                {
                    scene.setQuick(false);
                    quickScenes.remove(scene);
                    normalScenes.add(scene);
                }
                else
                {
                    if(quickScenes.size() < 3)
                    {
                        scene.setQuick(true);
                        quickScenes.add(scene);
                        normalScenes.remove(scene);
                    }
                    else
                    {
                        ToastUtil.show(context, "最多只可以选择三个场景");
                    }
                }

                // Called on every tap, including a refused add, so the list is always redrawn from
                // the updated lists.
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    /**
     * Children are not selectable list items; changes happen only through the image tap.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return false;
    }
}
