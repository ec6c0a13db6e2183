/*
 * Drives the avatar flow end to end: after logging in as admin, a tap on the POS screen's avatar
 * starts ExplorerActivity, whose content-picker request is answered with a 120x80 red PNG written
 * to the app cache. The test then checks that the avatar now shows a bitmap, that logo.png under
 * the KasirToko folder of external storage holds an 80x80 image, and that the explorer is
 * finishing.
 */
package com.norritec.app.operator.kasirtoko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;

import com.norritec.myexplorer.ExplorerActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarTest extends AppTestBase {

    @Test
    public void aPickedImageIsCroppedToASquareShownAndKeptAsTheLogo() throws Exception {
        loginAs("admin", "admin123");
        CircleImageView avatar = pos.findViewById(R.id.imgAvatar);
        avatar.performClick();
        ExplorerActivity explorer = launchStarted(ExplorerActivity.class);

        // the picker (another app) hands back a 120x80 picture
        Intent pick = shadowOf(explorer).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Bitmap photo = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        File picked = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // receiveResult hands the file URI to the explorer as the picker's answer to the request
        // captured above; the wait then idles the main looper until the avatar's drawable turns
        // into a bitmap.
        shadowOf(explorer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable);

        File logo = new File(new File(Environment.getExternalStorageDirectory(), "KasirToko"), "logo.png");
        assertTrue(logo.exists());
        Bitmap kept = BitmapFactory.decodeFile(logo.getAbsolutePath());
        // An 80x80 logo from a 120x80 source means the square took the shorter side, 80, as its
        // edge.
        assertEquals(80, kept.getWidth());
        assertEquals(80, kept.getHeight());
        assertTrue(explorer.isFinishing());
    }
}
