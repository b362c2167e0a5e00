// Stand-in for the Maps library's map view (MapView of the served play-services-maps): the served
// one draws through the renderer of the Google Play services app, which no machine here has, so
// getMapAsync never calls back. This one is an empty FrameLayout with the members the app calls;
// getMapAsync hands a GoogleMap over the plain delegate of MapsInitializer once the view is in a
// window, as the served one calls back only once its map is drawn.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.internal.IGoogleMapDelegate;

public class MapView extends FrameLayout {

    private GoogleMap map;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
    }

    public final void onCreate(Bundle savedInstanceState) {
    }

    public final void onResume() {
    }

    public final void onPause() {
    }

    public final void onStart() {
    }

    public final void onStop() {
    }

    public final void onDestroy() {
    }

    public final void onLowMemory() {
    }

    public final void onSaveInstanceState(Bundle outState) {
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        MapsInitializer.initialize(getContext());
        if (map == null) {
            map = new GoogleMap(MapsInitializer.delegate(IGoogleMapDelegate.class, null));
        }
        post(() -> callback.onMapReady(map));
    }
}
