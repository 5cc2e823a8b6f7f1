// Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Play services maps SDK). The
// real fragment hosts the Play services renderer; this one shows the stand-in GoogleMap's plain
// view and hands the map to getMapAsync callers on the main thread once that view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map = new GoogleMap(inflater.getContext());
        return map.getView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliver();
    }

    /**
     * Takes calls from any thread in this stub, while the real fragment throws
     * IllegalStateException off the main thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        waiting.add(callback);
        if (getView() != null)
            deliver();
    }

    private void deliver() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                while (map != null && !waiting.isEmpty())
                    waiting.remove(0).onMapReady(map);
            }
        });
    }
}
