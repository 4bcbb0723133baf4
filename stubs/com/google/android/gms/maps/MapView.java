/* Stand-in for Google Maps (play-services-maps): plain code for the members this app calls. */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Holds one GoogleMap, draws it and hands it touches. The lifecycle calls do nothing.
 */
public class MapView extends FrameLayout {

    private final GoogleMap map;

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        setWillNotDraw(false);
        map = new GoogleMap(this, options.mapType);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        map.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return map.onTouchEvent(event);
    }
}
