package com.norritec.myexplorer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Window;

import java.io.File;

/**
 * Shows no UI of its own. It asks the camera app for a picture, stored in a new MediaStore
 * image. With the "type" extra "crop" the picture is then cut to a centred square in the cache
 * file "cropped". The picture's Uri goes back under "data" by package-scoped broadcast on
 * TakeCamera.BROADCAST_ACTION_TAKE_CAMERA, then the activity finishes. A cancelled or failed
 * picture finishes without a broadcast.
 */
public class CameraActivity extends Activity {

    private static final int REQUEST_CAMERA = 1888;
    String type = "camera";
    Uri photoUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        if (getIntent().hasExtra("type")) {
            type = getIntent().getStringExtra("type");
        }

        if (savedInstanceState != null && savedInstanceState.containsKey("photoUri")) {
            photoUri = savedInstanceState.getParcelable("photoUri");
            return;
        }

        photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        try {
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (ActivityNotFoundException e) {
            getContentResolver().delete(photoUri, null, null);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photoUri", photoUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
            Uri uri = photoUri;
            if (type.equals("crop")) {
                Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
                if (!new Crop(photoUri).output(outputUri).asSquare().save(this)) {
                    finish();
                    return;
                }
                uri = outputUri;
            }
            Intent intent = new Intent(TakeCamera.BROADCAST_ACTION_TAKE_CAMERA);
            intent.setPackage(getPackageName());
            intent.putExtra("data", uri);
            sendBroadcast(intent);
        } else if (requestCode == REQUEST_CAMERA) {
            getContentResolver().delete(photoUri, null, null);
        }
        finish();
    }
}
