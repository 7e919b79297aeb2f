// Stand-in for Google Maps' PatternItem: one stroke of a polyline pattern.
package com.google.android.gms.maps.model;

public class PatternItem {
    public final Float length;

    PatternItem(Float length) {
        this.length = length;
    }
}
