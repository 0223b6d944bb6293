package com.game.ui.displays;

import static com.game.ui.TestUsers.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.game.ui.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageDisplayTest {

    /** A 24x16 PNG photo in the app's cache folder. */
    public static File photo() throws IOException {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        ImageIO.write(new BufferedImage(24, 16, BufferedImage.TYPE_INT_RGB), "png", photo);
        return photo;
    }

    /** What the view shows once Glide's background load has come back (null if nothing came within two seconds). */
    public static Drawable shown(ImageView view) throws InterruptedException {
        for (int i = 0; i < 100 && view.getDrawable() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        return view.getDrawable();
    }

    @Test
    public void showsThePhotoItIsGiven() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageDisplay.class);
        intent.putExtra("imageUrl", photo().getPath());

        Drawable shown = shown(Robolectric.buildActivity(ImageDisplay.class, intent).setup().get()
                .findViewById(R.id.activity_image_view_display));
        assertNotNull(shown);
        // Glide fits the 24x16 photo to the view, keeping its shape.
        assertEquals(1.5, (double) shown.getIntrinsicWidth() / shown.getIntrinsicHeight(), 0.02);
    }
}
