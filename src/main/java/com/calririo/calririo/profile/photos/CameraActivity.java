package com.calririo.calririo.profile.photos;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.calririo.calririo.dbhelper.ContentDbHelper;
import com.calririo.calririo.utils.ContentUtils;

/**
 * Takes a photo with the device's camera app. It has no layout: the returned photo is saved with
 * its thumbnail in internal storage, written as a new image row, and RESULT_OK goes back to
 * MyPhotosFragment, which uploads the newest image row. A cancel or a missing camera app returns
 * RESULT_CANCELED.
 */
public class CameraActivity extends AppCompatActivity {

    private static final String TAG = "CameraActivity";
    /**
     * Distinct codes tell the permission answer apart from the camera app's result.
     */
    private static final int CAMERA_PERMISSION = 201;
    private static final int IMAGE_CAPTURE = 202;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the first start opens the camera app; a recreated screen waits for its result.
        if (savedInstanceState == null) {
            // The app declares CAMERA for video recording, so the camera app may be started only
            // once that permission is granted.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            } else {
                // The answer arrives in onRequestPermissionsResult, which either opens the camera
                // app or cancels.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
            }
        }
    }

    private void takePhoto() {
        try {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), IMAGE_CAPTURE);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no camera app: " + e);
            // Finishing with a result keeps the caller from waiting on a screen that shows
            // nothing.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION) {
            // An empty result, as when the request is interrupted, counts as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are left alone.
        if (requestCode != IMAGE_CAPTURE) {
            return;
        }

        // Without an output Uri the camera app returns the photo as a bitmap in the "data" extra.
        Bitmap photo = (resultCode == RESULT_OK && data != null && data.getExtras() != null)
                ? (Bitmap) data.getExtras().get("data") : null;
        String path = ContentUtils.saveToInternalStorage(getApplicationContext(), photo, "imageDir");
        // Only a saved file gets an image row; without one the caller sees RESULT_CANCELED.
        if (path == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // The thumbnail is saved from the same bitmap into its own directory.
        String thumbnail = ContentUtils.saveToInternalStorage(getApplicationContext(), photo, "thumbDir");

        // The null server id marks the row as not uploaded yet; MyPhotosFragment sets it.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        ContentDbHelper.getInstance(this).writeImage(uid, path, thumbnail, null);
        setResult(RESULT_OK);
        finish();
    }
}
