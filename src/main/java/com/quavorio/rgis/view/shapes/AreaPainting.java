package com.quavorio.rgis.view.shapes;

import com.quavorio.rgis.view.DoubleColorHolder;
import com.quavorio.rgis.view.MapViewer;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Polygon;

/**
 * Manage the way areas are painted: polygons with their holes, filled with the fill colour and
 * outlined with the colour of the holder.
 */
public class AreaPainting extends PaintInfo<DoubleColorHolder> {

    /**
     * The closed rings of the area, outer rings and holes alike (JTS x = longitude, y = latitude).
     */
    protected Coordinate[][] rings;
    /**
     * -1 makes the first updateShape call build the path.
     */
    protected short zoom = -1;
    protected Shape drawShape;
    protected float minLat, minLon, maxLat, maxLon;

    /**
     * @param geometry a Polygon, or a LineString whose line is painted as a closed ring
     */
    public AreaPainting(long id, DoubleColorHolder color, Geometry geometry) {
        super(id, color);
        ArrayList<Coordinate[]> ringList = new ArrayList<Coordinate[]>();
        collectRings(geometry, ringList);
        this.rings = ringList.toArray(new Coordinate[ringList.size()][]);

        minLat = (float) geometry.getEnvelopeInternal().getMinY();
        maxLat = (float) geometry.getEnvelopeInternal().getMaxY();
        minLon = (float) geometry.getEnvelopeInternal().getMinX();
        maxLon = (float) geometry.getEnvelopeInternal().getMaxX();
        refLatitude = rings[0][0].y;
        refLongitude = rings[0][0].x;
    }

    /**
     * Adds the exterior and interior rings of a polygon, or the line of any other geometry, to the
     * list.
     */
    private static void collectRings(Geometry geometry, ArrayList<Coordinate[]> ringList) {
        if (geometry instanceof Polygon) {
            Polygon polygon = (Polygon) geometry;
            ringList.add(polygon.getExteriorRing().getCoordinates());
            for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
                ringList.add(polygon.getInteriorRingN(i).getCoordinates());
            }
        } else {
            ringList.add(geometry.getCoordinates());
        }
    }

    @Override
    public void updateShape(double refX, double refY, int zoom, MapViewer mapViewer) {
        if (zoom != this.zoom) {
            this.zoom = (short) zoom;
            recomputeShape(mapViewer);
        } else {
            try {
                double x = mapViewer.getMapX(refLongitude, false);
                double y = mapViewer.getMapY(refLatitude, false);
                AffineTransform tx = new AffineTransform();
                tx.translate(x - refPointX, y - refPointY);
                drawShape = tx.createTransformedShape(drawShape);
                outlineShape = drawShape;
                refPointX = x;
                refPointY = y;
            } catch (Exception ex) {
                Logger.getLogger(AreaPainting.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Builds the even-odd path of all rings in panel pixels, so holes stay empty.
     */
    protected void recomputeShape(MapViewer mapViewer) {
        GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
        try {
            for (Coordinate[] ring : rings) {
                gp.moveTo(mapViewer.getMapX(ring[0].x, false), mapViewer.getMapY(ring[0].y, false));
                for (int i = 1; i < ring.length; i++) {
                    gp.lineTo(mapViewer.getMapX(ring[i].x, false), mapViewer.getMapY(ring[i].y, false));
                }
                gp.closePath();
            }
            refPointX = mapViewer.getMapX(refLongitude, false);
            refPointY = mapViewer.getMapY(refLatitude, false);
        } catch (Exception ex) {
            Logger.getLogger(AreaPainting.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        this.drawShape = gp;
        // The area itself serves the click test.
        this.outlineShape = gp;
    }

    @Override
    public boolean paint(Graphics2D g2) {
        if (drawShape == null) {
            return false;
        }
        if (!isPainted) {
            return false;
        }
        g2.setColor(color.getFillColor());
        g2.fill(drawShape);
        g2.setColor(color.getColor());
        g2.draw(drawShape);
        return true;
    }

    /**
     * Bounding box test like LinePainting: the area is skipped only when its box lies entirely on
     * one side of the view.
     */
    @Override
    public boolean needPainting(float minLat, float minLong, float maxLat, float maxLong) {
        if (minLat > this.maxLat || minLong > this.maxLon || maxLat < this.minLat || maxLong < this.minLon) {
            this.isPainted = false;
            return false;
        }
        this.isPainted = true;
        return true;
    }
}
