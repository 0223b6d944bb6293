/*
 * Binds each conversation entry into a row showing the friend's avatar, name, last message, a time
 * label and an unread counter. Tapping a row opens ChatActivity with the friend's details and
 * finishes the current activity. The time label is built by splitting Date.toString into tokens.
 * isToday compares a rebuilt "MMM dd, yyyy" string with today's date, isYesterday asks DateUtils,
 * and getMonthNumber turns the month abbreviation into a two-digit number for older dates. The
 * list is kept by reference, so it is the caller's list that getItemCount and binding read.
 */
package com.game.ui.recyclerViewAdapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.game.ui.R;
import com.game.ui.messages.ChatActivity;
import com.game.ui.messages.ConversationListDatabaseEntry;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressLint("NotifyDataSetChanged, SetTextI18n")
public class ConversationsListRecyclerViewAdapter extends RecyclerView.Adapter<ConversationsListRecyclerViewAdapter.ViewHolder>{

    /**
     * Same list object the caller passed in, not a copy; after the caller changes it, the adapter
     * must be notified before rows reflect the change.
     */
    private final ArrayList<ConversationListDatabaseEntry> conversationsLists;
    private final Context mContext;

    public ConversationsListRecyclerViewAdapter(ArrayList<ConversationListDatabaseEntry> conversationsLists, Context mContext) {
        this.conversationsLists = conversationsLists;
        this.mContext = mContext;
    }

    /**
     * Looks up the row's views once per inflated row, so binding a recycled row only sets values.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        CircleImageView imageView;
        TextView name;
        TextView message;
        TextView time;
        ConstraintLayout layout;
        TextView unreadCounter;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.conversation_list_layout_image_view);
            name = itemView.findViewById(R.id.conversation_list_layout_friend_name);
            message = itemView.findViewById(R.id.conversation_list_layout_message);
            time = itemView.findViewById(R.id.conversation_list_layout_time);
            layout = itemView.findViewById(R.id.conversation_list_layout);
            unreadCounter = itemView.findViewById(R.id.conversation_list_unread_message_counter);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.conversation_list_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ConversationsListRecyclerViewAdapter.ViewHolder holder, int position) {
        // All row fields are read up front so the click listener below captures this position's
        // values rather than reading the list again later.
        ConversationListDatabaseEntry conversation = conversationsLists.get(position);
        String friendName = conversation.getFriendName();
        String imageUrl = conversation.getImage();
        String friendId = conversation.getFriendId();
        String friendGender = conversation.getFriendGender();
        Date timestamp = conversation.getTimestamp();
        int unreadMessage = conversation.getUnreadMessage();
        String friendAge = conversation.getFriendAge();
        String friendBiography = conversation.getFriendBiography();
        String lastMessage = conversation.getText();
        // With a null timestamp, nothing but the click listener is set, so the row's views keep
        // whatever they last showed.
        if (timestamp != null) {
            // Date.toString() has the form "EEE MMM dd HH:mm:ss zzz yyyy"
            String date = timestamp.toString();
            // Tokens are indexed from the end: a six-token string gives month at length-5, day at
            // length-4, time at length-3 and year at length-1.
            String[] dateAndTime = date.split(" ");
            String day = dateAndTime[dateAndTime.length - 4];
            String month = dateAndTime[dateAndTime.length - 5];
            String year = dateAndTime[dateAndTime.length - 1];
            // Keeps "HH:mm" from "HH:mm:ss", so "14:07:33" becomes "14:07".
            String hoursAndMinutes = dateAndTime[dateAndTime.length - 3].substring(0, 5);
            String monthMM = getMonthNumber(month);
            // Built in the same "MMM dd, yyyy" shape isToday formats with, so both sides use
            // English month abbreviations and can be compared as strings.
            String dateAndMonth = month + " " + day + ", " + year;
            String timeText;
            // Today shows only the hour and minute, yesterday shows a string resource, and
            // anything older shows MM/dd/yyyy.
            if(isToday(dateAndMonth)) {
                timeText = hoursAndMinutes;
            }
            else if(isYesterday(timestamp)){
                timeText = mContext.getResources().getString(R.string.conversations_list_messages_date);
            }
            else{
                // If the month token did not match, getMonthNumber returns "Unknown" and that text
                // appears in the label.
                timeText = monthMM + "/" + day + "/" + year;
            }
            holder.time.setText(timeText);
            Glide.with(mContext).load(imageUrl).into(holder.imageView);
            holder.name.setText(friendName);
            // A last message that begins with a Firebase Storage URL is treated as an image and
            // replaced by the image placeholder string instead of showing the URL.
            if(lastMessage.startsWith("https://firebasestorage.googleapis.com")){
                holder.message.setText(R.string.conversations_list_messages_image);
            }
            else{
                holder.message.setText(lastMessage);
            }
            // Hidden first because rows are recycled; without this, a counter from an earlier
            // conversation would stay on a row with no unread messages.
            holder.unreadCounter.setVisibility(View.GONE);
            if(unreadMessage > 0){
                holder.unreadCounter.setVisibility(View.VISIBLE);
                holder.unreadCounter.setText(String.valueOf(unreadMessage));
            }
        }
        // Starts the chat, then casts the view's context to AppCompatActivity and finishes it, so
        // the list screen leaves the back stack; the cast throws ClassCastException if the row's
        // context is not an AppCompatActivity.
        holder.layout.setOnClickListener(v -> {
            Intent intent = new Intent(mContext, ChatActivity.class);
            intent.putExtra("imageUrl", imageUrl);
            intent.putExtra("friendName", friendName);
            intent.putExtra("friendBiography", friendBiography);
            intent.putExtra("friendAge", friendAge);
            intent.putExtra("friendGender", friendGender);
            intent.putExtra("friendId", friendId);
            mContext.startActivity(intent);
            AppCompatActivity activity = (AppCompatActivity) v.getContext();
            activity.finish();
            // Called right after finish so the slide animation replaces the default close
            // transition.
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });
    }

    /**
     * True when dateString equals the current date formatted as "MMM dd, yyyy" with English month
     * abbreviations, the ones Date.toString gives in every locale.
     */
    public static boolean isToday(String dateString) {
        final String dateFormat = "MMM dd, yyyy";
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat, Locale.US);
        final Date now = Calendar.getInstance().getTime();
        final String today = simpleDateFormat.format(now);
        return today.equals(dateString);
    }

    /**
     * Adds one day to the instant and asks whether that lands today in the device time zone, so
     * 23:30 on the previous day plus 24 hours gives 23:30 today and returns true.
     */
    private static boolean isYesterday(final Date date) {
        return DateUtils.isToday(date.getTime() + DateUtils.DAY_IN_MILLIS);
    }

    /**
     * Only the twelve English three-letter abbreviations map to "01" through "12". Any other token
     * returns "Unknown".
     */
    private String getMonthNumber(String month){
        String monthNumber = "Unknown";
        switch (month) {
            case "Jan":
                monthNumber =  "01";
                break;
            case "Feb":
                monthNumber = "02";
                break;
            case "Mar":
                monthNumber = "03";
                break;
            case "Apr":
                monthNumber = "04";
                break;
            case "May":
                monthNumber = "05";
                break;
            case "Jun":
                monthNumber = "06";
                break;
            case "Jul":
                monthNumber = "07";
                break;
            case "Aug":
                monthNumber = "08";
                break;
            case "Sep":
                monthNumber = "09";
                break;
            case "Oct":
                monthNumber = "10";
                break;
            case "Nov":
                monthNumber = "11";
                break;
            case "Dec":
                monthNumber = "12";
                break;
        }
        return monthNumber;
    }

    @Override
    public int getItemCount() {
        // Row count follows the shared list's current size.
        return this.conversationsLists.size();
    }

}
