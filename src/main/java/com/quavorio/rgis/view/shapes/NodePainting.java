/*
 * Draws a single geographic point as a small square or circle outline around a pixel position.
 * needPainting checks the point against the view and stores the answer in isPainted; updateShape
 * takes the pixel position from its caller and rebuilds the outline; paint strokes that outline.
 * Changing the radius or the round/square choice rebuilds the outline at the current pixel
 * position.
 */
package com.quavorio.rgis.view.shapes;

import com.quavorio.rgis.model.GeoPosition2D;
import com.quavorio.rgis.view.ColorHolder;
import com.quavorio.rgis.view.MapViewer;

import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

import org.locationtech.jts.geom.Coordinate;

/**
 * Manage a way, how Nodes are painted
 */
public class NodePainting extends PaintInfo {

    /**
     * Selects a circle instead of a square when the outline is rebuilt.
     */
    protected boolean roundShape = false;
    /**
     * Half-width of the outline in pixels; assigning this field directly does not rebuild the
     * outline, unlike setRadius.
     */
    public float radius = 3f;

    public NodePainting(long id, GeoPosition2D position, ColorHolder color) {
        super(id, color);
        this.refLatitude = position.getLatitude();
        this.refLongitude = position.getLongitude();
    }

    public NodePainting(long id, Coordinate position, ColorHolder color) {
        super(id, color);
        // The JTS x is taken as longitude and y as latitude.
        this.refLatitude = position.y;
        this.refLongitude = position.x;
    }


    /**
     * Longitude comes before latitude in this signature.
     */
    public NodePainting(long id, double longitude, double latitude, ColorHolder color) {
        super(id, color);
        this.id = id;
        this.refLatitude = latitude;
        this.refLongitude = longitude;
        this.color = color;
    }

    @Override
    public double getRefLatitude() {
        return refLatitude;
    }

    @Override
    public double getRefLongitude() {
        return refLongitude;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (id ^ (id >>> 32));
        return result;
    }

    /**
     * Equality uses id alone, like hashCode, so nodes with the same id are equal wherever they
     * lie.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        NodePainting other = (NodePainting) obj;
        if (id != other.id) {
            return false;
        }
        return true;
    }

    /**
     * Builds the outline from the current refPoint and radius, with a width and height of 2 *
     * radius + 1. Example: radius 3 at (100, 50) spans 97..104 on both axes.
     */
    public void setShapeRound(boolean isRound) {
        this.roundShape = isRound;
        if (this.roundShape) {
            outlineShape = new Ellipse2D.Double(refPointX - radius, refPointY - radius, radius * 2f + 1f, radius * 2f + 1f);
        } else {
            outlineShape = new Rectangle2D.Double(refPointX - radius, refPointY - radius, radius * 2f + 1f, radius * 2f + 1f);
        }
    }

    public boolean isRoundShape() {
        return roundShape;
    }

    /**
     * The outline is rebuilt at once so the new size shows on the next paint.
     */
    public void setRadius(int radius) {
        this.radius = radius;
        setShapeRound(roundShape);
    }

    @Override
    public void updateShape(double refX, double refY, int zoom, MapViewer mapViewer) {
        // The caller supplies the node's pixel position, and the outline is rebuilt around it.
        refPointX = refX;
        refPointY = refY;
        setShapeRound(roundShape);
    }

    @Override
    public boolean paint(Graphics2D g2) {
        if (!this.isPainted) {
            return false;
        }
        // Before the first updateShape or setShapeRound there is no outline, so nothing is drawn.
        if (outlineShape == null) {
            return false;
        }
        g2.draw(outlineShape);
        return true;

    }

    @Override
    public boolean needPainting(float minLat, float minLong, float maxLat, float maxLong) {
        // Bounds are inclusive: a point lying exactly on an edge of the view is painted.
        if (minLat > refLatitude) {
            this.isPainted = false;
            return false;
        }
        if (maxLat < refLatitude) {
            this.isPainted = false;
            return false;
        }
        if (minLong > refLongitude) {
            this.isPainted = false;
            return false;
        }
        if (maxLong < refLongitude) {
            this.isPainted = false;
            return false;
        }
        this.isPainted = true;
        return true;
    }

}
