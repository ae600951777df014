/*
 * Gives the base RadioTabController the schedule screen's two pages, shown in R.id.container:
 * createFragments builds the custom page first and the system page second. getIndexFromId maps
 * tab_first to 0 and tab_second to 1, so these indexes must stay in step with the list order.
 */
package schedule;

import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.syvitor.smarthome.R;

import java.util.ArrayList;
import java.util.List;

import app.menu.CustomScheduleFragment;
import app.menu.SystemScheduleFragment;
import app.ui.tabs.RadioTabController;

/**
 * 定时页的两个标签: 自定义定时(tab_first)与系统定时(tab_second)
 */
public class ScheduleTabController extends RadioTabController {

    public ScheduleTabController(FragmentManager fragmentManager, RadioGroup radioGroup) {
        super(fragmentManager, radioGroup);
    }

    @Override
    protected int getContainerId() {
        return R.id.container;
    }

    @Override
    protected List<Fragment> createFragments() {
        List<Fragment> list = new ArrayList<>();
        list.add(new CustomScheduleFragment());
        list.add(new SystemScheduleFragment());
        return list;
    }

    @Override
    protected int getIndexFromId(int id) {
        if (id == R.id.tab_first) {
            return 0;
        } else if (id == R.id.tab_second) {
            return 1;
        }
        // Any other button id gives -1.
        return -1;
    }
}
