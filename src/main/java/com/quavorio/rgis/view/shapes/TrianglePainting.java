/*
 * Draws one filled, outlined triangle on the map from three WGS84 positions. needPainting tests
 * the triangle's bounding box against the visible area and stores the answer in isPainted.
 * updateShape projects the vertices into the screen integers in xpos and ypos, and paint draws
 * them. paint returns false until both of the earlier steps have succeeded, and the first vertex
 * serves as the reference point for panning.
 */
package com.quavorio.rgis.view.shapes;

import com.quavorio.rgis.model.GeoPosition;
import com.quavorio.rgis.model.GeoPosition2D;
import com.quavorio.rgis.view.DoubleColorHolder;
import com.quavorio.rgis.view.GradientColorHolder;
import com.quavorio.rgis.view.Graphics2DR;
import com.quavorio.rgis.view.MapViewer;

import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.MultiPolygon;

public class TrianglePainting extends PaintInfo<DoubleColorHolder> {

    public static int generalPathWindRule = 0;
    private GeoPosition2D[] outerpositionWGS84;
    private final Polygon polygon;
    /**
     * There are four slots because the fourth repeats the first vertex to close the ring. After
     * recomputeShape the polygon shares these arrays, so shifting them in place also moves the
     * polygon.
     */
    private final int[] xpos = new int[4];
    private final int[] ypos = new int[4];
    /**
     * The value -1 forces the first updateShape with any other zoom to do a full projection.
     */
    protected short zoom = -1;

    private double minLatitude = Double.MAX_VALUE;
    private double maxLatitude = -Double.MAX_VALUE;
    private double minLongitude = Double.MAX_VALUE;
    private double maxLongitude = -Double.MAX_VALUE;

    public TrianglePainting(long id, DoubleColorHolder color, Collection<GeoPosition2D> outerpositionWGS84) {
        super(id, color);
        this.outerpositionWGS84 = new GeoPosition2D[3];

        int index = 0;
        for (GeoPosition2D p : outerpositionWGS84) {
            // Only the first three positions are kept, and the bounding box grows with each kept
            // vertex.
            if (index > 2) {
                break;
            }
            minLatitude = Math.min(minLatitude, p.getLatitude());
            maxLatitude = Math.max(maxLatitude, p.getLatitude());
            minLongitude = Math.min(minLongitude, p.getLongitude());

            maxLongitude = Math.max(maxLongitude, p.getLongitude());
            this.outerpositionWGS84[index] = p;
            index++;
        }
        refLatitude = this.outerpositionWGS84[0].getLatitude();
        refLongitude = this.outerpositionWGS84[0].getLongitude();
        polygon = new Polygon(xpos, ypos, 4);
    }

    public TrianglePainting(long id, DoubleColorHolder color, Geometry geom) {
        super(id, color);
        this.outerpositionWGS84 = new GeoPosition2D[3];

        int index = 0;
        // A MultiPolygon holding a single polygon is unwrapped. A polygon's coordinates end with a
        // copy of the first point, and the three-vertex limit drops that closing coordinate.
        if (geom instanceof MultiPolygon && geom.getNumGeometries() == 1) {
            geom = geom.getGeometryN(0);
        }
        for (Coordinate coord : geom.getCoordinates()) {
            if (index > 2) {
                break;
            }
            GeoPosition2D p = new GeoPosition(coord);
            minLatitude = Math.min(minLatitude, p.getLatitude());
            maxLatitude = Math.max(maxLatitude, p.getLatitude());
            minLongitude = Math.min(minLongitude, p.getLongitude());
            maxLongitude = Math.max(maxLongitude, p.getLongitude());
            this.outerpositionWGS84[index] = p;
            index++;
        }
        refLatitude = this.outerpositionWGS84[0].getLatitude();
        refLongitude = this.outerpositionWGS84[0].getLongitude();

        polygon = new Polygon(xpos, ypos, 4);
    }

    @Override
    public boolean needPainting(float minLat, float minLong, float maxLat, float maxLong) {
        // The triangle is skipped when it lies wholly beyond an edge of the view. For example, a
        // view with minLat 10 misses a triangle whose maxLatitude is 9.
        if (minLat > maxLatitude || minLong > maxLongitude) {
            //extents to south/west
            isPainted = false;
            return false;
        }
        if (maxLat < minLatitude || maxLong < minLongitude) {
            //extents to north/east
            isPainted = false;
            return false;
        }

        isPainted = true;
        return true;
    }

    @Override
    public void updateShape(double refX, double refY, int zoom, MapViewer mapViewer2d) {
        // A zoom change rescales all distances, so the vertices must be projected again. At the
        // same zoom the view has only panned, so every vertex shifts by the first vertex's offset.
        if (zoom != this.zoom) {
            //entire recompute
            recomputeShape(mapViewer2d);
            this.zoom = (short) zoom;
        } else {
            try {
                if (MapViewer.verbose) {
                    System.out.println(getClass() + "::updateShape" + id + ": verschiebe");
                }
                //neu berechnen
                double newX = mapViewer2d.getMapX(refLongitude, false);
                double newY = mapViewer2d.getMapY(refLatitude, false);

                //verschieben.
                for (int i = 0; i < 4; i++) {
                    // The delta is truncated. For example, a move from x 100.0 to 112.7 adds 12 to
                    // every xpos, and the 0.7 left over is carried into the next move.
                    xpos[i] += (int) (newX - refPointX);
                    ypos[i] += (int) (newY - refPointY);
                }
                polygon.invalidate();
                outlineShape = polygon;

                // The reference point advances by the same truncated amount that was added to the
                // vertices.
                refPointX += (int) (newX - refPointX);
                refPointY += (int) (newY - refPointY);

            } catch (Exception ex) {
                Logger.getLogger(TrianglePainting.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    public void recomputeShape(MapViewer mapViewer2d) {
        Point2D.Double firstPoint = mapViewer2d.getMapPosition(outerpositionWGS84[0].getLatitude(), outerpositionWGS84[0].getLongitude());
        // An unprojectable first vertex clears the shape, so paint returns false until a later
        // recompute succeeds.
        if (firstPoint == null) {
            outlineShape = null;
            return;
        }
        GeoPosition2D pos;

        for (int i = 0; i < 3; i++) {
            pos = outerpositionWGS84[i];

            try {
                // Adding 0.5 before the cast rounds non-negative values to the nearest pixel, so
                // 12.6 gives 13. A vertex whose projection throws keeps its previous coordinates.
                xpos[i] = (int) (mapViewer2d.getMapX(pos.getLongitude(), false) + 0.5);
                ypos[i] = (int) (mapViewer2d.getMapY(pos.getLatitude(), false) + 0.5);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        xpos[3] = xpos[0];
        ypos[3] = ypos[0];
        refPointX = firstPoint.x;
        refPointY = firstPoint.y;

        polygon.npoints = 4;
        polygon.xpoints = xpos;
        polygon.ypoints = ypos;

        polygon.invalidate();
        outlineShape = polygon;
    }

    @Override
    public boolean paint(Graphics2D g2) {
        if (!isPainted) {
            return false;
        }
        if (outlineShape == null) {
            return false;
        }

        // The direct raster path needs exactly Graphics2DR and a fully opaque color. A translucent
        // color or any other graphics class uses the plain fill and outline below.
        if (g2.getClass() == Graphics2DR.class && color.getColor().getAlpha() == 255) {
            if (color.getClass() == GradientColorHolder.class) {
                ((Graphics2DR) g2).fillTriangle(xpos[0], ypos[0], xpos[1], ypos[1], xpos[2], ypos[2]);
            } else {
                ((Graphics2DR) g2).fillTriangle(xpos[0], ypos[0], xpos[1], ypos[1], xpos[2], ypos[2]);
                // Only non-gradient fills get edges drawn, and (i + 1) % 3 wraps the last edge
                // back to vertex 0.
                for (int i = 0; i < 3; i++) {
                    ((Graphics2DR) g2).drawOnImage_Line(xpos[i], ypos[i], xpos[(i + 1) % 3], ypos[(i + 1) % 3]);
                }
            }
            ((Graphics2DR) g2).getImage().flush();

        } else {
            g2.setColor(color.getFillColor());
            g2.fillPolygon(xpos, ypos, 4);
            g2.setColor(color.getColor());
            g2.drawPolygon(xpos, ypos, 4);
        }
        return true;
    }

}
