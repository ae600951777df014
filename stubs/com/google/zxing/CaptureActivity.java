// Stands in for the barcode scanner's CaptureActivity (zxing's Android app, not a served library).
// This machine has no camera: the "camera" sees the image file named by the Intent's extra "path"
// or, without one, by the system property zxing.capture. The scanner decodes it with zxing
// (sync.QrCodeDecoder) and returns the text as the extra "result", as the real scanner does; with
// no image or no readable code it keeps showing its viewfinder until the user backs out.
package com.google.zxing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.zxing.views.ViewfinderView;

import sync.QrCodeDecoder;

public class CaptureActivity extends Activity {

    public static final String PROPERTY = "zxing.capture";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ViewfinderView(this, null));
        String path = getIntent().getStringExtra("path");
        if (path == null) {
            path = System.getProperty(PROPERTY);
        }
        String result = path == null ? null : QrCodeDecoder.decode(path);
        if (!TextUtils.isEmpty(result)) {
            setResult(RESULT_OK, new Intent().putExtra("result", result));
            finish();
        }
    }
}
