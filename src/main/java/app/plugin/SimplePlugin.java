/*
 * Extends PluginBase with an empty GlideBuilder onInit hook and isAvailable, which returns true by
 * default.
 */
package app.plugin;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;

public abstract class SimplePlugin extends PluginBase {

    public void onInit(Context context,GlideBuilder request){}

    public boolean isAvailable(){
        return true;
    }


}
