package com.quavorio.rgis.tileloader.source;

import java.awt.geom.Point2D;

/**
 * A tile source for the base map: its name (the folder in the tile cache) and its attribution.
 */
public class BackgroundSource {

    /**
     * Earth radius in metres used for great-circle distances (mean radius).
     */
    private static final double EARTH_RADIUS = 6371000.0;

    private final String name;
    private final String copyright;

    public BackgroundSource(String name, String copyright) {
        this.name = name;
        this.copyright = copyright;
    }

    public String getName() {
        return name;
    }

    public String getCopyright() {
        return copyright;
    }

    /**
     * Great-circle distance in metres (haversine). With longitudeFirst false x is the latitude
     * and y the longitude, as TilePanel.getPosition returns them; with true it is the other way
     * round.
     */
    public double getDistanceMeter(Point2D.Double a, Point2D.Double b, boolean longitudeFirst) {
        double lat1 = Math.toRadians(longitudeFirst ? a.y : a.x);
        double lon1 = Math.toRadians(longitudeFirst ? a.x : a.y);
        double lat2 = Math.toRadians(longitudeFirst ? b.y : b.x);
        double lon2 = Math.toRadians(longitudeFirst ? b.x : b.y);
        double sinLat = Math.sin((lat2 - lat1) / 2);
        double sinLon = Math.sin((lon2 - lon1) / 2);
        double h = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLon * sinLon;
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }
}
