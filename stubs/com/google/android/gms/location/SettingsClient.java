/* Stand-in for Play services' SettingsClient: checks the device location settings through LocationManager. */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class SettingsClient {
    private final Context context;

    SettingsClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Succeeds when the GPS provider is on (or, when no request asks for high accuracy, the network
     * provider); otherwise fails with a resolution that opens the location settings screen.
     */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean needGps = false;
        for (LocationRequest r : request.requests) needGps |= r.getPriority() == Priority.PRIORITY_HIGH_ACCURACY;
        boolean ok = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || !needGps && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        TaskCompletionSource<LocationSettingsResponse> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ok) {
                source.setResult(new LocationSettingsResponse());
            } else {
                // The resolution here opens the system settings screen; Play services' resolution
                // shows its own in-app dialog to turn location on.
                PendingIntent resolution = PendingIntent.getActivity(context, 0,
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
                source.setException(new ResolvableApiException(new Status(CommonStatusCodes.RESOLUTION_REQUIRED,
                        CommonStatusCodes.getStatusCodeString(CommonStatusCodes.RESOLUTION_REQUIRED), resolution)));
            }
        });
        return source.getTask();
    }
}
