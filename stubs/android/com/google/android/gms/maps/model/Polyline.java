// Stand-in for Google Maps' Polyline: a line kept by the stand-in GoogleMap until removed.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {
    private final Collection<Polyline> owner;
    private final List<LatLng> points;
    private final float width;
    private final int color;
    private final boolean geodesic;
    private final List<PatternItem> pattern;
    private boolean removed;

    /** Made by the map, which keeps it in owner until it is removed. */
    public Polyline(Collection<Polyline> owner, PolylineOptions options) {
        this.owner = owner;
        points = new ArrayList<>(options.getPoints());
        width = options.getWidth();
        color = options.getColor();
        geodesic = options.isGeodesic();
        pattern = options.getPattern();
    }

    public List<LatLng> getPoints() { return new ArrayList<>(points); }
    public float getWidth() { return width; }
    public int getColor() { return color; }
    public boolean isGeodesic() { return geodesic; }
    public List<PatternItem> getPattern() { return pattern; }
    public boolean isRemoved() { return removed; }

    public void remove() {
        if (removed) return;
        removed = true;
        owner.remove(this);
    }
}
