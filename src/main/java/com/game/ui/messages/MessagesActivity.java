/*
 * Shows the signed-in user's conversation list with unread counts by combining two Firestore
 * reads. onCreate connects the list to the adapter and starts a live query on the user's
 * conversations. Each confirmed snapshot triggers a one-off read of the user's message counters.
 * Those counters are tallied by sender and stamped onto freshly mapped entries before the adapter
 * is told to redraw. The activity and adapter share one list, which is cleared and refilled in
 * place.
 */
package com.game.ui.messages;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.game.ui.R;
import com.game.ui.map.MainActivity;
import com.game.ui.recyclerViewAdapters.ConversationsListRecyclerViewAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The user's conversations, newest first, each with the number of unread messages from that
 * friend. A tap on a row opens the chat (the adapter does it); back returns to the map screen.
 */
public class MessagesActivity extends AppCompatActivity {

    /**
     * The adapter is given this instance, so the list is refilled in place rather than reassigned.
     */
    private final ArrayList<ConversationListDatabaseEntry> conversations = new ArrayList<>();
    private ConversationsListRecyclerViewAdapter adapter;
    private FirebaseFirestore mFirestore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);

        mFirestore = FirebaseFirestore.getInstance();

        RecyclerView recyclerView = findViewById(R.id.activity_messages_recycler_view);
        // The adapter casts the row's context to an activity, so it gets this one.
        adapter = new ConversationsListRecyclerViewAdapter(conversations, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        findViewById(R.id.activity_messages_image_view_arrow_back).setOnClickListener(v -> startMainActivity());

        retrieveConversations();
    }

    /**
     * Scoped to this activity. Every confirmed change of the list (a friend's new message updates
     * the entry after adding its counter) recounts the unread messages.
     */
    private void retrieveConversations() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // Without a signed-in user there is no id to query, so the list stays empty.
        if (firebaseUser == null) return;
        String userId = firebaseUser.getUid();
        mFirestore.collection(getString(R.string.firestore_collection_conversations))
                .document(userId)
                .collection(getString(R.string.firestore_sub_collection_conversations))
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .addSnapshotListener(this, (value, error) -> {
                    if (error != null) {
                        Toast.makeText(this, "Failed to retrieve data", Toast.LENGTH_SHORT).show();
                        FirebaseCrashlytics.getInstance().recordException(error);
                    } else if (value != null && !value.getMetadata().hasPendingWrites()) {
                        // A snapshot with pending writes holds a local change the server has not
                        // confirmed, so it is skipped and the rows keep their previous contents.
                        countUnreadMessages(userId, value);
                    }
                });
    }

    @SuppressLint("NotifyDataSetChanged")
    private void countUnreadMessages(String userId, QuerySnapshot conversationSnapshot) {
        mFirestore.collection(getString(R.string.firestore_collection_message_counter))
                .document(userId)
                .collection(getString(R.string.firestore_sub_collection_message_counter))
                .get().addOnCompleteListener(task -> {
                    // Tally per sender: three counter documents from friend A and one from B give
                    // {A=3, B=1}. A failed read leaves the map empty, so every row then shows 0.
                    Map<String, Integer> unread = new HashMap<>();
                    if (task.isSuccessful() && task.getResult() != null) {
                        for (QueryDocumentSnapshot document : task.getResult()) {
                            String senderId = document.toObject(MessageCounterDatabaseEntry.class).getSenderId();
                            // merge starts a sender at 1 or adds 1 to its count; counters without
                            // a senderId match no row and are skipped.
                            if (senderId != null) unread.merge(senderId, 1, Integer::sum);
                        }
                    }
                    // Cleared only once the counter read has completed, so the old rows stay
                    // visible meanwhile; the snapshot's newest-first order is kept.
                    conversations.clear();
                    for (QueryDocumentSnapshot document : conversationSnapshot) {
                        ConversationListDatabaseEntry entry = document.toObject(ConversationListDatabaseEntry.class);
                        // A friend with no counters gives null here, which becomes 0.
                        Integer count = unread.get(entry.getFriendId());
                        entry.setUnreadMessage(count == null ? 0 : count);
                        conversations.add(entry);
                    }
                    // Every row may have changed, so the whole list is redrawn; the annotation
                    // silences lint's warning about doing that.
                    adapter.notifyDataSetChanged();
                });
    }

    @Override
    public void onBackPressed() {
        // super handles back first, then the map screen is started.
        super.onBackPressed();
        startMainActivity();
    }

    /** The screens that open this one finish themselves, so returning starts the map again. */
    private void startMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
        // Runs after finish so this slide replaces the default closing animation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
