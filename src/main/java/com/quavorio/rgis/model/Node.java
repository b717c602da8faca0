package com.quavorio.rgis.model;

/**
 * An OSM node: a position with an id and, optionally, tags.
 */
public class Node implements GeoPosition2D {

    private final long id;
    private final double latitude;
    private final double longitude;
    private Tags tags;

    /**
     * A node made this way has no tags: getTags() returns null.
     */
    public Node(long id, double latitude, double longitude) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public long getID() {
        return id;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    public Tags getTags() {
        return tags;
    }
}
