/*
 * Lets the user add a photo from the gallery or the camera and turns the result into a readable
 * file path. pickFile shows the source dialog, which starts either a get-content intent or a
 * capture intent. The activity then passes each picked uri to notifyUriPicked and the camera
 * outcome to notifyCaptureResult. The camera's target file is kept in currentPath between these
 * steps, and saveState and restoreState carry it across an activity restart. Content without a
 * readable file is copied into the cache, so the listener only ever receives a file path.
 */
package ru.weltelor.android.utils.library.filepick;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.weltelor.android.utils.library.R;

/**
 * Выбор изображения из галереи или съёмка камерой. Результаты интентов приходят в активити
 * (код 1 - выбор, код 2 - съёмка) и передаются сюда через notifyUriPicked и
 * notifyCaptureResult; готовый путь к файлу получает {@link #listener}.
 */
public class FilePicker {

    /**
     * The activity must route results with these codes back here, so its own request codes must
     * not clash with them.
     */
    public static final int REQUEST_PICK = 1;
    public static final int REQUEST_CAPTURE = 2;

    private static final String KEY_CURRENT_PATH = "current_path";

    public PathListener listener;
    /**
     * Layout of one row of the source dialog; its root must be a TextView.
     */
    public int itemLayout = android.R.layout.select_dialog_item;

    private final Activity activity;
    private final String appName;
    /**
     * File the camera writes to, until its result arrives.
     */
    private String currentPath;

    public FilePicker(Activity activity, String appName) {
        this.activity = activity;
        this.appName = appName;
    }

    /**
     * Asks for the source: the gallery or the camera.
     */
    public void pickFile() {
        String[] items = new String[] {
                activity.getString(R.string.file_picker_gallery),
                activity.getString(R.string.file_picker_camera)
        };
        new AlertDialog.Builder(activity)
                .setTitle(R.string.add_photo)
                .setAdapter(new ArrayAdapter<>(activity, itemLayout, items), new SourceClickListener())
                .show();
    }

    private void startPick() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // Openable content can be streamed, which copyToCache relies on.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // From API 18 several images may be chosen. The activity may then receive several uris
            // and hands them over one at a time.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        activity.startActivityForResult(intent, REQUEST_PICK);
    }

    private void startCapture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without a camera app nothing starts and currentPath keeps its old value.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return;
        }
        // Photos go into a subfolder named after appName in the shared pictures directory. If the
        // folder neither exists nor can be created, the capture is dropped.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), appName);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return;
        }
        // The millisecond timestamp keeps successive captures from overwriting each other.
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        // Stored before the intent starts, because only currentPath links the later result to this
        // file.
        currentPath = file.getAbsolutePath();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        activity.startActivityForResult(intent, REQUEST_CAPTURE);
    }

    /**
     * Turns a picked uri into a file path for the listener. Content without a file behind it is
     * copied into the cache directory first.
     */
    public void notifyUriPicked(Uri uri) {
        String path = resolvePath(uri);
        // A uri that cannot be turned into a path, or no listener, ends the pick silently.
        if (path != null && listener != null) {
            listener.onPathPicked(path);
        }
    }

    /**
     * Hands the captured file to the listener; a cancelled capture deletes it.
     */
    public void notifyCaptureResult(boolean success) {
        String path = currentPath;
        // Cleared first, so a repeated or stray result finds no path and returns.
        currentPath = null;
        if (path == null) {
            return;
        }
        File file = new File(path);
        // An empty file counts as a failed capture even when success is true.
        if (success && file.length() > 0) {
            // Lets the gallery see the new photo.
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            if (listener != null) {
                listener.onPathPicked(path);
            }
        } else {
            // Removes the file prepared in startCapture, whether it is empty or not.
            file.delete();
        }
    }

    /**
     * Keeps the pending capture path while the activity is recreated.
     */
    public Bundle saveState() {
        Bundle state = new Bundle();
        // A null path is stored too, so restoring clears any stale path.
        state.putString(KEY_CURRENT_PATH, currentPath);
        return state;
    }

    public void restoreState(Bundle state) {
        // A null bundle, as on a first start, leaves the current path unchanged.
        if (state != null) {
            currentPath = state.getString(KEY_CURRENT_PATH);
        }
    }

    private String resolvePath(Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file: uri already names the file.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        ContentResolver resolver = activity.getContentResolver();
        Cursor cursor = null;
        try {
            // Asks the provider for the media DATA column, which holds a file path.
            cursor = resolver.query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                // The path is used only when it can be read; otherwise the content is copied.
                if (path != null && new File(path).canRead()) {
                    return path;
                }
            }
        } catch (RuntimeException e) {
            // the provider has no data column; the content is copied below
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached on any failure above: no cursor, no row, no readable path or an exception.
        return copyToCache(resolver, uri);
    }

    private String copyToCache(ContentResolver resolver, Uri uri) {
        // Each copy gets a new timestamped name with a jpg suffix, whatever the picked type.
        File file = new File(activity.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = resolver.openInputStream(uri);
            // A provider that yields no stream gives no path.
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            // A failed copy leaves no partial file behind.
            file.delete();
            return null;
        } finally {
            // Both streams are closed on every path, and errors from closing are ignored.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    private final class SourceClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Index 0 is the gallery row of the items array built in pickFile; any other index
            // starts the camera.
            if (which == 0) {
                startPick();
            } else {
                startCapture();
            }
        }
    }
}
