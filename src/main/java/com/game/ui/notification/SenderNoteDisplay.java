/*
 * Shows the note text that the request screen passes in its intent extras, with a back arrow that
 * closes the screen. The views must be bound before getIntentExtras runs, because it writes the
 * note straight into the text view.
 */
package com.game.ui.notification;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.game.ui.R;

public class SenderNoteDisplay extends AppCompatActivity {

    private TextView textViewNote;
    private ImageView imageViewArrowBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sender_note_display);

        textViewNote = findViewById(R.id.activity_sender_note_text_view);
        imageViewArrowBack = findViewById(R.id.activity_sender_note_image_view_arrow_back);

        getIntentExtras();
        arrowBackListener();

    }

    private void arrowBackListener(){

        imageViewArrowBack.setOnClickListener(v -> finish());
    }

    private void getIntentExtras(){

        Intent intent = getIntent();
        // Without extras the text view keeps its layout text; a missing note key passes null,
        // which a TextView shows as empty text.
        if(intent.getExtras() != null){
            String senderNote = intent.getExtras().getString("attackerNote");

            textViewNote.setText(senderNote);
        }

    }
}
