// Stand-in for Google Maps' MapView: a plain view (it draws no map) that hands out a stand-in
// GoogleMap and turns taps and drags on it into marker/map clicks and camera pans.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private GoogleMap map;
    private boolean destroyed;
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Only a flat background colour is set and nothing else is drawn, unlike Google Maps'
        // MapView, which renders map tiles.
        if (getBackground() == null) setBackgroundColor(0xFFE8E4DA);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        if (map == null) map = new GoogleMap(this);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (!destroyed) callback.onMapReady(map);
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) { destroyed = false; }
    /**
     * These lifecycle calls do nothing in this stub, whereas Google Maps' MapView passes them on
     * to its map.
     */
    public void onSaveInstanceState(Bundle outState) {}
    public void onStart() {}
    public void onResume() {}
    public void onPause() {}
    public void onStop() {}
    public void onLowMemory() {}
    public void onDestroy() { destroyed = true; }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map == null) return super.onTouchEvent(event);
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (!dragging && Math.hypot(x - downX, y - downY) > slop) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) map.panBy(x - lastX, y - lastY);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) map.dragEnded();
                else map.tap(x, y);
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) map.dragEnded();
                break;
            default:
                break;
        }
        return true;
    }
}
