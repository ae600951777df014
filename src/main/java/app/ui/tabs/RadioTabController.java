/*
 * Shows one fragment at a time in a container, driven by the checked button of a `RadioGroup` or
 * by `selectTab`. Subclasses supply the container id, the fragment list and the mapping from
 * button id to index. The constructor fetches these before it attaches the change listener. Each
 * selection shows the chosen fragment, adding it on first use, hides every other one, and notifies
 * the selection listener.
 */
package app.ui.tabs;

import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

public abstract class RadioTabController {
    protected FragmentManager fragmentManager;
    protected List<Fragment> fragments;
    protected RadioGroup radioGroup;
    protected int containerId;
    protected OnTabSelectedListener selectionListener;

    /**
     * -1 means no tab has been selected yet.
     */
    protected int selectedIndex = -1;

    private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // If the id maps to no valid index, for example when the group is cleared, no index
            // matches and every fragment is hidden.
            selectedIndex = getIndexFromId(checkedId);
            for (int index = 0; index < fragments.size(); index++) {
                if (index == selectedIndex) {
                    showFragment(index);
                } else {
                    hideFragment(index);
                }
            }
        }
    };

    public RadioTabController(FragmentManager fragmentManager, RadioGroup radioGroup) {
        this.fragmentManager = fragmentManager;

        // These abstract methods run inside the constructor, before subclass field initializers,
        // so implementations must not depend on subclass instance fields.
        containerId = getContainerId();
        fragments = createFragments();
        this.radioGroup = radioGroup;
        radioGroup.setOnCheckedChangeListener(checkedChangeListener);
    }

    public Fragment getFragment(int index) {
        // Returns null when the list is null or the index is past its end.
        if (fragments != null && fragments.size() > index) {
            return fragments.get(index);
        } else {
            return null;
        }
    }

    protected void hideFragment(int index) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment fragment = fragments.get(index);
        // `onPause` is called on every hide, even for fragments that were never added or are
        // already hidden.
        fragment.onPause();
        if (!fragment.isAdded()) {
            // A fragment that was never added has nothing to hide, so the transaction is left
            // uncommitted.
            return;
        }
        transaction.hide(fragment);
        // Allowing state loss lets the switch commit after the host saved its state. The change
        // may then be missing after a restore.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Changes fragments only; the radio button's checked state is left as it was.
     */
    public void selectTab(int index) {
        for (int i = 0; i < fragments.size(); i++) {
            if (i == index) {
                selectedIndex = index;
                showFragment(index);
            } else {
                hideFragment(i);
            }
        }
    }

    protected void showFragment(int index) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment fragment = fragments.get(index);
        if (!fragment.isAdded()) {
            // On first show the fragment is added, and its own lifecycle starts it. `onResume` is
            // called directly only on fragments that were already added.
            transaction.add(containerId, fragment);
        } else {
            fragment.onResume();
            transaction.show(fragment);
        }

        transaction.commitAllowingStateLoss();
        // Fires on every show, whether it came from the radio group or from `selectTab`.
        if (selectionListener != null) {
            selectionListener.onTabSelected(index);
        }
    }

    protected abstract int getContainerId();
    protected abstract List<Fragment> createFragments();
    protected abstract int getIndexFromId(int id);

    public interface OnTabSelectedListener {
        void onTabSelected(int index);
    }
}
