package com.game.ui.displays;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.game.ui.R;

/**
 * this activity loads the image url that are being sent
 * from the sender and parsing it to the Glide to retrieve
 * the image and display it.
 */
public class ImageDisplay extends AppCompatActivity {

    private ImageView imageViewDisplayImage;
    private ImageView imageViewArrowBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_display);

        imageViewDisplayImage = findViewById(R.id.activity_image_view_display);
        imageViewArrowBack = findViewById(R.id.activity_image_view_arrow_back);

        getIntentExtras();
        arrowBackListener();
    }

    /**
     * implementing the back arrow listener to the
     * image display class to do the following
     * action to the back arrow button as seen to the
     * image view button.
     */
    private void arrowBackListener() {
        imageViewArrowBack.setOnClickListener(view -> {
            // Calls the activity's own back handling, so the arrow behaves the same as the device
            // back button.
            super.onBackPressed();
        });
    }

    /**
     * getting the image url from the sender to set the
     * desire image to the desire image view to the desire
     * target place.
     */
    private void getIntentExtras() {

        Intent intent = getIntent();
        // Without extras nothing is loaded, and the image view keeps whatever the layout gives it.
        if (intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            String imageUrl = bundle.getString("imageUrl");

            // Glide ties the request to this activity, so it stops when the activity is destroyed.
            Glide.with(this)
                    .load(imageUrl)
                    .into(imageViewDisplayImage);
        }
    }
}
