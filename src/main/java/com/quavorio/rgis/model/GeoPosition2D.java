package com.quavorio.rgis.model;

/**
 * A position in WGS84 degrees.
 */
public interface GeoPosition2D {

    public double getLatitude();

    public double getLongitude();
}
