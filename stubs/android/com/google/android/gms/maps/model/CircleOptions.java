/*
 * Stand-in for the Google Maps CircleOptions: the centre and radius (metres) of a new circle. No
 * circle is drawn, so its stroke colour is not kept.
 */
package com.google.android.gms.maps.model;

public final class CircleOptions {

    private LatLng center;
    private double radius;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        return this;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }
}
