package com.quavorio.rgis.model;

import org.locationtech.jts.geom.Coordinate;

/**
 * A fixed WGS84 position. JTS coordinates hold the longitude in x and the latitude in y.
 */
public class GeoPosition implements GeoPosition2D {

    private final double latitude;
    private final double longitude;

    public GeoPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * x is read as longitude, y as latitude.
     */
    public GeoPosition(Coordinate coordinate) {
        this(coordinate, true);
    }

    /**
     * With longitudeFirst false, x is read as latitude and y as longitude.
     */
    public GeoPosition(Coordinate coordinate, boolean longitudeFirst) {
        if (longitudeFirst) {
            this.latitude = coordinate.y;
            this.longitude = coordinate.x;
        } else {
            this.latitude = coordinate.x;
            this.longitude = coordinate.y;
        }
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }
}
