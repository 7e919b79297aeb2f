// Stand-in for Google Maps' GoogleMap. It draws nothing: it keeps the markers, lines, camera and
// settings it is given, answers camera and projection questions from them and the view's size,
// and calls its listeners as a map would (camera move then idle, posted on the main thread).
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Any thread may call this stub; Google Maps' GoogleMap throws an IllegalStateException when
 * called off the main thread.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    private static final float MIN_ZOOM = 2f;

    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnCameraMoveListener { void onCameraMove(); }
    public interface OnCameraIdleListener { void onCameraIdle(); }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    private final View view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final int[] padding = new int[4];
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private float maxZoom = 21f;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private MapStyleOptions mapStyle;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraIdleListener cameraIdleListener;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        if (options == null) return null;
        Marker marker = new Marker(this, markers, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        if (options == null) return null;
        Polyline polyline = new Polyline(polylines, options);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        for (Marker m : new ArrayList<>(markers)) m.remove();
        for (Polyline p : new ArrayList<>(polylines)) p.remove();
    }

    /** The markers now on the map, oldest first. */
    public List<Marker> getMarkers() { return new ArrayList<>(markers); }

    /** The lines now on the map, oldest first. */
    public List<Polyline> getPolylines() { return new ArrayList<>(polylines); }

    public UiSettings getUiSettings() { return uiSettings; }
    public int getMapType() { return mapType; }
    public void setMapType(int type) { mapType = type; }
    public boolean isTrafficEnabled() { return trafficEnabled; }
    public void setTrafficEnabled(boolean enabled) { trafficEnabled = enabled; }
    /**
     * Google Maps' GoogleMap has no getter for the style, the markers or the lines; this stub
     * keeps what it was given so it can be read back.
     */
    public MapStyleOptions getMapStyle() { return mapStyle; }

    public boolean setMapStyle(MapStyleOptions style) {
        mapStyle = style;
        // Always true here; Google Maps returns false when the style's JSON cannot be parsed.
        return true;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public void setMaxZoomPreference(float zoom) { maxZoom = zoom; }
    public void setOnMapClickListener(OnMapClickListener l) { mapClickListener = l; }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClickListener = l; }
    public void setOnCameraMoveListener(OnCameraMoveListener l) { cameraMoveListener = l; }
    public void setOnCameraIdleListener(OnCameraIdleListener l) { cameraIdleListener = l; }
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }
    /**
     * Also absent from Google Maps' GoogleMap, which only sets the adapter.
     */
    public InfoWindowAdapter getInfoWindowAdapter() { return infoWindowAdapter; }

    public CameraPosition getCameraPosition() { return camera; }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), padding.clone(),
                view.getResources().getDisplayMetrics().density);
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.apply(getProjection()), true);
    }

    /** No animation here: the camera goes straight to its end. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    private void setCamera(CameraPosition p, final boolean idle) {
        float zoom = Math.max(MIN_ZOOM, Math.min(maxZoom, p.zoom));
        camera = new CameraPosition(p.target, zoom, p.tilt, p.bearing);
        mainHandler.post(new Runnable() {
            public void run() {
                if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
                if (idle && cameraIdleListener != null) cameraIdleListener.onCameraIdle();
            }
        });
    }

    /** The end of a drag: the camera comes to rest. */
    void dragEnded() {
        mainHandler.post(new Runnable() {
            public void run() {
                if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
            }
        });
    }

    /** A drag of the view by (dx, dy) pixels moves the camera the other way. */
    void panBy(float dx, float dy) {
        if (!uiSettings.isScrollGesturesEnabled()) return;
        Point c = getProjection().toScreenLocation(camera.target);
        LatLng target = getProjection().fromScreenLocation(new Point(Math.round(c.x - dx), Math.round(c.y - dy)));
        setCamera(new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing), false);
    }

    /** A tap at (x, y): the top marker within reach gets it, else the map. */
    void tap(float x, float y) {
        Projection projection = getProjection();
        float reach = 24 * view.getResources().getDisplayMetrics().density;
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker m = markers.get(i);
            Point p = projection.toScreenLocation(m.getPosition());
            if (Math.hypot(p.x - x, p.y - y) <= reach) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(m)) {
                    m.showInfoWindow();
                    animateCamera(CameraUpdateFactory.newLatLng(m.getPosition()));
                }
                return;
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        }
    }
}
