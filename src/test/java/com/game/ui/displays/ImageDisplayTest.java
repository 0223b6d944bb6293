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

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageDisplayTest {

    @Test
    public void showsThePhotoItIsGiven() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        ImageIO.write(new BufferedImage(24, 16, BufferedImage.TYPE_INT_RGB), "png", photo);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageDisplay.class);
        intent.putExtra("imageUrl", photo.getPath());

        ImageView view = Robolectric.buildActivity(ImageDisplay.class, intent).setup().get()
                .findViewById(R.id.activity_image_view_display);
        for (int i = 0; i < 100 && view.getDrawable() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        Drawable shown = view.getDrawable();
        assertNotNull(shown);
        // Glide fits the 24x16 photo to the view, keeping its shape.
        assertEquals(1.5, (double) shown.getIntrinsicWidth() / shown.getIntrinsicHeight(), 0.02);
    }
}
