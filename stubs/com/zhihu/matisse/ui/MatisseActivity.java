// Stands in for Matisse's picker screen (com.zhihu.matisse.ui.MatisseActivity, not served by any
// registry): hands the pick to the device's gallery (and camera, when capture is on), copies what
// comes back into files and returns their paths. On a device with neither, the pick is the image
// files named in the system property matisse.pick (paths joined by File.pathSeparator).
package com.zhihu.matisse.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Returns copies, not the originals: a content URI is streamed into a new file under the cache
 * directory and that path is returned, and only the path extra is set, while Matisse also returns
 * the picked URIs. The maxSelectable limit is not enforced during picking; finishWith keeps the
 * first max paths afterwards, so with max 2 and four images picked in the gallery, two paths come
 * back.
 */
public class MatisseActivity extends Activity {

    public static final String EXTRA_RESULT_SELECTION_PATH = "extra_result_selection_path";
    public static final String EXTRA_MIME_TYPES = "extra_mime_types";
    public static final String EXTRA_MAX_SELECTABLE = "extra_max_selectable";
    public static final String EXTRA_CAPTURE_AUTHORITY = "extra_capture_authority";
    public static final String PICK_PROPERTY = "matisse.pick";

    private File shot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            shot = (File) savedInstanceState.getSerializable("shot");
            return;
        }
        List<Intent> choices = new ArrayList<>();
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_MIME_TYPES, getIntent().getStringArrayListExtra(EXTRA_MIME_TYPES).toArray(new String[0]))
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, getIntent().getIntExtra(EXTRA_MAX_SELECTABLE, 1) > 1);
        if (pick.resolveActivity(getPackageManager()) != null) {
            choices.add(pick);
        }
        String authority = getIntent().getStringExtra(EXTRA_CAPTURE_AUTHORITY);
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (authority != null && camera.resolveActivity(getPackageManager()) != null) {
            shot = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_" + System.currentTimeMillis() + ".jpg");
            camera.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, authority, shot))
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            choices.add(camera);
        }
        if (choices.isEmpty()) {
            ArrayList<String> paths = new ArrayList<>();
            for (String path : System.getProperty(PICK_PROPERTY, "").split(File.pathSeparator)) {
                if (new File(path).isFile()) {
                    paths.add(path);
                }
            }
            finishWith(paths);
            return;
        }
        Intent chooser = Intent.createChooser(choices.remove(0), null)
                .putExtra(Intent.EXTRA_INITIAL_INTENTS, choices.toArray(new Intent[0]));
        startActivityForResult(chooser, 1);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("shot", shot);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ArrayList<String> paths = new ArrayList<>();
        if (resultCode == RESULT_OK) {
            ClipData clip = data == null ? null : data.getClipData();
            for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
                addCopy(clip.getItemAt(i).getUri(), paths);
            }
            if (clip == null && data != null && data.getData() != null) {
                addCopy(data.getData(), paths);
            }
            if (paths.isEmpty() && shot != null && shot.length() > 0) {
                paths.add(shot.getPath());
            }
        }
        finishWith(paths);
    }

    private void addCopy(Uri uri, List<String> paths) {
        if ("file".equals(uri.getScheme())) {
            paths.add(uri.getPath());
            return;
        }
        File copy = new File(getCacheDir(), "pick_" + System.nanoTime());
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            paths.add(copy.getPath());
        } catch (IOException e) {
            copy.delete();
        }
    }

    private void finishWith(ArrayList<String> paths) {
        int max = getIntent().getIntExtra(EXTRA_MAX_SELECTABLE, 1);
        if (paths.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_RESULT_SELECTION_PATH,
                    new ArrayList<>(paths.subList(0, Math.min(max, paths.size())))));
        }
        finish();
    }
}
