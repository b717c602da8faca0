package com.quavorio.rgis.model;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;

/**
 * An OSM way with its WGS84 geometry as read (x longitude, y latitude). The area flag given by
 * the readers marks a ring that stands for a surface.
 */
public class Way {

    private final long id;
    private final Tags tags;
    private final Geometry geometry;
    private final boolean area;

    public Way(long id, Tags tags, Geometry geometry) {
        this(id, tags, geometry, false);
    }

    public Way(long id, Tags tags, Geometry geometry, boolean area) {
        this.id = id;
        this.tags = tags;
        this.geometry = geometry;
        this.area = area;
    }

    public long getID() {
        return id;
    }

    public Tags getTags() {
        return tags;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    /**
     * The same geometry as getGeometry(): ways are kept in WGS84 as read.
     */
    public Geometry getGeometryWGS84() {
        return geometry;
    }

    /**
     * @return true when the geometry ends where it starts
     */
    public boolean isClosed() {
        if (geometry instanceof LineString) {
            return ((LineString) geometry).isClosed();
        }
        return geometry != null && geometry.getDimension() == 2;
    }
}
