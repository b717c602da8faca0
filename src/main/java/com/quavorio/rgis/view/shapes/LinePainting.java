/*
 * Holds a polyline of geographic positions and turns it into a pixel path for drawing on the map.
 * Each constructor copies or converts its input into the point array and computes a
 * latitude/longitude bounding box from it. needPainting tests that box against the view and
 * records the result in isPainted, which paint checks. updateShape rebuilds the path, with an
 * arrowhead at the last point at high enough zoom, only when the zoom changes; otherwise it shifts
 * the existing path by how far the first point moved on screen.
 */
package com.quavorio.rgis.view.shapes;

import com.quavorio.rgis.model.GeoPosition;
import com.quavorio.rgis.model.GeoPosition2D;
import com.quavorio.rgis.view.ColorHolder;
import com.quavorio.rgis.view.MapViewer;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;

/**
 * Manage the way Lines are painted
 */
public class LinePainting extends PaintInfo {

	/**
	 * Shared by every instance; recomputeShape appends a rotated, translated copy of it to each
	 * path.
	 */
	protected static Shape arrowHead = createArrowHead();

	protected GeoPosition2D[] linestring2;
	/**
	 * -1 differs from any real zoom passed in, so the first updateShape call builds the path.
	 */
	protected short zoom = -1;
	/**
	 * Pixel-space path built by recomputeShape and shifted by updateShape; null until built or
	 * set.
	 */
	protected Shape drawShape;
	/**
	 * Bounding box in degrees, stored as floats by buildBoundingBox and read by needPainting.
	 */
	protected float minLat, minLon, maxLat, maxLon;
	/**
	 * recomputeShape adds the arrowhead only when the zoom is at least this value.
	 */
	public int arrowheadvisibleFromZoom = 100;

	@Deprecated
	public LinePainting(long id, Collection<? extends GeoPosition2D> linestring, ColorHolder color, BasicStroke stroke) {
		super(id, color, stroke);
		// toArray copies the collection into a new array, so later changes to the collection do
		// not reach this painting.
		this.linestring2 = linestring.toArray(new GeoPosition2D[linestring.size()]);
		buildBoundingBox();
	}

	public LinePainting(long id, Collection<? extends GeoPosition2D> linestring, ColorHolder color) {
		super(id, color);
		this.linestring2 = linestring.toArray(new GeoPosition2D[linestring.size()]);
		buildBoundingBox();
	}

	/**
	 * Both longitudes come first, then both latitudes; the two points are (lat1, lon1) and (lat2,
	 * lon2).
	 */
	public LinePainting(long id, double lon1, double lon2, double lat1, double lat2, ColorHolder color) {
		super(id, color);
		this.linestring2 = new GeoPosition2D[]{new GeoPosition(lat1, lon1), new GeoPosition(lat2, lon2)};
		buildBoundingBox();
	}

	public LinePainting(long id, GeoPosition2D[] linestring, ColorHolder color) {
		super(id, color);
		// The caller's array is kept as is, so changing its points later alters the line at the
		// next recompute but leaves the bounding box as computed here.
		this.linestring2 = linestring;
		buildBoundingBox();
	}

	public LinePainting(long id, Coordinate[] coords, ColorHolder color) {
		super(id, color);
		this.linestring2 = new GeoPosition2D[coords.length];
		for (int i = 0; i < coords.length; i++) {
			linestring2[i] = new GeoPosition(coords[i]);
		}
		buildBoundingBox();
	}

	public LinePainting(long id, Geometry geometry, ColorHolder color, BasicStroke stroke) {
		super(id, color, stroke);
		// The array is sized from getNumPoints and filled from getCoordinates, which give the same
		// count for a JTS geometry and cover all its parts.
		this.linestring2 = new GeoPosition2D[geometry.getNumPoints()];
		int index = 0;
		for (Coordinate coordinate : geometry.getCoordinates()) {
			linestring2[index] = new GeoPosition(coordinate);
			index++;
		}
		buildBoundingBox();
	}

	public LinePainting(long id, Geometry geometry, ColorHolder color) {
		super(id, color);
		this.linestring2 = new GeoPosition2D[geometry.getNumPoints()];
		int index = 0;
		for (Coordinate coordinate : geometry.getCoordinates()) {
			linestring2[index] = new GeoPosition(coordinate);
			index++;
		}
		buildBoundingBox();
	}

	public LinePainting(long id, Geometry geometry, boolean longitudeFirst, ColorHolder color) {
		super(id, color);
		this.linestring2 = new GeoPosition2D[geometry.getNumPoints()];
		int index = 0;
		for (Coordinate coordinate : geometry.getCoordinates()) {
			// The longitudeFirst flag is passed through to each GeoPosition unchanged.
			linestring2[index] = new GeoPosition(coordinate, longitudeFirst);
			index++;
		}
		buildBoundingBox();
	}

	/**
	 * The Object showObject is ignored. This LineString is always painted.
	 *
	 * @param id
	 * @param geometry
	 * @param color
	 * @param stroke
	 * @param showObject
	 */
	public LinePainting(long id, Geometry geometry, ColorHolder color, BasicStroke stroke, Object showObject) {
		this(id, geometry, color, stroke);
	}

	/**
	 * The Object showObject is ignored. This LineString is always painted.
	 * <p>
	 * @param id
	 * @param linestring
	 * @param color
	 * @param stroke
	 * @param showObject
	 */
	public LinePainting(long id, Collection<? extends GeoPosition2D> linestring, ColorHolder color, BasicStroke stroke, Object showObject) {
		super(id, color, stroke);
		this.linestring2 = linestring.toArray(new GeoPosition2D[linestring.size()]);
		buildBoundingBox();
	}

	/**
	 * Scans every point for the extremes of latitude and longitude, starting from infinities so
	 * the first point sets all four. Example: points (10, 5) and (12, 3) as (lat, lon) give
	 * latitudes 10..12 and longitudes 3..5. The reference position is the first point, so the
	 * array must hold at least one point.
	 */
	private void buildBoundingBox() {
		minLat = Float.POSITIVE_INFINITY;
		minLon = Float.POSITIVE_INFINITY;
		maxLat = Float.NEGATIVE_INFINITY;
		maxLon = Float.NEGATIVE_INFINITY;
		for (GeoPosition2D gp : linestring2) {
			if (gp.getLatitude() < minLat) {
				minLat = (float) gp.getLatitude();
			}
			if (gp.getLatitude() > maxLat) {
				maxLat = (float) gp.getLatitude();
			}
			if (gp.getLongitude() < minLon) {
				minLon = (float) gp.getLongitude();
			}
			if (gp.getLongitude() > maxLon) {
				maxLon = (float) gp.getLongitude();
			}
		}
		refLatitude = (float) linestring2[0].getLatitude();
		refLongitude = (float) linestring2[0].getLongitude();
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public GeoPosition2D[] getLinestring() {
		return linestring2;
	}

	@Override
	public int hashCode() {
		// Only id feeds the hash, folding its upper and lower 32 bits together with XOR,
		// consistent with equals comparing id alone.
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}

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
		// Two paintings of the same class with the same id are equal whatever their points or
		// colours.
		LinePainting other = (LinePainting) obj;
		if (this.id != other.id) {
			return false;
		}
		return true;
	}

	/**
	 * A shape set here is shifted by updateShape while the zoom stays the same, and replaced by
	 * recomputeShape when it changes.
	 */
	public void setShape(Shape shape) {
		this.drawShape = shape;
	}

	public void setOutline(Shape outline) {
		this.outlineShape = outline;
	}

	public Shape getShape() {
		return drawShape;
	}

	public Shape getOutline() {
		return outlineShape;
	}

	@Override
	public void updateShape(double refX, double refY, int zoom, MapViewer mapViewer) {
		// A changed zoom rebuilds the path from the geographic points, since pixel distances scale
		// with zoom. At the same zoom the map has only panned, so both shapes are translated by
		// the first point's screen movement. Example: refPoint (100, 40) with the first point now
		// at (130, 25) shifts everything by (30, -15).
		if (zoom != this.zoom) {
			this.zoom = (short) zoom;
			recomputeShape(mapViewer);
		} else {
			try {
				double x = mapViewer.getMapX(linestring2[0].getLongitude(), false);
				double y = mapViewer.getMapY(linestring2[0].getLatitude(), false);
				AffineTransform tx = new AffineTransform();
				tx.translate(x - refPointX, y - refPointY);
				drawShape = tx.createTransformedShape(drawShape);
				outlineShape = tx.createTransformedShape(outlineShape);
				// refPoint must follow the shift, or the next call would move the shapes again by
				// the same amount.
				refPointX = x;
				refPointY = y;
			} catch (Exception ex) {
				// The exception is logged, and refPoint keeps its old value.
				Logger.getLogger(LinePainting.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}

	@Override
	public boolean paint(Graphics2D g2) {
		// Nothing is drawn before a path exists or when the last needPainting found the line
		// outside the view; only drawShape is stroked, not the outline.
		if (drawShape == null) {
			return false;
		}
		if (!isPainted) {
			return false;
		}
		g2.draw(drawShape);
		return true;
	}

	protected void recomputeShape(MapViewer mapViewer) {
		// Builds the path in map pixel coordinates starting at the first point, which also becomes
		// refPointX/Y for later translations.
		GeneralPath gp = new GeneralPath();
		GeoPosition2D[] loc = linestring2;

		if (loc == null) {
			return;
		}

		gp.reset();

		int len = loc.length;

		// Fewer than two points, or a first point that cannot be projected, return early and leave
		// drawShape and outlineShape as they were.
		if (len < 2) {
			return;
		}

		double x;
		double y;

		try {
			x = mapViewer.getMapX(loc[0].getLongitude(), false);
			y = mapViewer.getMapY(loc[0].getLatitude(), false);
		} catch (Exception exception) {
			return;
		}

		gp.moveTo(x, y);
		refPointY = y;
		refPointX = x;
		// A point whose projection throws is skipped, so the path runs straight from the previous
		// point to the next one.
		for (int i = 1; i < len; i++) {
			GeoPosition2D ll = loc[i];
			try {
				x = mapViewer.getMapX(ll.getLongitude(), false);
				y = mapViewer.getMapY(ll.getLatitude(), false);
				gp.lineTo(x, y);
			} catch (Exception e) {
			}
		}
		// The arrowhead follows the last segment: atan2 gives its direction, and rotating by that
		// angle minus pi/2 turns the template's +y axis onto it before the tip moves to the end
		// point. Example: bend (0, 0) and end (20, 0) give angle 0, and the wings (-5, -11) and
		// (5, -11) land at (9, 5) and (9, -5), behind the tip.
		if (zoom >= arrowheadvisibleFromZoom) {
			try {
				double bendX = mapViewer.getMapX(loc[ len - 2].getLongitude(), false);
				double bendY = mapViewer.getMapY(loc[len - 2].getLatitude(), false);
				double endX = mapViewer.getMapX(loc[len - 1].getLongitude(), false);
				double endY = mapViewer.getMapY(loc[len - 1].getLatitude(), false);
				// A last segment of one pixel or less, which has no direction to show, gets no
				// arrowhead.
				if (Math.abs(bendY - endY) > 1.0d || Math.abs(bendX - endX) > 1.0d) {
					//draw the arrowhead only if the last segment spans more than one pixel in one direction
					AffineTransform tx = new AffineTransform();
					double angle = Math.atan2(endY - bendY, endX - bendX);
					tx.translate(endX, endY);
					tx.rotate((angle - (Math.PI / 2d)));
					Shape ts = tx.createTransformedShape(arrowHead);
					// Passing false appends the arrowhead as a separate subpath instead of joining
					// it to the line.
					gp.append(ts, false);
					tx.setToIdentity();
				}
			} catch (Exception e) {
			}
		}
		this.drawShape = gp;
		// The outline is the area covered by stroking the path with the viewer's surrounding
		// stroke.
		this.outlineShape = mapViewer.surroundingStroke.createStrokedShape(drawShape);
	}

	/**
	 * Check if the line should be drawn on the screen.
	 * The algorithm will ignore the curve of WGS84 and assume square map projection.
	 * Tracks are excluded by classical bounding box testing.
	 *
	 * @param minLat minimum latitude of the viewing area
	 * @param minLong minimum longitude of the viewing area
	 * @param maxLat maximum latitude of the viewing area
	 * @param maxLong maximum longitude of the viewing area
	 */
	@Override
	public boolean needPainting(float minLat, float minLong, float maxLat, float maxLong) {
		// The line is rejected only when its box lies wholly on one side of the view; touching or
		// overlapping boxes pass. Example: view latitudes 10..20 against a line spanning 21..25
		// fail the maxLat test below.
		if (minLat > this.maxLat) {
			this.isPainted = false;
			return false;
		}
		if (minLong > this.maxLon) {
			this.isPainted = false;
			return false;
		}

		if (maxLat < this.minLat) {
			this.isPainted = false;
			return false;
		}
		if (maxLong < this.minLon) {
			this.isPainted = false;
			return false;
		}
		this.isPainted = true;
		return true;
	}

	/**
	 * create the default arrowhead.
	 * <p>
	 * @return the arrowhead shape with its tip at the origin
	 */
	private static Shape createArrowHead() {
		// Tip at the origin, with wings 5 pixels to each side and 11 back along negative y, so
		// recomputeShape's rotation lines up +y with the segment direction.
		GeneralPath arrowShape = new GeneralPath();
		arrowShape.moveTo(-5.0f, -11.0f);
		arrowShape.lineTo(0.0f, 0.0f);
		arrowShape.lineTo(5.0f, -11.0f);
		return arrowShape;
	}

}
