package com.quavorio.rgis.view.shapes;

import com.quavorio.rgis.model.GeoPosition2D;
import com.quavorio.rgis.view.ColorHolder;
import com.quavorio.rgis.view.MapViewer;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Shape;

/**
 * Manage the way Shapes are painted
 */
public class ShapePainting extends PaintInfo {

    GeoPosition2D positionWGS84;
    Shape shape;
    int xOffset, yOffset;

    public ShapePainting(GeoPosition2D position, Shape shape, int xOffset, int yOffset, long id, ColorHolder color, BasicStroke stroke) {
        super(id, color, stroke);
        this.positionWGS84 = position;
        this.shape = shape;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
    }

    public GeoPosition2D getPosition() {
        return positionWGS84;
    }

    public Shape getShape() {
        return shape;
    }

    public int getxOffset() {
        return xOffset;
    }

    public int getyOffset() {
        return yOffset;
    }

    /**
     * Not supported for this painting.
     *
     * @param refX
     * @param refY
     * @param zoom
     * @param mapViewer
     */
    @Override
    public void updateShape(double refX, double refY, int zoom, MapViewer mapViewer) {
        // Always throws, so callers must not pass this painting into a shape update pass.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean paint(Graphics2D g2) {
        // The shape is drawn in the coordinates it was given. Position and offsets are not applied
        // here, and isPainted is not checked.
        if (shape == null) {
            return false;
        }
        g2.draw(shape);
        return true;
    }

    /**
     * Checks whether the WGS84 position lies inside the given bounds.
     *
     * @param minLat
     * @param minLong
     * @param maxLat
     * @param maxLong
     * @return true if the position is inside the bounds
     */
    @Override
    public boolean needPainting(float minLat, float minLong, float maxLat, float maxLong) {
        if (minLat > positionWGS84.getLatitude()) {
            return false;
        }

        if (maxLat < positionWGS84.getLatitude()) {
            return false;
        }
        if (minLong > positionWGS84.getLongitude()) {
            return false;
        }
        if (maxLong < positionWGS84.getLongitude()) {
            return false;
        }
        return true;
    }

}
