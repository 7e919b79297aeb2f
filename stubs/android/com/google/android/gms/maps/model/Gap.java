// Stand-in for Google Maps' Gap pattern item.
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {
    public Gap(float length) {
        // Negative lengths are kept as given; Google Maps clamps them to zero.
        super(length);
    }
}
