/*
 * Stand-in for the Google Maps Marker: a marker on a GoogleMap, with its position, title, icon, tag
 * and whether its info window is shown.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final String id;
    private final LatLng position;
    private final String title;
    private BitmapDescriptor icon;
    private Object tag;
    private boolean infoWindowShown;

    public Marker(String id, MarkerOptions options) {
        this.id = id;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
