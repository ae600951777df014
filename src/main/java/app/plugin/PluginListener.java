package app.plugin;

import android.content.Context;

import pluginhost.PluginConfig;
import pluginhost.PluginRequest;
import pluginhost.PluginSession;

/**
 * Deprecated; PluginBase.onStart receives the same config and session types as onExecute.
 */
@Deprecated
public interface PluginListener {


    public void onPrepare(Context context, PluginRequest request);
    public void onExecute(Context context, PluginConfig config, PluginSession session);
}
