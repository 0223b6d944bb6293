/*
 * A foreground service that requests high-accuracy location fixes and writes each one to Firestore
 * under the signed-in user's uid. onCreate builds the fused location client and, on API 26 and
 * above, a channel and the foreground notification. onStartCommand calls requestLocation, which
 * stops the service if fine location is not granted, and otherwise swaps any earlier callback for
 * a new one. Each fix becomes a UserLocation built from the application's UserInformation and goes
 * to saveUserLocation. mLocationCallback links requestLocation to onDestroy, which unregisters it.
 */
package com.game.ui.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.game.ui.R;
import com.game.ui.login.model.UserClient;
import com.game.ui.login.model.UserLocation;
import com.game.ui.login.register.UserInformation;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;

public class LocationService extends Service {
    private static final String TAG = "LocationService";
    /**
     * Created once in onCreate and reused by every start and by onDestroy.
     */
    private FusedLocationProviderClient mFusedLocationProviderClient;
    /**
     * Kept so updates can later be removed. It stays null until a request is made, for example
     * when permission was missing.
     */
    private LocationCallback mLocationCallback;

    private static final String CHANNEL_ID = "CHANNEL_ID";
    private static final String CHANNEL_NAME = "LOCATION_CHANNEL";

    /**
     * Intervals are in milliseconds. Fixes arrive about every 10 s, but never faster than every 5
     * s, even if other apps request location more often.
     */
    private static final int UPDATE_INTERVAL = 10000; // 10 seconds
    private static final int FASTEST_INTERVAL = 5000;// 5 seconds

    @SuppressLint("ForegroundServiceType")
    @Override
    public void onCreate() {
        super.onCreate();

        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT

            );

            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            // The foreground notification has empty title and text, so only the app's default
            // appearance shows.
            Notification notification = new NotificationCompat.Builder(this,CHANNEL_ID)
                    .setContentTitle("")
                    .setContentText("").build();

            // Foreground id 1 must be non-zero. Below API 26 this branch is skipped and the
            // service runs as an ordinary started service.
            startForeground(1,notification);
        }
    }


    /**
     * Starts the location updates. START_NOT_STICKY: the service is not recreated
     * by the system after it has been killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: called.");
        requestLocation();
        return Service.START_NOT_STICKY;
    }


    /**
     * A stopped service sends no more fixes.
     */
    @Override
    public void onDestroy() {
        // The null check covers a service stopped before any callback was registered, such as
        // after a failed permission check.
        if (mLocationCallback != null) mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service can only be used through start and stop.
        return null;
    }

    /**
     * The private method "requestLocation()" runs our location service.
     */
    private void requestLocation(){
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL); // We declare the interval for when this call will be executed.
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL); // Updates the location more quickly than the UPDATE_INTERVAL time.
        mLocationRequest.setPriority(Priority.PRIORITY_HIGH_ACCURACY); // This tells, that we won't allow low accuracy location.

        /*Before requesting locations we must check the permissions*/
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "getLocation: stopping the location service.");
            // The return is needed because stopSelf does not end this method, and execution would
            // otherwise go on to register updates.
            stopSelf();
            return;
        }
        // onStartCommand runs on the main thread, so Looper.myLooper() delivers the callbacks on
        // the main looper. Each start replaces the callback of the previous one, so starting the
        // running service again does not add a second stream of updates.
        if (mLocationCallback != null) mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
        mFusedLocationProviderClient.requestLocationUpdates(mLocationRequest, mLocationCallback = new LocationCallback(){
            /**
             * It keeps getting triggered again, when the user moves to another location, as the user's location changes.
             */
            @Override
            public void onLocationResult(LocationResult locationResult) {
                Log.d(TAG, "onLocationResult: got location result.");

                // A result can hold a batch. Only the newest fix is saved.
                Location location = locationResult.getLastLocation();

                if (location != null){
                    // The cast requires the application class to be UserClient. The user object
                    // may be null here, and is stored as is.
                    UserInformation user = ((UserClient)getApplicationContext()).getUserInformation();
                    GeoPoint geoPoint = new GeoPoint(location.getLatitude(),location.getLongitude());
                    UserLocation userLocation = new UserLocation(geoPoint,user,null);
                    saveUserLocation(userLocation);


                }
            }
        },Looper.myLooper());
    }

    private void saveUserLocation(UserLocation userLocation){

        try{
            // Path is collection, fixed document, subcollection, then a document keyed by uid, so
            // each user has one location document.
            DocumentReference locationDocumentReference =
                    FirebaseFirestore.getInstance().collection(getString(R.string.firestore_collection_users_locations))
                            .document(getString(R.string.firestore_sub_collection_users_locations))
                            .collection(getString(R.string.firestore_sub_collection_second_users_locations))
                            .document(FirebaseAuth.getInstance().getUid());

            // set() replaces the whole document each time, so only the latest fix is kept. A
            // failed write is not logged or retried.
            locationDocumentReference.set(userLocation).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if(task.isSuccessful()){
                        Log.d(TAG, "new location entered:" +
                                "\n latitude: " +  userLocation.getGeoPoint().getLatitude() +
                                "\n longtitude: " +  userLocation.getGeoPoint().getLongitude());
                    }
                }
            });

        }catch(NullPointerException e){
            // Once stopped, onDestroy removes the location callback, so no further writes are
            // attempted.
            Log.e(TAG, "saveUserLocation: User instance is null, stopping location service.");
            Log.e(TAG, "saveUserLocation: NullPointerException: "+ e.getMessage() );
            stopSelf();
        }
    }
}
