// Stand-in for Google Maps' CameraUpdate: a change to apply to a map's camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    CameraUpdate() {}

    /** The camera after this update, given the map's current projection. */
    abstract CameraPosition apply(Projection current);
}
