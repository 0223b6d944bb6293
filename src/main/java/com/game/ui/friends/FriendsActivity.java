package com.game.ui.friends;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.game.ui.R;
import com.game.ui.account.AccountProfile;
import com.game.ui.international.DiscoverInternationalPeople;
import com.game.ui.map.MainActivity;
import com.game.ui.notification.FriendsListDatabaseEntry;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * this activity shows the user's friends list.
 * when the activity is created it will set up
 * the application toolbar and start calling the methods in this
 * order
 * 1. application toolbar
 * 2. call the init methods
 * 3. call method to retrieve the data and set to the recycler view
 * to populate the data onto the recycler view item
 */
public class FriendsActivity extends AppCompatActivity {

    private BottomNavigationView bottomNavigationView;
    private ImageView imageViewArrowBack;
    private TextView textViewMap;
    private TextView textViewFriends;

    private FirebaseFirestore mFirestore;

    /**
     * Parallel lists: entry i of each describes the same friend, so all three must grow together.
     * They are never cleared and are filled once, from onCreate.
     */
    private final ArrayList<String> mNames = new ArrayList<>();
    private final ArrayList<String> mImageUrls = new ArrayList<>();
    private final ArrayList<String> mFriendId = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);

        Toolbar toolbar = findViewById(R.id.friends_activity_title_bar);
        setSupportActionBar(toolbar);

        mFirestore = FirebaseFirestore.getInstance();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        textViewMap = findViewById(R.id.activity_friends_text_view_map);
        textViewFriends = findViewById(R.id.activity_friends_text_view_friends);

        imageViewArrowBack = findViewById(R.id.activity_friends_image_view_arrow_back);


        bottomNavigationView = findViewById(R.id.bottom_navigation_view_in_friends_activity);
        // Set before the selection listener is attached, so marking this tab does not start
        // another activity.
        bottomNavigationView.setSelectedItemId(R.id.connections);


        //disabling shifting mode
        disableBottomNavigationShiftingMode();
        backArrowListener();
        setBottomNavigationView();
        populateRecyclerView();
    }


    //disabling shifting mode from the bottom navigation
    private void disableBottomNavigationShiftingMode() {
        try {
            // getDeclaredField looks only at the exact runtime class; when that class has no such
            // field, the exception is caught and the bar keeps its default behaviour.
            Field shiftingMode = bottomNavigationView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(bottomNavigationView, false);
            shiftingMode.setAccessible(false);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }


    /**
     * when press on backed arrow are being called
     * and when it's being clicked it will call the
     * mainActivity that contain google map.
     */
    private void backArrowListener() {
        imageViewArrowBack.setOnClickListener(view -> {
            startActivity();
        });
    }


    /**
     * when the bottom navigation are being clicks
     * and setOnItemSelectedListener will trigger and
     * depending and the selection input by the user this
     * method will be called.
     * <p>
     * if the internationalMode are being clicked
     * then this code will start DiscoverInternationalPeople
     * <p>
     * if the main item click this code will call
     * the MainActivity that contains the map.
     * <p>
     * if the user click on the profile it will call
     * the AccountProfile class.
     */
    private void setBottomNavigationView() {
        bottomNavigationView.setOnItemSelectedListener(item -> {
            int itemId = item.getItemId();
            if (itemId == R.id.internationalMode) {
                // Unlike the other tabs, this one keeps the default transition.
                startActivity(new Intent(FriendsActivity.this, DiscoverInternationalPeople.class));
                finish();
                return true;
            }

            if (itemId == R.id.main) {
                startActivity(new Intent(FriendsActivity.this, MainActivity.class));
                finish();
                overridePendingTransition(0, 0);
                return true;
            }

            if (itemId == R.id.profile) {
                startActivity(new Intent(FriendsActivity.this, AccountProfile.class));
                finish();
                overridePendingTransition(0, 0);
                return true;
            }

            // Any other id, including the connections tab already shown, starts nothing and leaves
            // the selection unchanged.
            return false;
        });
    }

    /**
     * initializing the recycler view and setting up some property to it
     * as seen within the code
     */
    private void initRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.recycler_view_Id);

        RecyclerViewAdapter adapter = new RecyclerViewAdapter(mNames, mImageUrls, mFriendId, FriendsActivity.this);
        recyclerView.setAdapter(adapter);
        // Tells RecyclerView that item changes never alter its own size, so it can skip
        // re-measuring itself.
        recyclerView.setHasFixedSize(true);

        // Four friends per row.
        GridLayoutManager layoutManager = new GridLayoutManager(FriendsActivity.this, 4);
        recyclerView.setLayoutManager(layoutManager);
    }


    /**
     * loads the user's friends list from the firestore, newest first,
     * reading from every document:
     * name (name of a friend)
     * image (image url of a friend)
     * friends (uid of a friend)
     * <p>
     * if no friends are found the empty list hints are shown.
     */
    private void populateRecyclerView() {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser != null) {
            String uid = currentUser.getUid();

            // When ordering by a field, Firestore leaves out documents that lack it, so friends
            // without a timestamp never appear.
            mFirestore.collection(getString(R.string.firestore_collection_friends_list)).document(uid)
                    .collection(getString(R.string.firestore_sub_collection_friends_list))
                    .orderBy("timestamp", Query.Direction.DESCENDING).get()
                    .addOnCompleteListener(task -> {

                        if (task.isSuccessful() && task.getResult() != null) {

                            for (QueryDocumentSnapshot document : task.getResult()) {
                                try {
                                    FriendsListDatabaseEntry data = document.toObject(FriendsListDatabaseEntry.class);

                                    String name = data.getName();
                                    String image = data.getImage();
                                    String friends = data.getFriends();

                                    // The lists are filled only after all three getters have
                                    // returned, so a document that throws is skipped whole and the
                                    // lists stay aligned.
                                    mImageUrls.add(image);
                                    mNames.add(name);
                                    mFriendId.add(friends);

                                } catch (Exception e) {
                                    // A bad document is logged and skipped; the rest of the list
                                    // still loads.
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    FirebaseCrashlytics.getInstance().log("FATAL ERROR: Failed to set friends information");
                                }
                            }
                            // Built after the loop so the adapter sees the complete lists; on an
                            // unsuccessful task it is never created.
                            initRecyclerView();

                            // Also true when every document failed to map, so the hints show in
                            // that case as well.
                            if (mNames.size() == 0) {
                                textViewFriends.setVisibility(View.VISIBLE);
                                textViewMap.setVisibility(View.VISIBLE);
                            }
                        }
                    }).addOnFailureListener(e -> {
                        Toast.makeText(this, "Failed to retrieve data", Toast.LENGTH_SHORT).show();
                    });
        }
    }


    /**
     * if user press back button from there android device
     * the system back handling runs and then the
     * startActivity() method will be called
     */
    @Override
    public void onBackPressed() {
        // The default back handling finishes this activity; MainActivity is then started in its
        // place with no animation.
        super.onBackPressed();
        startActivity();
    }


    /**
     * start the MainActivity that contain the google map
     */
    private void startActivity() {
        // A no-argument overload of startActivity; both the back arrow and the device back button
        // leave through it.
        startActivity(new Intent(this, MainActivity.class));
        finish();
        overridePendingTransition(0, 0);
    }
}
