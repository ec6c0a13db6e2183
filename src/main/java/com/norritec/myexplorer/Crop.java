package com.norritec.myexplorer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Crops an image without a crop screen: asSquare keeps the largest centred square, withMaxSize
 * scales the picture down to fit inside the given size. The result is written as PNG to the
 * output file Uri and handed to ExplorerActivity.onActivityResult with request code 6709, as a
 * crop screen started for result would.
 */
public class Crop {

    static final int REQUEST_CROP = 6709;

    private final Uri source;
    private Uri output;
    private boolean square = false;
    private int maxX = 0;
    private int maxY = 0;

    public Crop(Uri source) {
        this.source = source;
    }

    public Crop output(Uri output) {
        this.output = output;
        return this;
    }

    public Crop asSquare() {
        this.square = true;
        return this;
    }

    public Crop withMaxSize(int width, int height) {
        this.maxX = width;
        this.maxY = height;
        return this;
    }

    public void start(ExplorerActivity activity) {
        Intent result = new Intent();
        result.putExtra(MediaStore.EXTRA_OUTPUT, output);
        int resultCode = save(activity) ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        activity.onActivityResult(REQUEST_CROP, resultCode, result);
    }

    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }

    /**
     * Reads the source, crops and scales it, and writes it to the output file. False when the
     * source cannot be read as an image or the output cannot be written.
     */
    boolean save(Context context) {
        try {
            InputStream in = context.getContentResolver().openInputStream(source);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            if (bitmap == null) {
                return false;
            }

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if (square) {
                int side = Math.min(width, height);
                bitmap = Bitmap.createBitmap(bitmap, (width - side) / 2, (height - side) / 2, side, side);
                width = side;
                height = side;
            }
            if (maxX > 0 && maxY > 0 && (width > maxX || height > maxY)) {
                float scale = Math.min((float) maxX / width, (float) maxY / height);
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                        Math.max(1, Math.round(height * scale)), true);
            }

            FileOutputStream out = new FileOutputStream(output.getPath());
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
