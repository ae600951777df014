/*
 * Gives the main screen's three tab pages to RadioTabController, shown in R.id.container.
 * createFragments builds them in the order room, home, scene, and getIndexFromId looks a button id
 * up in TAB_IDS. Position i in TAB_IDS must therefore name the button for fragment i.
 */
package sync;

import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.syvitor.smarthome.R;

import java.util.ArrayList;
import java.util.List;

import app.home.HomeFragment;
import app.scene.list.SceneListFragment;
import app.ui.tabs.RadioTabController;
import room.RoomFragment;

/**
 * 主界面的三个标签: 房间(tab_first), 首页(tab_second), 场景(tab_third)
 */
public class TabController extends RadioTabController {
    /**
     * The order must match createFragments; an id not in the array gives -1.
     */
    private static final int[] TAB_IDS = {R.id.tab_first, R.id.tab_second, R.id.tab_third};

    public TabController(FragmentManager fragmentManager, RadioGroup radioGroup) {
        super(fragmentManager, radioGroup);
    }

    @Override
    protected int getContainerId() {
        return R.id.container;
    }

    @Override
    protected List<Fragment> createFragments() {
        List<Fragment> list = new ArrayList<>();
        list.add(new RoomFragment());
        list.add(new HomeFragment());
        list.add(new SceneListFragment());
        return list;
    }

    @Override
    protected int getIndexFromId(int id) {
        for (int i = 0; i < TAB_IDS.length; i++) {
            if (TAB_IDS[i] == id) {
                return i;
            }
        }
        return -1;
    }
}
