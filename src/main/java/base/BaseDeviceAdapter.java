/*
 * Base for RecyclerView adapters that use the shared ViewHolder. A subclass gives the row layout
 * id and binds data by position. Inflation and counting happen here, and a null item list counts
 * as empty.
 */
package base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * 列表适配器的基类: 子类给出列表项布局并绑定数据
 */
public abstract class BaseDeviceAdapter<T> extends RecyclerView.Adapter<ViewHolder> {

    protected Context context;
    protected List<T> items;

    public BaseDeviceAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
    }

    public abstract int getLayoutId();

    public abstract void bindView(ViewHolder holder, int position);

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but without attaching gives the row its layout params;
        // RecyclerView adds the view itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(getLayoutId(), parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A rebound holder still carries the previous item's views, so bindView must set every
        // field it shows.
        bindView(holder, position);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }
}
