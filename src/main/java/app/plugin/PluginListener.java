/*
 * Deprecated callbacks: onPrepare takes a Context and GlideBuilder, onExecute a Context, Glide and
 * Registry.
 */
package app.plugin;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;

@Deprecated
public interface PluginListener {


    public void onPrepare(Context context, GlideBuilder request);
    public void onExecute(Context context, Glide config, Registry session);
}
