// Stand-in for Google Maps' Dash pattern item.
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {
    public Dash(float length) {
        // Negative lengths are kept as given; Google Maps clamps them to zero.
        super(length);
    }
}
