/*
 * Splits fragment view creation into hooks. `onCreateView` delegates to `createContentView`, and
 * once the view exists, `onViewCreated` runs `onPreSetup`, `setupView` and `onPostSetup` in that
 * order.
 */
package app.ui.tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public abstract class BaseViewFragment extends Fragment {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onPreSetup();
        setupView(view, savedInstanceState);
        onPostSetup();
    }

    /**
     * Optional hook. It does nothing unless a subclass overrides it.
     */
    protected void onPreSetup() {

    }

    protected abstract void onPostSetup();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only the inflater is passed on, so subclasses inflate without the container or saved
        // state.
        return createContentView(inflater);
    }

    protected abstract View createContentView(LayoutInflater inflater);
    protected abstract void setupView(View view, Bundle savedInstanceState);
}
