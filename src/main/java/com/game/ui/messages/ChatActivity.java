/*
 * Shows a one-to-one chat between the signed-in user and a friend whose id, name, picture and
 * profile arrive as Intent extras. onCreate reads the extras, loads the current user's profile
 * into fields, and attaches a Firestore snapshot listener to the sender's copy of the thread,
 * which appends each new message to a list shared with the RecyclerView adapter. A tap on send
 * first checks that the friend is still in the user's friends list. It then writes the sender's
 * copy and runs a chain of callbacks that write the notification, the receiver's copy, both
 * conversation-list entries and an unread counter. Camera and gallery images go through runtime
 * permission checks and an upload to Firebase Storage, and the download URL is sent as the message
 * text. onResume and onPause record this friend as the open chat on the shared UserClient
 * application object and clear matching unread counters.
 */
package com.game.ui.messages;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.game.ui.R;
import com.game.ui.friends.FriendProfileActivity;
import com.game.ui.login.model.UserClient;
import com.game.ui.login.register.UserInformation;
import com.game.ui.network.NetworkConnectionStatus;
import com.game.ui.notification.FriendsListDatabaseEntry;
import com.game.ui.recyclerViewAdapters.MessagesRecyclerViewAdapter;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class ChatActivity extends AppCompatActivity {

    /**
     * Both launchers are registered from onCreate, because the Activity Result API only accepts
     * registration before the activity reaches the started state; they are launched later from
     * openGallery and the camera file helpers.
     */
    ActivityResultLauncher<Intent> galleryActivityResultLauncher;
    ActivityResultLauncher<Intent> cameraActivityResultLauncher;
    /**
     * These request codes go to ActivityCompat.requestPermissions and come back in
     * onRequestPermissionsResult, where the switch tells the camera flow from the gallery flow, so
     * the two values must stay different.
     */
    private static final int GALLERY_REQUEST_CODE = 0;
    private static final int CAMERA_REQUEST_CODE = 1;
    private MessagesRecyclerViewAdapter adapter;
    /**
     * Holds the loading dialog for image sends, so the asynchronous upload callbacks can dismiss
     * it; each call to alertDialogLoadingImageProgressBar replaces it, and only the latest dialog
     * is reachable from here.
     */
    private AlertDialog alertDialog;
    private FirebaseAuth mAuth;
    private FirebaseFirestore mFirestore;
    private UserClient mUserClient;
    private StorageReference storageReference;
    /**
     * Set by createImageFile just before the camera is launched on API levels below 29, and read
     * by getImagePath once the camera result returns.
     */
    private String currentImagePath;
    /**
     * The sender profile fields are filled asynchronously by setUserClient and copied into the
     * notification and the receiver's conversation entry; they stay null until that Firestore read
     * completes.
     */
    private String attackerBiography, friendBiography;
    private String attackerImage, imageUrl, attackerName, friendName;
    private String attackerAge, friendAge, friendGender, attackerGender;
    /**
     * The sender id is set from the auth uid by sendMessage and by both upload methods, then read
     * by every later step of the receiver-side chain; friendId comes only from the Intent extras.
     */
    private String attackerId, friendId;
    private ImageView imageViewFriendImage, imageViewArrowBack, imageViewGallery, imageViewCamera;
    private TextView textViewSend;
    private EditText messageEditText;
    private boolean isUserFriend = false;
    /**
     * One list instance is shared by every adapter that initRecyclerView builds, so appends from
     * the snapshot listener and from successful sends are visible to whichever adapter is current.
     */
    private final ArrayList<Message> messages = new ArrayList<>();
    /**
     * The MediaStore row inserted on API 29 and above before the camera opens; the camera writes
     * the photo there and getImageUri reads it back.
     */
    private Uri currentImageUri;
    /**
     * Kept so onDestroy can detach the thread listener that retrieveMessages attached.
     */
    private ListenerRegistration messagesListenerRegistration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        mUserClient = ((UserClient)(getApplicationContext()));
        Toolbar toolbar= findViewById(R.id.chat_activity_title_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        mAuth = FirebaseAuth.getInstance();
        mFirestore = FirebaseFirestore.getInstance();
        storageReference = FirebaseStorage.getInstance().getReference();

        imageViewFriendImage = findViewById(R.id.friend_image_chat_activity);
        imageViewGallery = findViewById(R.id.activity_chat_image_view_gallery);
        imageViewCamera = findViewById(R.id.activity_chat_image_view_camera);
        textViewSend = findViewById(R.id.activity_chat_text_view_send);
        messageEditText = findViewById(R.id.send_message_edit_text);
        imageViewArrowBack = findViewById(R.id.chat_activity_image_view_arrow_back);

        // setUserClient only starts an asynchronous read, so the sender profile fields may still
        // be null when the first message is sent.
        setUserClient();
        backArrowListener();
        // getIntentExtras must run before retrieveMessages, because the thread path that
        // retrieveMessages builds uses friendId.
        getIntentExtras();
        retrieveMessages();
        // The list is still empty at this point; the snapshot listener fills it and rebuilds the
        // adapter when its first snapshot arrives.
        initRecyclerView();
        cameraImageListener();
        galleryImageListener();
        messageEditTextWatcher();
        cameraActivityResultLauncher();
        galleryActivityResultLauncher();
        // Despite the name, this only attaches the send button's click listener; the friends-list
        // check runs on each tap.
        validateUsersRelationStatus();

    }

    /**
     * Gallery result: a picked URI starts the image upload at once.
     */
    private void galleryActivityResultLauncher() {
        galleryActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled picker returns a result code other than RESULT_OK, and a result
                    // without an Intent or URI is ignored, so nothing is uploaded and no loading
                    // dialog appears.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        if (result.getData() != null) {
                            Uri photoUri = result.getData().getData();
                            if (photoUri != null){
                                uploadGalleryImage(photoUri);
                            }
                        }
                    }
                }
        );
    }

    /**
     * The camera writes the picture to the EXTRA_OUTPUT location, so the result Intent is not
     * read; the handler decodes from currentImageUri or currentImagePath, following the same
     * API-level branch that openCamera took.
     */
    private void cameraActivityResultLauncher() {
        cameraActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        if (isBuildSdk29()) {
                            getImageUri();
                        } else {
                            getImagePath();
                        }
                    }
                }
        );
    }

    private void cameraImageListener(){
        imageViewCamera.setOnClickListener(v -> checkCameraPermission());
    }

    private void galleryImageListener(){
        imageViewGallery.setOnClickListener(v -> checkGalleryPermission());
    }

    /**
     * On API 29 and above the photo goes into a new MediaStore row; below that it goes into an
     * app-specific file exposed through FileProvider.
     */
    private void openCamera() {
        if (isBuildSdk29()){
            createImageFileNewerApi();
        } else {
            createImageFileOlderApi();
        }
    }

    /**
     * Q is API level 29 and TIRAMISU is API level 33; these two checks choose the storage and
     * permission paths throughout the class.
     */
    private boolean isBuildSdk29(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    private boolean isBuildSdk33(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    private void openGallery(){
        // ACTION_PICK on the external images collection asks any gallery app for one image;
        // resolveActivity returns null when no app can handle it, and a toast is shown instead of
        // launching.
        Intent galleryIntent = new Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        );
        if (galleryIntent.resolveActivity(getPackageManager()) != null){
            galleryActivityResultLauncher.launch(galleryIntent);
        } else {
            Toast.makeText(this, "Can't find gallery", Toast.LENGTH_SHORT).show();
        }
    }

    private void checkCameraPermission(){
        // When permission is missing, the request's answer arrives asynchronously in
        // onRequestPermissionsResult, which opens the camera if it was granted.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
            openCamera();
        } else {
            requestCameraPermission();
        }
    }

    private void checkGalleryPermission(){
        // Either permission is enough: READ_MEDIA_IMAGES governs images from API 33 and
        // READ_EXTERNAL_STORAGE before it, so a device holds whichever one applies to its level.
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ||
                checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED){

            openGallery();
        } else {
            // The permission requested must match the device level, because on API 33 and above
            // READ_EXTERNAL_STORAGE no longer grants access to images.
            if (isBuildSdk33()){
                requestGalleryPermissionSdk33();
            } else {
                requestGalleryPermission();
            }
        }
    }

    private void requestCameraPermission(){
        // Dialogs are skipped while the activity is finishing, so no window is shown for an
        // activity that is being torn down.
        if (!isFinishing()){
            // The rationale flag is true after an earlier plain denial; the user then sees an
            // explanation first, and only Allow sends the request, while Cancel ends the flow
            // without asking.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Camera Permission")
                        .setCancelable(false)
                        .setMessage("The app needs your permission to use the camera.")
                        .setPositiveButton("Allow", (dialog, which) -> {
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
                        })
                        .setNegativeButton("Cancel", (dialog, which) -> {
                            dialog.dismiss();
                        });
                builder.create().show();
            }else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
            }
        }
    }

    private void requestGalleryPermission() {
        if (!isFinishing()){
            // Same flow as the camera request, for the storage permission used below API 33.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Gallery Permission")
                        .setCancelable(false)
                        .setMessage("The app needs your permission to open the gallery.")
                        .setPositiveButton("Allow", (dialog, which) -> {
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, GALLERY_REQUEST_CODE);
                        })
                        .setNegativeButton("Cancel", (dialog, which) -> {
                            dialog.dismiss();
                        });
                builder.create().show();
            }else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, GALLERY_REQUEST_CODE);
            }
        }
    }

    private void requestGalleryPermissionSdk33() {
        // The extra SDK check keeps the READ_MEDIA_IMAGES request off devices below API 33, where
        // that permission does not exist.
        if (!isFinishing() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_MEDIA_IMAGES)){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Gallery Permission")
                        .setCancelable(false)
                        .setMessage("The app needs your permission to open the gallery.")
                        .setPositiveButton("Allow", (dialog, which) -> {
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, GALLERY_REQUEST_CODE);
                        })
                        .setNegativeButton("Cancel", (dialog, which) -> {
                            dialog.dismiss();
                        });
                builder.create().show();
            }else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, GALLERY_REQUEST_CODE);
            }
        }
    }

    private void openApplicationSettings(){
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Builds a package URI from this app's package name, so the settings screen opens on this
        // app's own permission details.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    private void alertDialogCameraPermission(){
        if (!isFinishing()){
            // After a denial, a false rationale flag means the system will not show the prompt
            // again, so the user is sent to app settings; when the flag is true, nothing is shown
            // and the next tap asks again.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)){
                AlertDialog.Builder alertDialogCameraPermission = new AlertDialog.Builder(this);
                alertDialogCameraPermission.setTitle("Camera Permission")
                        .setCancelable(false)
                        .setMessage("To use camera, go to Permissions > Camera > Allow camera access.")
                        .setPositiveButton("Take me", ((dialog, which) -> {
                            openApplicationSettings();
                        }))
                        .setNegativeButton("No", ((dialog, which) -> {
                            dialog.dismiss();
                        }));
                alertDialogCameraPermission.create().show();
            }
        }
    }

    private void alertDialogGalleryPermissionSdk33(){
        if (!isFinishing()){
            // Same settings redirect for API 33 and above, naming the Photos and videos permission
            // that READ_MEDIA_IMAGES corresponds to.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_MEDIA_IMAGES)){
                AlertDialog.Builder alertDialogGalleryPermission = new AlertDialog.Builder(this);
                alertDialogGalleryPermission.setTitle("Gallery Permission")
                        .setCancelable(false)
                        .setMessage("To select pictures from gallery, go to Permissions > Photos and videos > Allow.")
                        .setPositiveButton("Take me", ((dialog, which) -> {
                            openApplicationSettings();
                        }))
                        .setNegativeButton("No", ((dialog, which) -> {
                            dialog.dismiss();
                        }));
                alertDialogGalleryPermission.create().show();
            }
        }
    }

    private void alertDialogGalleryPermission(){
        if (!isFinishing()){
            // Same settings redirect for devices below API 33, naming the storage permission.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)){
                AlertDialog.Builder alertDialogGalleryPermission = new AlertDialog.Builder(this);
                alertDialogGalleryPermission.setTitle("Gallery Permission")
                        .setCancelable(false)
                        .setMessage("To select pictures from gallery, go to Permissions > Storage/Files and media > Allow access.")
                        .setPositiveButton("Take me", ((dialog, which) -> {
                            openApplicationSettings();
                        }))
                        .setNegativeButton("No", ((dialog, which) -> {
                            dialog.dismiss();
                        }));
                alertDialogGalleryPermission.create().show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each request in this class asks for a single permission, so only grantResults[0] is
        // checked; an empty array, which the system returns when the request is interrupted, is
        // treated as a denial.
        switch (requestCode){
            case CAMERA_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    openCamera();
                } else {
                    alertDialogCameraPermission();
                }
                // Returning here skips the super call for this class's own codes; any other
                // request code falls through to super.
                return;
            case GALLERY_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    openGallery();
                } else {
                    if (isBuildSdk33()){
                        alertDialogGalleryPermissionSdk33();
                    } else {
                        alertDialogGalleryPermission();
                    }
                }
                return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void createImageFileOlderApi(){
        // Photos below API 29 go to an app-specific file, and the camera receives a content URI
        // for it through FileProvider.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null){
            File photoFile = null;
            try {
                photoFile = createImageFile();
            }catch (IOException e) {
                Toast.makeText(this, "Failed to save photo.", Toast.LENGTH_SHORT).show();
            }
            if (photoFile != null){
                // The authority string must match a FileProvider declared in the manifest;
                // otherwise getUriForFile throws an IllegalArgumentException.
                Uri photoUri = FileProvider.getUriForFile(this,
                        "com.example.android.fileprovider",
                        photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                cameraActivityResultLauncher.launch(intent);
            }
        } else {
            Toast.makeText(this, "Can't find camera", Toast.LENGTH_SHORT).show();
        }
    }

    private File createImageFile() throws IOException {
        // createTempFile inserts random characters between prefix and suffix, so a stamp like
        // 20240101_120000 becomes IMG_20240101_120000.jpg followed by digits and .jpg; the random
        // part keeps two photos taken in the same second distinct.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "IMG_" + timeStamp + ".jpg";
        File image = File.createTempFile(
                imageFileName,
                ".jpg",
                getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        );
        // Stored before the camera opens, because the result callback only receives the result
        // code and must find the file from this field.
        currentImagePath = image.getAbsolutePath();
        return image;
    }

    /**
     * Returns a new bitmap rotated by value degrees, with filtering on; a 90 degree turn of a 4000
     * by 3000 image gives 3000 by 4000. Both camera paths call it with 90.
     */
    public static Bitmap rotateImage(Bitmap bitmap, float value){
        Matrix matrix = new Matrix();
        matrix.postRotate(value);
        Bitmap rotatedImage = Bitmap.createBitmap(bitmap, 0,0,
                bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return rotatedImage;
    }

    public void createImageFileNewerApi(){
        // The inner check repeats the caller's branch so the Q-only RELATIVE_PATH column and
        // MediaStore insert are only reached on API 29 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (intent.resolveActivity(getPackageManager()) != null){
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                String imageFileName = "IMG_" + timeStamp + ".jpg";
                ContentResolver resolver = getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, imageFileName);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                // The photo lands in a Zoom In folder under Pictures in shared storage, so it
                // stays in the user's gallery after it is sent.
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "Zoom In");
                // The inserted row's URI is both the camera's output target and what getImageUri
                // later opens, so it has to be stored before the launch.
                currentImageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, currentImageUri);
                cameraActivityResultLauncher.launch(intent);
            } else {
                Toast.makeText(this, "Can't find camera", Toast.LENGTH_SHORT).show();
            }}
    }

    private void alertDialogLoadingImageProgressBar(){
        if (!isFinishing()){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The dialog is non-cancelable, so the user cannot dismiss it; only the upload
            // callbacks or the decode error path dismiss it.
            builder.setView(R.layout.layout_chat_activity_load_image);
            builder.setCancelable(false);
            alertDialog = builder.create();
            alertDialog.show();
        }
    }

    private void getImagePath(){
        // The dialog appears before the decode, because decoding a full-size photo and the upload
        // after it can take a while.
        alertDialogLoadingImageProgressBar();
        // Decodes the file that createImageFile reserved and the camera filled, rotates it 90
        // degrees, and hands it to uploadCameraImage, which dismisses the dialog when it finishes.
        Bitmap bitmapImage = rotateImage(BitmapFactory.decodeFile(currentImagePath), 90);
        if (bitmapImage !=null){
            uploadCameraImage(bitmapImage);
        }
    }

    private void getImageUri(){
        try {
            alertDialogLoadingImageProgressBar();
            // Reads back the MediaStore row that createImageFileNewerApi inserted; on an
            // IOException the dialog is dismissed and a toast shown, so the user is not left with
            // a spinner.
            InputStream inputStream = getContentResolver().openInputStream(currentImageUri);
            Bitmap bitmapImage = rotateImage(BitmapFactory.decodeStream(inputStream), 90);
            inputStream.close();
            if (bitmapImage != null){
                uploadCameraImage(bitmapImage);
            }
        }catch (IOException e){
            alertDialog.dismiss();
            Toast.makeText(this, "Failed to save photo.", Toast.LENGTH_SHORT).show();
        }
    }

    private void setUserClient(){
        // Loads the current user's document from the users collection, maps it to UserInformation,
        // stores it on the application-wide UserClient, and copies the profile into the sender
        // fields used by later sends.
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null){
            String currentUserId = firebaseUser.getUid();
            mFirestore.collection(getString(R.string.firestore_collection_users))
                    .document(currentUserId)
                    .get()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()){
                            if (task.getResult() != null){
                                UserInformation user = task.getResult().toObject(UserInformation.class);
                                if (user != null){
                                    try {
                                        ((UserClient)(getApplicationContext())).setUser(user);
                                        attackerName = user.getName();
                                        attackerImage = user.getImage();
                                        attackerAge = user.getAge();
                                        attackerGender = user.getGender();
                                        attackerBiography = user.getBiography();
                                    }catch (Exception exception){
                                        // Any exception from storing the user or reading its
                                        // fields is recorded to Crashlytics, so the chat screen
                                        // keeps running with the sender fields unset.
                                        FirebaseCrashlytics.getInstance().recordException(exception);
                                        FirebaseCrashlytics.getInstance().log("FATAL ERROR: Failed to set UserClient");
                                    }
                                }
                            }
                        }
                    });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the chat menu; returning true makes the menu appear.
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_activity_chat, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The profile item opens the friend's profile, the delete item asks for confirmation
        // first, and every other item returns false.
        int id = item.getItemId();
        if (id == R.id.profile){
            // This calls the private no-argument overload below, not the framework's
            // startActivity.
            ChatActivity.this.startActivity();
            return true;
        } else if (id == R.id.delete){
            alertDialogDeleteChat();
            return true;
        }
        return false;
    }

    private void startActivity(){
        // The isRootChatActivity flag tells FriendProfileActivity that it was opened from this
        // chat, and friendId selects whose profile it shows.
        Intent intent = new Intent(this, FriendProfileActivity.class);
        intent.putExtra("friendId", friendId);
        intent.putExtra("isRootChatActivity", true);
        ChatActivity.this.startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void deleteChat(){
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null){
            String currentUserId = firebaseUser.getUid();
            // Deletes every message document in the current user's copy of this thread, one delete
            // per document, without waiting for any of them; the friend's copy under their own id
            // is not touched.
            mFirestore.collection(getString(R.string.firestore_collection_messages))
                    .document(currentUserId)
                    .collection(getString(R.string.firestore_sub_collection_messages))
                    .document(friendId)
                    .collection(getString(R.string.firestore_sub_collection_second_messages))
                    .get()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()){
                            if (task.getResult() != null){
                                for (QueryDocumentSnapshot document : task.getResult()){
                                    document.getReference().delete();
                                }
                            }
                        }
                    });
        }
    }

    private void deleteConversation(){
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null){
            String currentUserId = firebaseUser.getUid();
            // Reads every conversation entry of the current user and deletes those whose friendId
            // matches this chat.
            mFirestore.collection(getString(R.string.firestore_collection_conversations))
                    .document(currentUserId)
                    .collection(getString(R.string.firestore_sub_collection_conversations))
                    .get()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()){
                            if (task.getResult() != null){
                                for (QueryDocumentSnapshot document : task.getResult()){
                                    ConversationListDatabaseEntry conversation = document.toObject(ConversationListDatabaseEntry.class);
                                    if (conversation.getFriendId().equals(friendId)){
                                        document.getReference().delete();
                                    }
                                }
                                // The message deletion and the entry deletes above are only
                                // started, not awaited, before the screen moves to
                                // MessagesActivity and this activity finishes.
                                deleteChat();
                                ChatActivity.this.startActivity(new Intent(this, MessagesActivity.class));
                                ChatActivity.this.finish();
                                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                            }
                        }
                    });
        }
    }

    /**
     * Asks for confirmation before deleteConversation runs; the dialog cannot be cancelled by
     * tapping outside it.
     */
    private void alertDialogDeleteChat(){
        if (!isFinishing()){
            AlertDialog.Builder alertDialogDeleteChat = new AlertDialog.Builder(this);
            alertDialogDeleteChat
                    .setMessage("\nAre you sure you want to delete the chat?")
                    .setCancelable(false)
                    .setTitle("Delete chat with " + friendName)
                    .setPositiveButton("Delete",((dialog, which) -> {
                        deleteConversation();
                        dialog.dismiss();
                    }))
                    .setNegativeButton("Cancel", ((dialog, which) -> {
                        dialog.dismiss();
                    }));

            // This local dialog shadows the loading-dialog field, so showing it leaves the field
            // untouched.
            AlertDialog alertDialog = alertDialogDeleteChat.create();
            // The positive button only exists once the dialog is shown, so the red text color is
            // applied from the show listener.
            alertDialog.setOnShowListener(dialog -> {
                Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setTextColor(ContextCompat.getColor(this, R.color.red));
            });
            alertDialog.show();
        }
    }

    private void createUnreadMessagesList(String textMessage){
        // Adds one counter document per message under the friend's counter collection, recording
        // the text and the sender id; removeUnreadMessages on the friend's device deletes them by
        // sender id.
        MessageCounterDatabaseEntry messageCounter = new MessageCounterDatabaseEntry();
        messageCounter.setTextMessage(textMessage);
        messageCounter.setSenderId(attackerId);
        messageCounter.setTimestamp(null);

        mFirestore.collection(getString(R.string.firestore_collection_message_counter))
                .document(friendId)
                .collection(getString(R.string.firestore_sub_collection_message_counter))
                .add(messageCounter)
                .addOnSuccessListener(documentReference -> {
                    // On success the chain moves to its last step, the receiver's conversation
                    // entry; on failure the chain stops here.
                    updateReceiverConversationList(textMessage);
                });
    }

    private void removeUnreadMessages(){
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null){
            String currentUserId = firebaseUser.getUid();
            // Listens to the current user's own counter documents and deletes each one sent by
            // this friend, so unread counts for this chat clear while it is open and as new ones
            // arrive.
            mFirestore.collection(getString(R.string.firestore_collection_message_counter))
                    .document(currentUserId)
                    .collection(getString(R.string.firestore_sub_collection_message_counter))
                    .addSnapshotListener(this, (value, error) -> {
                        if (value!=null){
                            for (DocumentChange document : value.getDocumentChanges()){
                                // Removed documents are skipped, since the listener sees its own
                                // deletions as REMOVED changes and they are already gone.
                                if (document.getType() != DocumentChange.Type.REMOVED){
                                    MessageCounterDatabaseEntry messageCount = document.getDocument().toObject(MessageCounterDatabaseEntry.class);
                                    if (messageCount.getSenderId().equals(friendId)){
                                        document
                                                .getDocument()
                                                .getReference()
                                                .delete();
                                    }
                                }
                            }
                        }
                    });
        }
    }

    private void initRecyclerView(){
        RecyclerView recyclerView = findViewById(R.id.recycler_view_chat_id);
        // A new adapter is built over the shared list on every call; the snapshot listener and
        // each successful send call this method, so the list view is rebuilt rather than notified.
        adapter = new MessagesRecyclerViewAdapter(messages, this);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        // Jumps to the newest message; with an empty list the position is -1.
        recyclerView.scrollToPosition(messages.size() - 1);
        // Keep the last message visible when the list shrinks (e.g. keyboard opens)
        recyclerView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (bottom < oldBottom){
                // Posting with a zero delay lets the scroll run after the current layout pass
                // finishes, when the new height is known.
                recyclerView.postDelayed(() -> recyclerView.scrollToPosition(adapter.getItemCount() - 1), 0);
            }
        });
    }

    private void retrieveMessages(){
        if (mAuth.getCurrentUser() != null){
            // Removed in onDestroy, so the thread stays live while the chat exists.
            messagesListenerRegistration = mFirestore.collection(getString(R.string.firestore_collection_messages))
                    .document(mAuth.getCurrentUser().getUid())
                    .collection(getString(R.string.firestore_sub_collection_messages))
                    .document(friendId)
                    .collection(getString(R.string.firestore_sub_collection_second_messages))
                    .orderBy("timestamp", Query.Direction.ASCENDING)
                    .addSnapshotListener((value, error) -> {
                        // A snapshot that still has local unconfirmed writes is skipped whole, so
                        // an add from this device is only picked up from a snapshot without
                        // pending writes.
                        if (value != null && !value.getMetadata().hasPendingWrites()){
                            for (DocumentChange document : value.getDocumentChanges()){
                                // Only ADDED changes are appended; the first snapshot reports
                                // every stored message as ADDED, in ascending timestamp order.
                                if (document.getType() == DocumentChange.Type.ADDED){
                                    Message message = document.getDocument().toObject(Message.class);
                                    // Messages with empty text are not shown.
                                    if (!message.getText().isEmpty()){
                                        this.messages.add(message);
                                    }
                                }
                            }
                            initRecyclerView();
                        }
                    });
        }
    }

    private void validateUsersRelationStatus(){
        textViewSend.setOnClickListener(view -> {
            // Plays the send sound at once, before the friendship check; the player releases
            // itself when playback completes.
            MediaPlayer mp = MediaPlayer.create(ChatActivity.this, R.raw.sound_effect_bat);
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.start();
            // The trimmed text is captured before the box is cleared and handed along the send
            // chain, so a later send cannot change it.
            String textMessage = messageEditText.getText().toString().trim();
            messageEditText.setText("");
            // Hiding the send button right away stops a second tap while the friends-list read is
            // still running.
            textViewSend.setVisibility(View.INVISIBLE);
            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            if (firebaseUser != null){
                String currentUserId = firebaseUser.getUid();
                // Reads the whole friends list and scans it for an entry whose friends field
                // equals friendId.
                mFirestore.collection(getString(R.string.firestore_collection_friends_list))
                        .document(currentUserId)
                        .collection(getString(R.string.firestore_sub_collection_friends_list))
                        .get()
                        .addOnCompleteListener(task -> {
                            // The return inside the loop leaves only this completion lambda, so
                            // the not-friends dialog below runs only when the read fails, the list
                            // is empty, or no entry matches.
                            if (task.isSuccessful() && task.getResult() != null && task.getResult().size() > 0){
                                for (QueryDocumentSnapshot document : task.getResult()){
                                    FriendsListDatabaseEntry entry = document.toObject(FriendsListDatabaseEntry.class);
                                    if (entry.getFriends().equals(friendId)){
                                        isUserFriend = true;
                                        sendMessage(textMessage);
                                        return;
                                    }
                                }
                            }
                            alertDialogUsersNotFriends();
                        });
            }
        });
    }

    private void sendMessage(String textMessage){
        if (mAuth.getCurrentUser() != null){
            // The sender id field is refreshed from the auth uid here, because the receiver-side
            // chain later reads it from the field rather than from a parameter.
            attackerId = mAuth.getCurrentUser().getUid();
            isUserFriend = false;
            Message message = new Message();
            message.setText(textMessage);
            // In the sender's copy the user field holds the other party, friendId; the receiver's
            // copy stores the sender id there instead.
            message.setUser(friendId);
            message.setTimestamp(null);
            // The displayed time is the local HH:mm string; the timestamp field is left null here.
            message.setMessageTimestamp(getCurrentTime());
            message.setType("sent");
            mFirestore.collection(getString(R.string.firestore_collection_messages))
                    .document(attackerId)
                    .collection(getString(R.string.firestore_sub_collection_messages))
                    .document(friendId)
                    .collection(getString(R.string.firestore_sub_collection_second_messages))
                    .add(message)
                    .addOnSuccessListener(documentReference -> {
                        // The receiver-side chain starts only after the sender's copy is stored;
                        // the message is also appended locally and the list rebuilt.
                        createNotification(textMessage, false);
                        this.messages.add(message);
                        initRecyclerView();
                    })
                    .addOnFailureListener(e -> {
                        Toast.makeText(ChatActivity.this, "Oh! Failed to send your message.", Toast.LENGTH_SHORT)
                                .show();
                    });
        }
    }

    public static String getCurrentTime()
    {
        // Formats the device's local time as 24-hour HH:mm; 9:05 in the evening gives 21:05. There
        // is no date part, so it only serves as a display label.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String currentTime = sdf.format(Calendar.getInstance().getTime());
        return currentTime;
    }

    private void alertDialogUsersNotFriends(){
        if (!isFinishing()){
            // Non-cancelable with a single button that returns to MessagesActivity and finishes
            // this chat, so the user cannot stay once the friendship check fails.
            AlertDialog.Builder usersNotFriendsAlertDialog = new AlertDialog.Builder(this);
            usersNotFriendsAlertDialog
                    .setMessage("Something happened with you and " + friendName + ".")
                    .setCancelable(false)
                    .setTitle("Hm..")
                    .setPositiveButton("Ok", (((dialog, which) -> {
                        ChatActivity.this.startActivity(new Intent(this, MessagesActivity.class));
                        ChatActivity.this.finish();
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                        dialog.dismiss();
                    })));
            usersNotFriendsAlertDialog.create().show();
        }
    }

    /**
     * Uploads the picked file and then fetches its download URL. That URL becomes the message
     * text, with type "image-sent". The loading dialog is dismissed when the Firestore write
     * succeeds or when any step fails.
     */
    private void uploadGalleryImage(Uri imageUri){
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // If no user is signed in, the sender id field keeps whatever value it held before.
        if (user != null){ attackerId = user.getUid(); }
        alertDialogLoadingImageProgressBar();
        // The Storage path is the first child string with the uid appended, then a random UUID
        // folder, then the fixed second child; the UUID gives each upload its own folder, so a new
        // upload never overwrites an earlier one.
        final StorageReference picRef = storageReference.child(getString(R.string.storage_messages_first_child) + this.attackerId)
                .child(UUID.randomUUID().toString())
                .child(getString(R.string.storage_messages_second_child));
        picRef.putFile(imageUri).addOnSuccessListener(taskSnapshot -> {
            picRef.getDownloadUrl().addOnSuccessListener(uri -> {
                String textMessage = uri.toString();
                Message message = new Message();
                message.setText(textMessage);
                message.setUser(friendId);
                message.setTimestamp(null);
                message.setMessageTimestamp(getCurrentTime());
                message.setType("image-sent");
                mFirestore.collection(getString(R.string.firestore_collection_messages))
                        .document(attackerId)
                        .collection(getString(R.string.firestore_sub_collection_messages))
                        .document(friendId)
                        .collection(getString(R.string.firestore_sub_collection_second_messages))
                        .add(message)
                        .addOnSuccessListener(documentReference -> {
                            // The send sound for gallery images plays only after the Firestore
                            // write succeeds, unlike text, where it plays on the tap.
                            MediaPlayer mp = MediaPlayer.create(ChatActivity.this, R.raw.sound_effect_bat);
                            mp.setOnCompletionListener(MediaPlayer::release);
                            mp.start();
                            createNotification(textMessage, true);
                            this.messages.add(message);
                            initRecyclerView();
                            alertDialog.dismiss();
                        })
                        .addOnFailureListener(e -> {
                            alertDialog.dismiss();
                            Toast.makeText(ChatActivity.this, "Oh! Failed to send your image.", Toast.LENGTH_SHORT)
                                    .show();
                        });
            }).addOnFailureListener(e -> {
                alertDialog.dismiss();
                Toast.makeText(ChatActivity.this, "Oh! Failed to send your image.", Toast.LENGTH_SHORT)
                        .show();
            });
        }).addOnFailureListener(e -> {
            alertDialog.dismiss();
            Toast.makeText(ChatActivity.this, "Oh! Failed to send your image.", Toast.LENGTH_SHORT)
                    .show();
        });
    }

    /**
     * The loading dialog is shown by getImagePath or getImageUri before this runs, and every
     * outcome below dismisses it.
     */
    private void uploadCameraImage(Bitmap bitmap){
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null){ attackerId = user.getUid(); }
        final StorageReference picRef = storageReference.child(getString(R.string.storage_messages_first_child) + this.attackerId)
                .child(UUID.randomUUID().toString())
                .child(getString(R.string.storage_messages_second_child));
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Compresses to JPEG at quality 50 in memory and uploads the bytes, so the captured file
        // or MediaStore row is not uploaded itself.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        UploadTask uploadTask = picRef.putBytes(baos.toByteArray());
        // The download URL is only available once the upload completes, so the Firestore write is
        // nested in its success listener, as in uploadGalleryImage.
        uploadTask.addOnSuccessListener(taskSnapshot -> {
            picRef.getDownloadUrl().addOnSuccessListener(uri -> {
                String textMessage = uri.toString();
                Message message = new Message();
                message.setText(textMessage);
                message.setUser(friendId);
                message.setTimestamp(null);
                message.setMessageTimestamp(getCurrentTime());
                message.setType("image-sent");
                mFirestore.collection(getString(R.string.firestore_collection_messages))
                        .document(attackerId)
                        .collection(getString(R.string.firestore_sub_collection_messages))
                        .document(friendId)
                        .collection(getString(R.string.firestore_sub_collection_second_messages))
                        .add(message)
                        .addOnSuccessListener(documentReference -> {
                            // Passes true so the chain writes the receiver's copy with type
                            // image-received.
                            createNotification(textMessage, true);
                            this.messages.add(message);
                            initRecyclerView();
                            alertDialog.dismiss();
                        })
                        .addOnFailureListener(e -> {
                            alertDialog.dismiss();
                            Toast.makeText(ChatActivity.this, "Oh! Failed to send your image.", Toast.LENGTH_SHORT)
                                    .show();
                        });
            }).addOnFailureListener(e -> {
                alertDialog.dismiss();
                Toast.makeText(ChatActivity.this, "Oh! Failed to send your image.", Toast.LENGTH_SHORT)
                        .show();
            });
        }).addOnFailureListener(e -> {
            alertDialog.dismiss();
            Toast.makeText(ChatActivity.this, "Oh! Failed to send your image.", Toast.LENGTH_SHORT)
                    .show();
        });
    }

    private void updateCreateSenderConversationList(String textMessage){
        // The sender's conversation entry describes the friend, using the picture, name and
        // profile fields from the Intent extras.
        ConversationListDatabaseEntry entry = new ConversationListDatabaseEntry();
        entry.setText(textMessage);
        entry.setFriendName(friendName);
        entry.setFriendAge(friendAge);
        entry.setFriendGender(friendGender);
        entry.setFriendBiography(friendBiography);
        entry.setImage(imageUrl);
        entry.setTimestamp(null);
        entry.setFriendId(friendId);
        CollectionReference ref = mFirestore.collection(getString(R.string.firestore_collection_conversations))
                .document(attackerId)
                .collection(getString(R.string.firestore_sub_collection_conversations));
            ref.get()
                .addOnCompleteListener(task -> {
                    // If an entry for this friend exists, its text, image and server timestamp are
                    // updated as three separate writes, then the chain continues to the unread
                    // counter.
                    if (task.isSuccessful() && task.getResult() != null && task.getResult().size() > 0){
                        for (QueryDocumentSnapshot document : task.getResult()){
                            ConversationListDatabaseEntry conversation = document.toObject(ConversationListDatabaseEntry.class);
                            if (conversation.getFriendId().equals(friendId)){
                                document.getReference().update("text", textMessage);
                                document.getReference().update("image", imageUrl);
                                document.getReference().update("timestamp", FieldValue.serverTimestamp());
                                createUnreadMessagesList(textMessage);
                                return;
                            }
                        }
                    }
                    // Reached when the read fails, is empty or has no matching entry; a new entry
                    // is added, and the unread counter is created once the add completes.
                    ref.add(entry)
                            .addOnCompleteListener(task2 -> {
                                if (task2.isSuccessful() && task.getResult() != null){
                                    createUnreadMessagesList(textMessage);
                                }
                            });
                });
    }

    private void updateReceiverConversationList(String textMessage){
        // Mirror of the sender's side: the receiver's entry describes the sender, using the
        // profile fields that setUserClient loaded.
        ConversationListDatabaseEntry entry = new ConversationListDatabaseEntry();
        entry.setText(textMessage);
        entry.setFriendName(attackerName);
        entry.setFriendAge(attackerAge);
        entry.setFriendGender(attackerGender);
        entry.setFriendBiography(attackerBiography);
        entry.setImage(attackerImage);
        entry.setTimestamp(null);
        entry.setFriendId(attackerId);
        CollectionReference ref =  mFirestore.collection(getString(R.string.firestore_collection_conversations))
                .document(friendId)
                .collection(getString(R.string.firestore_sub_collection_conversations));
            ref.get()
                .addOnCompleteListener(task -> {
                    // Matches on the sender id field, since in the receiver's list the friend is
                    // the sender.
                    if (task.isSuccessful() && task.getResult() != null && task.getResult().size() > 0){
                        for (QueryDocumentSnapshot documentSnapshot : task.getResult()){
                            ConversationListDatabaseEntry conversation = documentSnapshot.toObject(ConversationListDatabaseEntry.class);
                            if (conversation.getFriendId().equals(attackerId)){
                                documentSnapshot.getReference().update("text", textMessage);
                                documentSnapshot.getReference().update("image", attackerImage);
                                documentSnapshot.getReference().update("timestamp", FieldValue.serverTimestamp());
                                // This is the last step of the send chain; it refreshes the
                                // adapter after the entry update has been issued.
                                adapter.notifyDataSetChanged();
                                return;
                            }
                        }
                    }
                    // No existing entry for the sender was found, so a new one is added to the
                    // receiver's list.
                    ref.add(entry)
                            .addOnCompleteListener(task2 -> {
                                if (task.isSuccessful() && task.getResult() != null){
                                    adapter.notifyDataSetChanged();
                                }
                            });
                });
    }

    /**
     * Receiver side of the send chain. It runs after the sender's own copy is written:
     * notification, then the receiver's copy, then the sender's conversation entry, then the
     * unread counter, then the receiver's conversation entry. Each step starts only from the
     * previous step's listener. The text and whether it is an image are handed along the chain, so
     * each send keeps its own; attackerId and friendId are read from fields.
     */
    private void createNotification(String textMessage, boolean isImage) {
        MessageNotificationDatabaseEntry entry = new MessageNotificationDatabaseEntry();
        entry.setFrom(attackerId);
        entry.setTo(friendId);
        entry.setSender(attackerName);
        entry.setAge(attackerAge);
        entry.setGender(attackerGender);
        entry.setBiography(attackerBiography);
        entry.setImage(attackerImage);
        entry.setText(textMessage);
        // Adds the notification document under the friend's id, with the sender's profile, so the
        // receiver side has what it needs to show it; with no failure listener, a failed write
        // ends the chain here.
        mFirestore.collection(getString(R.string.firestore_collection_message_notifications))
                .document(friendId)
                .collection(getString(R.string.firestore_sub_collection_message_notifications))
                .add(entry)
                .addOnSuccessListener(unused -> {
                    // isImage picks the receiver copy's type: true from the gallery and camera
                    // uploads, false from sendMessage.
                    if (!isImage){
                        sendMessageToReceiver(textMessage);
                    } else {
                        sendMessageImageToReceiver(textMessage);
                    }
                });
    }

    private void sendMessageImageToReceiver(String textMessage) {
        // Builds the receiver's copy of an image message: type image-received, with the user field
        // set to the sender id.
        Message message = new Message();
        message.setText(textMessage);
        message.setUser(attackerId);
        message.setTimestamp(null);
        message.setMessageTimestamp(getCurrentTime());
        message.setType("image-received");
        // The path swaps the two ids of the sender's copy, so this lands in the friend's thread
        // with the current user.
        mFirestore.collection(getString(R.string.firestore_collection_messages))
                .document(friendId)
                .collection(getString(R.string.firestore_sub_collection_messages))
                .document(attackerId)
                .collection(getString(R.string.firestore_sub_collection_second_messages))
                .add(message)
                .addOnSuccessListener(unused -> {
                    updateCreateSenderConversationList(textMessage);
                });
    }

    private void sendMessageToReceiver(String textMessage) {
        // Same as the image variant, but typed received, for text messages from sendMessage.
        Message message = new Message();
        message.setText(textMessage);
        message.setUser(attackerId);
        message.setTimestamp(null);
        message.setMessageTimestamp(getCurrentTime());
        message.setType("received");
        mFirestore.collection(getString(R.string.firestore_collection_messages))
                .document(friendId)
                .collection(getString(R.string.firestore_sub_collection_messages))
                .document(attackerId)
                .collection(getString(R.string.firestore_sub_collection_second_messages))
                .add(message)
                .addOnSuccessListener(unused -> {
                    // Once the receiver's copy is stored, the chain continues with the sender's
                    // conversation entry.
                    updateCreateSenderConversationList(textMessage);
                });
    }

    private void getIntentExtras(){
        Intent intent = getIntent();
        // Each extra that is missing stays null; with no extras at all, every friend field stays
        // null and the header is not filled.
        if (intent.getExtras() != null){
            imageUrl = intent.getExtras().getString("imageUrl");
            friendName = intent.getExtras().getString("friendName");
            friendBiography = intent.getExtras().getString("friendBiography");
            friendAge = intent.getExtras().getString("friendAge");
            friendGender = intent.getExtras().getString("friendGender");
            friendId = intent.getExtras().getString("friendId");

            // Fills the header as soon as the extras are read, without waiting for any Firestore
            // data.
            setImage(imageUrl, friendName);
        }
    }

    private void setImage(String imageUrl, String friendName){
        TextView textViewFriendName = findViewById(R.id.friend_name_chat_activity);
        textViewFriendName.setText(friendName);
        // Glide loads the friend's picture URL asynchronously into the header view.
        Glide.with(this).load(imageUrl).into(imageViewFriendImage);
    }

    private void backArrowListener(){
        // The back arrow does the same as startMessagesActivity, without running the framework's
        // back handling first.
        imageViewArrowBack.setOnClickListener(view -> {
            startMessagesActivity();
        });

    }

    private void messageEditTextWatcher(){
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) { isVisible(); }
        });
    }

    private void isVisible(){
        // Trimmed text decides it, so a box with only spaces counts as empty; the send button
        // stays hidden and the camera and gallery icons show.
        if (!TextUtils.isEmpty(messageEditText.getText().toString().trim())){
            imageViewCamera.setVisibility(View.INVISIBLE);
            imageViewGallery.setVisibility(View.INVISIBLE);
            textViewSend.setVisibility(View.VISIBLE);
        } else {
            textViewSend.setVisibility(View.INVISIBLE);
            imageViewGallery.setVisibility(View.VISIBLE);
            imageViewCamera.setVisibility(View.VISIBLE);
        }
    }

    private void clearAllNotifications(){
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll clears every notification this app has posted, not only those from this chat.
        if (notificationManager != null) notificationManager.cancelAll();
    }

    private void removeCurrentUserIdChatActivity(){
        // The open-chat id is cleared only while it still names this friend; if chat A then chat B
        // were opened, A's late onPause or onDestroy leaves B's id in place.
        String friendId = mUserClient.getCurrentUserIdChatActivity();
        if (friendId != null){
            if (friendId.equals(this.friendId)){
                mUserClient.setCurrentUserIdChatActivity(null);
            }
        }
    }

    private void checkNetworkConnectionStatus(){
        // Only informs the user with a short Snackbar; sends are not blocked when offline.
        NetworkConnectionStatus networkConnectionStatus = new NetworkConnectionStatus(this);
        boolean isConnected = networkConnectionStatus.isInternetConnectionAvailable();
        if (!isConnected){
            Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                    "No internet connection",
                    BaseTransientBottomBar.LENGTH_SHORT);
            snackbar.show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume clears this friend's unread counters, marks this chat as open on UserClient,
        // and clears the app's notifications; onPause undoes the open-chat mark.
        removeUnreadMessages();
        mUserClient.setCurrentUserIdChatActivity(friendId);
        clearAllNotifications();
        checkNetworkConnectionStatus();
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity; MessagesActivity is then started with the slide-back
        // animation.
        super.onBackPressed();
        startMessagesActivity();
    }

    private void startMessagesActivity(){
        ChatActivity.this.startActivity(new Intent(this, MessagesActivity.class));
        ChatActivity.this.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onPause() {
        super.onPause();
        removeCurrentUserIdChatActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the open-chat mark again, with the same only-if-still-this-friend rule, before
        // the thread listener is removed.
        removeCurrentUserIdChatActivity();
        if (messagesListenerRegistration != null) messagesListenerRegistration.remove();
    }
}
