// Stand-in for Google Maps' Projection: Web Mercator maths between the camera, the view's pixels
// and lat/lng (256 dp per tile at zoom 0; the camera target sits at the centre of the padded view).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    final CameraPosition camera;
    private final int width, height;
    private final int[] padding;
    private final float density;

    Projection(CameraPosition camera, int width, int height, int[] padding, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.padding = padding;
        this.density = density;
    }

    private double worldSize() { return 256 * density * Math.pow(2, camera.zoom); }
    private float centerX() { return (padding[0] + width - padding[2]) / 2f; }
    private float centerY() { return (padding[1] + height - padding[3]) / 2f; }

    /** Longitude and latitude as fractions of the world, 0..1 from west and from north. */
    private static double x(double lng) { return (lng + 180) / 360; }

    private static double y(double lat) {
        double s = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    private static double lat(double y) { return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))); }

    /**
     * Tilt and bearing are ignored here, unlike Google Maps, whose projection takes both into
     * account.
     */
    public Point toScreenLocation(LatLng point) {
        double dx = x(point.longitude) - x(camera.target.longitude);
        if (dx > 0.5) dx -= 1;
        else if (dx < -0.5) dx += 1;
        double dy = y(point.latitude) - y(camera.target.latitude);
        return new Point((int) Math.round(centerX() + dx * worldSize()), (int) Math.round(centerY() + dy * worldSize()));
    }

    public LatLng fromScreenLocation(Point point) {
        double fx = x(camera.target.longitude) + (point.x - centerX()) / worldSize();
        double fy = y(camera.target.latitude) + (point.y - centerY()) / worldSize();
        return new LatLng(lat(Math.max(0, Math.min(1, fy))), fx * 360 - 180);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nw = fromScreenLocation(new Point(0, 0));
        LatLng se = fromScreenLocation(new Point(width, height));
        boolean wholeWorld = width >= worldSize();
        return new VisibleRegion(new LatLngBounds(
                new LatLng(se.latitude, wholeWorld ? -180 : nw.longitude),
                new LatLng(nw.latitude, wholeWorld ? 180 : se.longitude)));
    }

    /** The camera that shows bounds within the padded view less pad pixels on each side. */
    CameraPosition fit(LatLngBounds bounds, int pad) {
        double west = x(bounds.southwest.longitude), spanX = x(bounds.northeast.longitude) - west;
        if (spanX < 0) spanX += 1;
        double north = y(bounds.northeast.latitude), spanY = y(bounds.southwest.latitude) - north;
        LatLng center = new LatLng(lat(north + spanY / 2), (west + spanX / 2) * 360 - 180);
        double availW = width - padding[0] - padding[2] - 2 * pad;
        double availH = height - padding[1] - padding[3] - 2 * pad;
        float zoom = camera.zoom;
        if (availW > 0 && availH > 0) {
            double tile = 256 * density;
            double zx = spanX > 0 ? Math.log(availW / (spanX * tile)) / Math.log(2) : Double.POSITIVE_INFINITY;
            double zy = spanY > 0 ? Math.log(availH / (spanY * tile)) / Math.log(2) : Double.POSITIVE_INFINITY;
            zoom = (float) Math.min(zx, zy);
        }
        return new CameraPosition(center, zoom, camera.tilt, camera.bearing);
    }
}
