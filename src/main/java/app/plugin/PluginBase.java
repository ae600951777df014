/*
 * Plugin base with an empty onStart hook taking a Context, Glide and Registry.
 */
package app.plugin;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;

public abstract class PluginBase {

    public void onStart(Context context, Glide pluginConfig, Registry pluginSession){}

}
