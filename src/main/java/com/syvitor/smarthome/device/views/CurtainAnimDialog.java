/*
 * Dialog that plays the curtain GIF, shows a progress bar, and reports a device when its close
 * button is tapped. showCurtain stores the progress and the device, then shows the dialog. The
 * first show runs onCreate, which builds the views and applies the stored progress; later calls
 * update the existing bar directly.
 */
package com.syvitor.smarthome.device.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.device.bean.Device;

import com.bumptech.glide.Glide;

public class CurtainAnimDialog extends Dialog {
    private Context context;
    private int progress;
    private ProgressBar progressBar;
    private OnDeviceClickListener listener;
    private Device device;
    public CurtainAnimDialog(Context context) {
        super(context, R.style.dialog);
        this.context = context;
        getWindow().setGravity(Gravity.CENTER);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_curtain_anim);
        setCanceledOnTouchOutside(true);
        ImageView gifView = (ImageView) findViewById(R.id.gif_image_view);
        Glide
                .with(context)
                .asGif()
                .load(R.mipmap.curtain)
                .into(gifView);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // Applied when the view is first created; showCurtain updates the bar on later shows.
        progressBar.setProgress(progress);
        ((ImageView) findViewById(R.id.btn_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button only passes the device from the latest showCurtain call to the
                // listener; nothing here dismisses the dialog.
                if(listener != null){
                    listener.onDeviceClick(device);
                }
            }
        });
    }

    public void setOnDeviceClickListener(OnDeviceClickListener listener) {
        this.listener = listener;
    }


    /**
     * Needs the dialog to have been shown at least once, because progressBar is assigned in
     * onCreate.
     */
    public void setProgress(int progress){
        progressBar.setProgress(progress);
    }

    public void showCurtain(int progress, Device device){
        this.progress = progress;
        this.device = device;
        // Before the first show the bar does not exist yet, so onCreate picks up the stored
        // progress instead.
        if (progressBar != null) {
            setProgress(progress);
        }
        show();
    }

    public interface OnDeviceClickListener{
        void onDeviceClick(Device device);
    }

}
