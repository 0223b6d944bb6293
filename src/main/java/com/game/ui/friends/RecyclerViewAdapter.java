package com.game.ui.friends;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.game.ui.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * puts the friends data that are being fetched
 * from the firebase into the recycler view.
 */
public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {
    private final ArrayList<String> mImageNames;
    private final ArrayList<String> mImages;
    private final ArrayList<String> mFriendsId;

    private final Context mContext;

    /**
     * Keeps the caller's lists themselves, so later changes to them show up here; all three must
     * hold the same number of entries in the same order.
     */
    public RecyclerViewAdapter(ArrayList<String> mImageNames, ArrayList<String> mImages, ArrayList<String> mFriendsId, Context mContext) {
        this.mImageNames = mImageNames;
        this.mImages = mImages;
        this.mFriendsId = mFriendsId;
        this.mContext = mContext;
    }


    /**
     * creating the view holder class for the recycler view from the class
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        CircleImageView image;
        TextView text;
        ConstraintLayout layout;

        public ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.recycler_view_image);
            text = itemView.findViewById(R.id.connections_activity_title_bar);
            layout = itemView.findViewById(R.id.layout_list_id);
        }
    }

    /**
     * inflates the layout_list_item and wraps it in a ViewHolder.
     * @return new item view holder with LayoutInflated layout_list_item
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_list_item, parent, false);
        return new ViewHolder(view);
    }


    /**
     * loads the friend's image with Glide, showing a cancel icon
     * if loading fails, sets the friend's name, and opens the
     * FriendProfileActivity when the item is clicked.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Shows the red cancel icon when the image cannot be loaded.
        Glide.with(mContext)
                .load(mImages.get(position))
                .error(R.drawable.ic_baseline_red_cancel_24)
                .into(holder.image);

        holder.text.setText(mImageNames.get(position));

        // position is captured at bind time, so a click opens the friend bound to this row at that
        // moment.
        holder.layout.setOnClickListener(view -> {

            Intent intent = new Intent(mContext, FriendProfileActivity.class);
            intent.putExtra("imageUrl", mImages.get(position));
            intent.putExtra("friendName", mImageNames.get(position));
            intent.putExtra("friendId", mFriendsId.get(position));
            intent.putExtra("isRootFriendsActivity", true);

            // The cast after this call needs the item view's context to be an AppCompatActivity;
            // it turns off the opening animation.
            mContext.startActivity(intent);
            ((AppCompatActivity) view.getContext()).overridePendingTransition(0, 0);

        });

    }

    /**
     * @return the size of mImageNames
     */
    @Override
    public int getItemCount() {
        // The count comes from the names list only, so the image and id lists must be at least as
        // long.
        return mImageNames.size();
    }

}
