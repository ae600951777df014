package app.plugin;

import android.content.Context;

import pluginhost.PluginConfig;
import pluginhost.PluginSession;

public abstract class PluginBase {

    /**
     * Empty default, so subclasses override onStart only when they need it.
     */
    public void onStart(Context context, PluginConfig pluginConfig, PluginSession pluginSession){}

}
