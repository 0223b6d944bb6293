/*
 * Binds chat messages into one row layout that holds views for every kind of message. Each bind
 * hides all of them, then shows the one chosen by the message type ("sent", "received",
 * "image-sent", "image-received") and, for text, by whether it has fewer than 31 characters. Image
 * messages carry their URL in the text field; Glide loads it, and tapping the image passes it to
 * ImageDisplay. Tapping the row toggles the time label of the shown variant. mAuth is set in
 * onCreateViewHolder, which RecyclerView calls before any bind, and binding leaves the row
 * untouched when no user is signed in.
 */
package com.game.ui.recyclerViewAdapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.game.ui.R;
import com.game.ui.displays.ImageDisplay;
import com.game.ui.messages.Message;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;

public class MessagesRecyclerViewAdapter extends RecyclerView.Adapter<MessagesRecyclerViewAdapter.ViewHolder>{

    /**
     * Caller's list held by reference; getItemCount and onBindViewHolder read it directly.
     */
    private final ArrayList<Message> messages;
    /**
     * Assigned in onCreateViewHolder rather than the constructor. onBindViewHolder dereferences
     * it, so it relies on a holder having been created first.
     */
    private FirebaseAuth mAuth;
    private final Context mContext;

    public MessagesRecyclerViewAdapter(ArrayList<Message> messages, Context mContext) {
        this.messages = messages;
        this.mContext = mContext;
    }

    /**
     * One layout carries a short (wrapped) and long (unwrapped) text bubble for each direction, an
     * image view for each direction, and a time label for every one of those six views.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout layout;
        TextView textViewSentWrapped;
        TextView textViewSentUnwrapped;
        TextView textViewReceivedWrapped;
        TextView textviewReceivedUnwrapped;
        TextView textViewTimeReceivedWrapped;
        TextView textViewTimeReceivedUnwrapped;
        TextView textViewTimeSentWrapped;
        TextView textViewTimeSentUnwrapped;
        TextView textViewTimeImageSent;
        TextView textViewTimeImageReceived;
        ImageView imageViewSent;
        ImageView imageViewReceived;

        public ViewHolder(View itemView) {
            super(itemView);
            textViewSentWrapped = itemView.findViewById(R.id.activity_chat_edit_text_sent_wrapped);
            textViewSentUnwrapped = itemView.findViewById(R.id.activity_chat_edit_text_sent_unwrapped);
            textViewReceivedWrapped = itemView.findViewById(R.id.activity_chat_edit_text_received_wrapped);
            textviewReceivedUnwrapped = itemView.findViewById(R.id.activity_chat_edit_text_received_unwrapped);
            textViewTimeReceivedWrapped = itemView.findViewById(R.id.activity_chat_text_view_time_received_wrapped);
            textViewTimeReceivedUnwrapped = itemView.findViewById(R.id.activity_chat_text_view_time_received_unwrapped);
            textViewTimeSentWrapped = itemView.findViewById(R.id.activity_chat_text_view_time_sent_wrapped);
            textViewTimeSentUnwrapped = itemView.findViewById(R.id.activity_chat_text_view_time_sent_unwrapped);
            textViewTimeImageSent = itemView.findViewById(R.id.activity_chat_text_view_time_image_sent);
            textViewTimeImageReceived = itemView.findViewById(R.id.activity_chat_text_view_time_image_received);
            imageViewSent = itemView.findViewById(R.id.activity_chat_image_sent);
            imageViewReceived = itemView.findViewById(R.id.activity_chat_image_received);
            layout = itemView.findViewById(R.id.message_layout_id);
            // Link colors are set once per holder: yellow in sent bubbles, blue in received ones.
            textViewSentWrapped.setLinkTextColor(Color.YELLOW);
            textViewSentUnwrapped.setLinkTextColor(Color.YELLOW);
            textViewReceivedWrapped.setLinkTextColor(Color.BLUE);
            textviewReceivedUnwrapped.setLinkTextColor(Color.BLUE);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        mAuth = FirebaseAuth.getInstance();
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_chat_layout_messages, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull MessagesRecyclerViewAdapter.ViewHolder holder, int position) {
        // With no signed-in user the holder is not touched, so a recycled row keeps the content of
        // the message it showed before.
        if(mAuth.getCurrentUser() != null) {
            Message message = messages.get(position);
            // Every content view and time label is hidden first because recycled holders keep
            // their earlier visibility; at most one content view is then shown, and its time label
            // stays hidden until the row is tapped.
            holder.textViewSentWrapped.setVisibility(View.GONE);
            holder.textViewSentUnwrapped.setVisibility(View.GONE);
            holder.textViewReceivedWrapped.setVisibility(View.GONE);
            holder.textviewReceivedUnwrapped.setVisibility(View.GONE);
            holder.imageViewSent.setVisibility(View.GONE);
            holder.imageViewReceived.setVisibility(View.GONE);
            holder.textViewTimeReceivedWrapped.setVisibility(View.GONE);
            holder.textViewTimeReceivedUnwrapped.setVisibility(View.GONE);
            holder.textViewTimeSentWrapped.setVisibility(View.GONE);
            holder.textViewTimeSentUnwrapped.setVisibility(View.GONE);
            holder.textViewTimeImageSent.setVisibility(View.GONE);
            holder.textViewTimeImageReceived.setVisibility(View.GONE);
            // Types are compared ignoring case; a type matching none of the four branches leaves
            // the row fully hidden.
            if (message.getType().equalsIgnoreCase("sent")) {
                // Split at 31 characters: a 30-character text uses the wrapped bubble, a
                // 31-character text uses the unwrapped one. length() counts UTF-16 units.
                if (message.getText().length() < 31) {
                    holder.textViewSentWrapped.setVisibility(View.VISIBLE);
                    holder.textViewSentWrapped.setText(message.getText());
                    // Time text is set but left hidden; the row click makes it visible.
                    holder.textViewTimeSentWrapped.setText(message.getMessageTimestamp());
                } else {
                    holder.textViewSentUnwrapped.setVisibility(View.VISIBLE);
                    holder.textViewSentUnwrapped.setText(message.getText());
                    holder.textViewTimeSentUnwrapped.setText(message.getMessageTimestamp());
                }
            } else if (message.getType().equalsIgnoreCase("received")){
                if(message.getText().length() < 31){
                    holder.textViewReceivedWrapped.setVisibility(View.VISIBLE);
                    holder.textViewReceivedWrapped.setText(message.getText());
                    holder.textViewTimeReceivedWrapped.setText(message.getMessageTimestamp());
                } else{
                    holder.textviewReceivedUnwrapped.setVisibility(View.VISIBLE);
                    holder.textviewReceivedUnwrapped.setText(message.getText());
                    holder.textViewTimeReceivedUnwrapped.setText(message.getMessageTimestamp());
                }
            }
            else if(message.getType().equalsIgnoreCase("image-sent")){
                holder.imageViewSent.setVisibility(View.VISIBLE);
                holder.textViewTimeImageSent.setText(message.getMessageTimestamp());
                // For image types the message text is the image URL.
                Glide.with(mContext).load(message.getText()).into(holder.imageViewSent);
                // The listener is set on every bind so it captures this message's URL, not one
                // from an earlier message on the same holder.
                holder.imageViewSent.setOnClickListener(v -> {
                    Intent intent = new Intent(mContext, ImageDisplay.class);
                    intent.putExtra("imageUrl", message.getText());
                    mContext.startActivity(intent);
                });
            }
            else if(message.getType().equalsIgnoreCase("image-received")){
                holder.imageViewReceived.setVisibility(View.VISIBLE);
                holder.textViewTimeImageReceived.setText(message.getMessageTimestamp());
                Glide.with(mContext).load(message.getText()).into(holder.imageViewReceived);
                holder.imageViewReceived.setOnClickListener(v -> {
                    Intent intent = new Intent(mContext, ImageDisplay.class);
                    intent.putExtra("imageUrl", message.getText());
                    mContext.startActivity(intent);
                });
            }
            // Toggles the time label of the visible variant. Image types flip their own label. For
            // text types, each of the four checks shows its label only when type and length match
            // and the label is hidden, and otherwise hides it. One tap shows the matching label,
            // the next hides it, and the other text labels are forced hidden. Example: a
            // 40-character "received" message has its unwrapped label turned from hidden to
            // visible on the first tap, with the wrapped label set hidden, then back to hidden on
            // the second tap.
            holder.layout.setOnClickListener(v -> {
                if (message.getType().equalsIgnoreCase("image-sent")) {
                    if (holder.textViewTimeImageSent.getVisibility() == View.GONE) {
                        holder.textViewTimeImageSent.setVisibility(View.VISIBLE);
                    } else {
                        holder.textViewTimeImageSent.setVisibility(View.GONE);
                    }
                } else if (message.getType().equalsIgnoreCase("image-received")) {
                    if (holder.textViewTimeImageReceived.getVisibility() == View.GONE) {
                        holder.textViewTimeImageReceived.setVisibility(View.VISIBLE);
                    } else {
                        holder.textViewTimeImageReceived.setVisibility(View.GONE);
                    }
                }
                // The length tests must use the same 31 split as the bind above, or the label
                // toggled would be one whose text was never set.
                if (message.getType().equalsIgnoreCase("received") && message.getText().length() < 31 && holder.textViewTimeReceivedWrapped.getVisibility() == View.GONE) {
                    holder.textViewTimeReceivedWrapped.setVisibility(View.VISIBLE);
                } else {
                    holder.textViewTimeReceivedWrapped.setVisibility(View.GONE);
                }
                if (message.getType().equalsIgnoreCase("received") && message.getText().length() >= 31 && holder.textViewTimeReceivedUnwrapped.getVisibility() == View.GONE) {
                    holder.textViewTimeReceivedUnwrapped.setVisibility(View.VISIBLE);
                } else {
                    holder.textViewTimeReceivedUnwrapped.setVisibility(View.GONE);
                }
                if (message.getType().equalsIgnoreCase("sent") && message.getText().length() < 31 && holder.textViewTimeSentWrapped.getVisibility() == View.GONE) {
                    holder.textViewTimeSentWrapped.setVisibility(View.VISIBLE);
                } else {
                    holder.textViewTimeSentWrapped.setVisibility(View.GONE);
                }
                if (message.getType().equalsIgnoreCase("sent") && message.getText().length() >= 31 && holder.textViewTimeSentUnwrapped.getVisibility() == View.GONE) {
                    holder.textViewTimeSentUnwrapped.setVisibility(View.VISIBLE);
                } else {
                    holder.textViewTimeSentUnwrapped.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Row count follows the shared list's current size.
        return this.messages.size();
    }
}
