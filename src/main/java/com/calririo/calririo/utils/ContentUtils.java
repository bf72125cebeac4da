package com.calririo.calririo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.calririo.calririo.dbhelper.ContentDbHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * Saves and reads the app's local copies of stories. Every save goes under a fresh file name and
 * returns the file's absolute path, which works with new File, Uri.parse, Glide and ExoPlayer
 * alike; a failure is logged and gives null.
 */
public class ContentUtils {

    private static final String TAG = "ContentUtils";

    /**
     * Saves the bitmap as a JPEG in the app's private directory dirName. A null bitmap saves
     * nothing and gives null.
     */
    public static String saveToInternalStorage(Context context, Bitmap bitmap, String dirName) {
        if (bitmap == null) {
            return null;
        }
        File file = newFile(context, dirName, ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "saveToInternalStorage: " + e);
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * Copies the file behind uri into the app's private directory dirName, keeping its extension.
     * A Uri without a scheme is taken as a plain file path.
     */
    public static String saveUriToInternalStorage(Context context, Uri uri, String dirName) {
        String name = uri.getLastPathSegment();
        // The extension runs from the last dot: "clip.mp4" gives ".mp4", "a.tar.gz" gives ".gz",
        // and a name with no dot, or no path segment, gives "", so the copy then has no extension.
        String extension = (name != null && name.lastIndexOf('.') >= 0) ? name.substring(name.lastIndexOf('.')) : "";
        File file = newFile(context, dirName, extension);
        try (InputStream in = (uri.getScheme() == null) ? new FileInputStream(uri.getPath())
                : context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        } catch (IOException e) {
            Log.e(TAG, "saveUriToInternalStorage: " + e);
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * Saves the text story's JSON in the app's private directory "textDir".
     */
    public static String saveStringToInternalStorage(Context context, String string) {
        return saveStringToFile(newFile(context, "textDir", ".json"), string);
    }

    /**
     * Writes string to file as UTF-8, creating the parent directories first, and gives the file's
     * absolute path.
     */
    public static String saveStringToFile(File file, String string) {
        File parent = file.getParentFile();
        // Callers may pass any file, so its directory may not exist yet; mkdirs creates every
        // missing level.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(string.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "saveStringToFile: " + e);
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * Gives the whole file as UTF-8 text.
     */
    public static String readFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "readFile: " + e);
            return null;
        }
    }

    private static File newFile(Context context, String dirName, String extension) {
        // Context.getDir creates the directory when needed. The random UUID name keeps one save
        // from overwriting another.
        return new File(context.getDir(dirName, Context.MODE_PRIVATE), UUID.randomUUID().toString() + extension);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies 8192 bytes at a time. read gives -1 only at the end, and a read may fill only
        // part of the buffer, so only the bytes read are written.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Removes the row with this local id from a list shown by the adapter, wherever the row is now;
     * does nothing when the list no longer holds it.
     */
    public static void removeContent(List<ContentDbHelper.Content> contents, RecyclerView.Adapter<?> adapter, int id) {
        for (int i = 0; i < contents.size(); i++) {
            if (contents.get(i).id == id) {
                // The row leaves the list before the adapter is told, at the same index. The
                // return means that when ids repeat, only the first match is removed.
                contents.remove(i);
                adapter.notifyItemRemoved(i);
                return;
            }
        }
    }
}
