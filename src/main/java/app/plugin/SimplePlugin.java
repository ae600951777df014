package app.plugin;

import android.content.Context;

import pluginhost.PluginRequest;

public abstract class SimplePlugin extends PluginBase {

    /**
     * Does nothing by default, so subclasses override it only when needed.
     */
    public void onInit(Context context,PluginRequest request){}

    public boolean isAvailable(){
        return true;
    }


}
