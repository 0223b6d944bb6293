package com.game.ui.login.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.game.ui.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

/**
 * Draws each ClusterMarker as its own map marker whose icon is a picture loaded with Glide.
 */
public class ClusterManagerRenderer extends DefaultClusterRenderer<ClusterMarker> {

    /**
     * One generator and one view are shared by every marker, so each icon is a snapshot of
     * whatever bitmap the view holds when makeIcon runs.
     */
    private final IconGenerator iconGenerator;
    private final ImageView imageView;
    private final Context mContext;

    public ClusterManagerRenderer(Context context, GoogleMap map, ClusterManager<ClusterMarker> clusterManager) {
        super(context, map, clusterManager);

        mContext = context;
        iconGenerator = new IconGenerator(context.getApplicationContext());

        imageView = new ImageView(mContext.getApplicationContext());
        // Width and height come from the same dimension, so the image is square. getDimension
        // gives pixels as a float and the cast truncates, e.g. 48.75 becomes 48.
        int markerWidth = (int) mContext.getResources().getDimension(R.dimen.custom_marker_image);
        int markerHeight = (int) mContext.getResources().getDimension(R.dimen.custom_marker_image);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(markerWidth, markerHeight));

        // The same padding goes on all four sides, inside that square.
        int padding = (int) mContext.getResources().getDimension(R.dimen.custom_marker_padding);
        imageView.setPadding(padding, padding, padding, padding);
        // From here on, makeIcon renders this view.
        iconGenerator.setContentView(imageView);
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster cluster) {
        // Returning false draws every item as a single marker at any zoom level; items are never
        // grouped.
        return false;
    }

    /**
     * Runs before the picture has loaded. The icon made here shows the last bitmap set on the
     * shared view, and none for the first marker. The title is set only when an icon was made. An
     * item with no picture, null or empty, gets a hidden marker.
     */
    @Override
    protected void onBeforeClusterItemRendered(ClusterMarker item, MarkerOptions markerOptions) {

        // SANITY CHECK:
        if (item.getProfilePicture() != null && !item.getProfilePicture().isEmpty()){
            // Use default picture
            Bitmap icon = iconGenerator.makeIcon();
            if(icon != null) {
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon)).title(item.getTitle());
            } else Toast.makeText(mContext, "onBeforeClusterItemRendered NULL", Toast.LENGTH_SHORT).show();
        }
        // Hide the icon
        else markerOptions.visible(false);
    }

    @Override
    protected void onClusterItemRendered(@NonNull final ClusterMarker clusterItem, final Marker marker) {
        super.onClusterItemRendered(clusterItem, marker);

        // Loads the picture asynchronously and swaps the icon when it arrives. The request uses
        // the view's application context, so Glide ties it to the application lifecycle, not an
        // activity.
        GlideApp.with(imageView.getContext())
                .asBitmap()
                .load(clusterItem.getProfilePicture())
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        // The bitmap must be set before makeIcon, because the icon is drawn from
                        // the view's current content.
                        imageView.setImageBitmap(resource);
                        Bitmap icon = iconGenerator.makeIcon();
                        if (icon != null) {
                            // Any exception from setIcon is recorded and not rethrown, so a load
                            // that finishes late cannot crash the app.
                            try {
                                marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
                            } catch (Exception exception) {
                                FirebaseCrashlytics.getInstance().recordException(exception);
                                FirebaseCrashlytics.getInstance().log("FATAL ERROR: Unmanaged descriptor");
                            }
                        }
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                        // this is called when imageView is cleared on lifecycle call or for
                        // some other reason.
                        // if you are referencing the bitmap somewhere else too other than this imageView
                        // clear it here as you can no longer have the bitmap
                    }
                });
    }

    /**
     * Only moves a marker that is already drawn; items without a marker are ignored.
     */
    public void updateMarkerOnMap(ClusterMarker updatedMarker) {
        Marker marker = getMarker(updatedMarker);
        if (marker != null) marker.setPosition(updatedMarker.getPosition());
    }

    /**
     * Only hides the marker. Nothing here removes the item or the marker from the map.
     */
    public void removeMarkerOnMap(ClusterMarker removedMarker) {
        Marker marker = getMarker(removedMarker);
        if (marker != null) marker.setVisible(false);
    }
}
