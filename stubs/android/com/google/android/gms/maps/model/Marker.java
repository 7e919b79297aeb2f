// Stand-in for Google Maps' Marker: a marker kept by the stand-in GoogleMap until removed. Its
// info window is the view the map's InfoWindowAdapter makes when the window is shown.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

import java.util.Collection;

public final class Marker {
    private final Collection<Marker> owner;
    private final GoogleMap map;
    private View infoWindow;
    private final BitmapDescriptor icon;
    private final boolean flat;
    private LatLng position;
    private String title;
    private Object tag;
    private float rotation;
    private float infoWindowAnchorU = 0.5f, infoWindowAnchorV = 0f;
    private boolean infoWindowShown;
    private boolean removed;

    /** Made by the map, which keeps it in owner until it is removed. */
    public Marker(GoogleMap map, Collection<Marker> owner, MarkerOptions options) {
        this.map = map;
        this.owner = owner;
        position = options.getPosition();
        title = options.getTitle();
        icon = options.getIcon();
        flat = options.isFlat();
    }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public float getRotation() { return rotation; }
    public void setRotation(float rotation) { this.rotation = rotation; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }
    /**
     * Google Maps' Marker has no getIcon, getInfoWindow or isRemoved; this stub adds them.
     */
    public BitmapDescriptor getIcon() { return icon; }
    public boolean isFlat() { return flat; }

    public void setInfoWindowAnchor(float u, float v) {
        infoWindowAnchorU = u;
        infoWindowAnchorV = v;
    }

    public float getInfoWindowAnchorU() { return infoWindowAnchorU; }
    public float getInfoWindowAnchorV() { return infoWindowAnchorV; }

    public void showInfoWindow() {
        infoWindowShown = !removed;
        GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        // Only getInfoWindow is asked; Google Maps falls back to getInfoContents and then its
        // default window when that gives null.
        infoWindow = infoWindowShown && adapter != null ? adapter.getInfoWindow(this) : null;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        infoWindow = null;
    }

    /** The shown info window's view, from the map's InfoWindowAdapter; null when none. */
    public View getInfoWindow() { return infoWindow; }

    public boolean isInfoWindowShown() { return infoWindowShown; }

    public boolean isRemoved() { return removed; }

    public void remove() {
        if (removed) return;
        removed = true;
        hideInfoWindow();
        owner.remove(this);
    }
}
