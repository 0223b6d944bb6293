/*
 * Shows each pending request as a row with an image and a name, taking row i from index i of
 * twelve parallel string lists. Tapping a row starts ConnectionRequestInterface with every list's
 * value at that position as intent extras. getItemCount uses only the image list's size while the
 * click reads every list at the same index, so every list needs at least as many entries as the
 * image list.
 */
package com.game.ui.recyclerViewAdapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.game.ui.R;
import com.game.ui.notification.ConnectionRequestInterface;

import java.util.ArrayList;

public class RequestsListRecyclerViewAdapter extends RecyclerView.Adapter<RequestsListRecyclerViewAdapter.ViewHolder> {

    /**
     * The twelve lists are kept by reference and read in parallel: the entry at index i in each
     * belongs to the same request.
     */
    private final ArrayList<String> attackerImage;
    private final ArrayList<String> attackerName;
    private final ArrayList<String> attackerAge;
    private final ArrayList<String> attackerStatus;
    private final ArrayList<String> attackerId;
    private final ArrayList<String> attackerBiography;
    private final ArrayList<String> attackerGender;
    private final ArrayList<String> attackerSocialMedia;
    private final ArrayList<String> attackerHeight;
    private final ArrayList<String> attackerInterest;
    private final ArrayList<String> attackerNote;
    private final ArrayList<String> baitId;
    private final Context mContext;

    /**
     * Parameter order differs from the field declaration order, for example gender comes right
     * after age, so callers must follow this signature; passing lists in field order would put
     * values under the wrong extras.
     */
    public RequestsListRecyclerViewAdapter(ArrayList<String> attackerImage, ArrayList<String> attackerName, ArrayList<String> attackerAge, ArrayList<String> attackerGender,
                                           ArrayList<String> attackerSocialMedia, ArrayList<String> attackerHeight, ArrayList<String> attackerInterest, ArrayList<String> attackerNote,
                                           ArrayList<String> attackerBiography, ArrayList<String> attackerStatus, ArrayList<String> attackerId, ArrayList<String> baitId,
                                           Context mContext) {
        this.attackerImage = attackerImage;
        this.attackerName = attackerName;
        this.attackerAge = attackerAge;
        this.attackerGender = attackerGender;
        this.attackerSocialMedia = attackerSocialMedia;
        this.attackerHeight = attackerHeight;
        this.attackerInterest = attackerInterest;
        this.attackerNote = attackerNote;
        this.attackerBiography = attackerBiography;
        this.attackerStatus = attackerStatus;
        this.attackerId = attackerId;
        this.baitId = baitId;
        this.mContext = mContext;
    }

    /**
     * Looks up the image, name and clickable layout once per inflated row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageViewSenderImage;
        TextView textViewSenderName;
        ConstraintLayout layout;

        public ViewHolder(View itemView) {
            super(itemView);
            imageViewSenderImage = itemView.findViewById(R.id.requests_list_image_view);
            textViewSenderName = itemView.findViewById(R.id.requests_list_text_view);
            layout = itemView.findViewById(R.id.layout_request_list_id);
        }
    }

    @NonNull
    @Override
    public RequestsListRecyclerViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_list_people_request, parent, false);
        return new RequestsListRecyclerViewAdapter.ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RequestsListRecyclerViewAdapter.ViewHolder holder, int position) {
        // Only the image and name are displayed; the other ten lists are used only when building
        // the intent.
        Glide.with(mContext).load(attackerImage.get(position)).into(holder.imageViewSenderImage);
        holder.textViewSenderName.setText(attackerName.get(position));
        // The lambda captures the position from this bind, so the click reads every list at the
        // index the row was bound with.
        holder.layout.setOnClickListener(v -> {
            Intent intent = new Intent(mContext, ConnectionRequestInterface.class);
            // Each value goes under a "sender"-prefixed key, except the last list's ID, which uses
            // its own key name. The receiving activity has to read the same key strings.
            intent.putExtra("senderName", attackerName.get(position));
            intent.putExtra("senderId", attackerId.get(position));
            intent.putExtra("senderAge", attackerAge.get(position));
            intent.putExtra("senderBiography", attackerBiography.get(position));
            intent.putExtra("senderStatus", attackerStatus.get(position));
            intent.putExtra("senderGender", attackerGender.get(position));
            intent.putExtra("senderSocialMedia", attackerSocialMedia.get(position));
            intent.putExtra("senderHeight", attackerHeight.get(position));
            intent.putExtra("senderInterest", attackerInterest.get(position));
            intent.putExtra("senderNote", attackerNote.get(position));
            intent.putExtra("baitId", baitId.get(position));
            intent.putExtra("senderImage", attackerImage.get(position));
            mContext.startActivity(intent);
            // Assumes the row's context is an AppCompatActivity. Passing 0, 0 right after
            // startActivity turns off the opening animation. Unlike the conversations adapter, the
            // current activity is not finished, so going back returns to this list.
            AppCompatActivity activity = (AppCompatActivity) v.getContext();
            activity.overridePendingTransition(0, 0);
        });
    }

    @Override
    public int getItemCount() {
        // Row count comes from the image list alone.
        return this.attackerImage.size();
    }
}
