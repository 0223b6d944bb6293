/* Stand-in for the Maps SDK's SupportMapFragment: an empty view whose GoogleMap is handed over on the main looper. */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An empty FrameLayout is returned, so nothing is drawn; the real fragment shows a
        // rendered map.
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Context context = getContext();
            if (context == null) return;
            if (map == null) map = new GoogleMap(context.getApplicationContext());
            callback.onMapReady(map);
        });
    }
}
