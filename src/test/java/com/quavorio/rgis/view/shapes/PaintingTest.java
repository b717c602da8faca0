/*
 * Checks how each painting appears on a 400 by 300 map. Each test renders the map into an image
 * and reads single pixels, or counts the pixels of one colour near a projected point. paint()
 * recalculates the shapes on the UI thread before rendering, so elements added, rezoomed or moved
 * since the last paint are laid out first. x and y turn longitude and latitude into rounded pixel
 * positions. The tests cover arrowheads against a zoom threshold, culling outside the view, areas
 * with holes and their hits, label boxes, and which colour holder a layer and its elements paint
 * with.
 */
package com.quavorio.rgis.view.shapes;

import static com.quavorio.rgis.view.MapViewerTest.holder;
import static com.quavorio.rgis.view.MapViewerTest.line;
import static com.quavorio.rgis.view.MapViewerTest.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quavorio.rgis.Swing;
import com.quavorio.rgis.model.GeoPosition;
import com.quavorio.rgis.view.ColorHolder;
import com.quavorio.rgis.view.DoubleColorHolder;
import com.quavorio.rgis.view.MapViewer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;

/**
 * The paintings as the map paints them: arrowheads, culling at the view's bounds, areas with
 * holes, labels, and the holder a layer hands out.
 */
public class PaintingTest {

    /**
     * A fresh folder for each test, used as the map's root in setUp.
     */
    @Rule
    public TemporaryFolder tiles = new TemporaryFolder();

    private MapViewer map;

    @Before
    public void setUp() throws Exception {
        map = Swing.map(tiles.getRoot(), 400, 300);
    }

    private BufferedImage paint() throws Exception {
        ui(() -> map.recalculateShapes());
        return Swing.paint(map);
    }

    private int x(double lon) {
        return (int) Math.round(map.getMapX(lon, false));
    }

    private int y(double lat) {
        return (int) Math.round(map.getMapY(lat, false));
    }

    /** Pixels of the colour in the square of the given half size around the point. */
    private static int count(BufferedImage img, int cx, int cy, int half, Color c) {
        // Scans a square with sides of 2*half+1 pixels centred on the point, so half 7 covers 225
        // pixels; getRGB throws if the square crosses the image edge.
        int n = 0;
        for (int x = cx - half; x <= cx + half; x++) {
            for (int y = cy - half; y <= cy + half; y++) {
                if (img.getRGB(x, y) == c.getRGB()) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void lineDrawsAnArrowheadFromItsZoomThresholdAndAnArrowAlways() throws Exception {
        map.setZoom(5);
        LinePainting line = new LinePainting(1, 8.0, 9.0, 51.0, 50.9, new ColorHolder(Color.red, "Line"));
        // A threshold of 6, above the current zoom of 5, leaves the red line without a head, while
        // the blue ArrowPainting has one at any zoom.
        line.arrowheadvisibleFromZoom = 6;
        map.addPaintInfoToLayer("line", line);
        map.addPaintInfoToLayer("arrow", new ArrowPainting(2, new GeometryFactory().createLineString(new Coordinate[]{
            new Coordinate(8.0, 50.5), new Coordinate(9.0, 50.4)}), new ColorHolder(Color.blue, "Arrow")));
        BufferedImage img = paint();
        // near the tip, the line alone has about one pixel per column; the head adds two wings
        int plain = count(img, x(9.0), y(50.9), 7, Color.red);
        // Both counts use 15 by 15 squares at each line's tip.
        int headed = count(img, x(9.0), y(50.4), 7, Color.blue);
        assertTrue(plain + " vs " + headed, plain > 0 && headed > plain + 8);

        map.setZoom(6);
        img = paint();
        // At zoom 6 the red line reaches its threshold and gains a head too.
        assertTrue(count(img, x(9.0), y(50.9), 7, Color.red) > plain + 8);
    }

    @Test
    public void nodesAndShapesPaintOnlyInsideTheViewBounds() throws Exception {
        ColorHolder red = new ColorHolder(Color.red, "Nodes");
        red.setStroke(new BasicStroke(3));
        map.addPaintInfoToLayer("n", new NodePainting(1, 9.0, 51.0, red));
        // The test pixel is three pixels left of the node's centre, where the node paints red.
        int nx = x(9.0) - 3;
        int ny = y(51.0);
        assertEquals(Color.red.getRGB(), paint().getRGB(nx, ny));
        // moved away, the node's last outline is not drawn again
        map.setDisplayPositionByLatLon(51.0, 20.0, 6);
        assertFalse(Color.red.getRGB() == paint().getRGB(nx, ny));
        // Moving back paints the node at the same pixel again.
        map.setDisplayPositionByLatLon(51.0, 9.0, 6);
        assertEquals(Color.red.getRGB(), paint().getRGB(nx, ny));

        ShapePainting shape = new ShapePainting(new GeoPosition(51.0, 9.0), new Rectangle(0, 0, 5, 5), 0, 0, 2, red, new BasicStroke(1));
        // Position 51 N, 9 E lies in the first box, but below the second box's 51.5 latitude bound
        // and east of the third box's 8.5 longitude bound.
        assertTrue(shape.needPainting(51f, 9f, 52f, 10f));
        assertFalse(shape.needPainting(51.5f, 8f, 52f, 10f));
        assertFalse(shape.needPainting(50f, 8f, 52f, 8.5f));
        // equal by id, so one entry in a hash set, whatever the colour
        ShapePainting sameId = new ShapePainting(new GeoPosition(51.0, 9.0), new Rectangle(0, 0, 5, 5), 0, 0, 2, holder(Color.blue, "Blue"), new BasicStroke(1));
        assertEquals(1, new HashSet<PaintInfo>(Arrays.asList(shape, sameId)).size());
    }

    private void click(int x, int y) throws Exception {
        ui(() -> Swing.click(map, x, y, MouseEvent.BUTTON1));
    }

    private static Polygon square(GeometryFactory gf, double lon, double lat, double size, LinearRing... holes) {
        return gf.createPolygon(gf.createLinearRing(new Coordinate[]{new Coordinate(lon, lat), new Coordinate(lon + size, lat),
            new Coordinate(lon + size, lat + size), new Coordinate(lon, lat + size), new Coordinate(lon, lat)}), holes);
    }

    @Test
    public void areaIsFilledLeavesItsHoleEmptyAndIsHitInsideOnly() throws Exception {
        GeometryFactory gf = new GeometryFactory();
        // The hole covers 8.4 to 8.6 E and 50.9 to 51.1 N, inside the square of 8.0 to 9.0 E and
        // 50.5 to 51.5 N.
        LinearRing hole = square(gf, 8.4, 50.9, 0.2).getExteriorRing();
        DoubleColorHolder h = new DoubleColorHolder(Color.blue, Color.green, "Area");
        map.addPaintInfoToLayer("area", new AreaPainting(1, h, square(gf, 8.0, 50.5, 1.0, hole)));
        List<String> told = new ArrayList<String>();
        // Each hit the map reports is recorded as layer:id.
        map.addListener((source, layer, id) -> told.add(layer + ":" + id));

        BufferedImage img = paint();
        for (int pass = 0; pass < 2; pass++) {
            // At 51.0 N, 8.2 E is filled green and 8.5 E is in the hole and shows the background;
            // the left edge at 8.0 E is outlined in blue.
            assertEquals(Color.green.getRGB(), img.getRGB(x(8.2), y(51.0)));
            assertEquals(map.getBackground().getRGB(), img.getRGB(x(8.5), y(51.0)));
            assertTrue(count(img, x(8.0), y(51.2), 1, Color.blue) > 0);
            // the same zoom again moves the shape instead of building it anew
            map.setDisplayPositionByLatLon(51.0, 9.2, 6);
            img = paint();
        }
        // A click in the hole reports nothing, and a click in the fill reports the area once.
        click(x(8.5), y(51.0));
        assertEquals(List.of(), told);
        click(x(8.2), y(51.0));
        assertEquals(List.of("area:1"), told);
    }

    @Test
    public void labelIsABoxInTheFillColourWithItsTopLeftCornerAtThePosition() throws Exception {
        map.addLabelPainting(map.LAYER_KEY_LABEL, 1, new DoubleColorHolder(Color.blue, Color.yellow, "Info"),
            new GeoPosition(51.0, 9.0), "name=Rhine", "type=river");
        BufferedImage img = Swing.paint(map);
        int lx = x(9.0);
        int ly = y(51.0);
        // Two pixels right of and below the position is inside the yellow box and two pixels left
        // is outside, so the box's top-left corner is at the position.
        assertEquals(Color.yellow.getRGB(), img.getRGB(lx + 2, ly + 2));
        assertFalse(Color.yellow.getRGB() == img.getRGB(lx - 2, ly + 2));
        // border and both lines of text in the colour
        assertTrue(count(img, lx, ly + 5, 1, Color.blue) > 0);
        // A 13 by 13 square around a point 20 right and 24 down must hold more than five blue
        // pixels of text.
        assertTrue(count(img, lx + 20, ly + 24, 6, Color.blue) > 5);
    }

    @Test
    public void layerHandsOutAHolderAndElementsWithOtherHoldersPaintInTheirOwn() throws Exception {
        ColorHolder red = holder(Color.red, "Red");
        map.addPaintInfoToLayer("r", line(1, 51.0, red));
        // "k" is sent to the bottom before any element has been added to it.
        map.setLayerToBottom("r");
        map.setLayerToBottom("k");
        // a node made without a holder cannot lend the empty layer one
        map.addPaintInfoToLayer("k", new NodePainting(5, 9.0, 50.8, null));
        // The node has no holder, yet the layer still hands one out.
        assertNotNull(map.getLayer("k").getColorHolder());
        assertEquals(Color.red.getRGB(), paint().getRGB(x(9.0), y(51.0)));

        map.addPaintInfoToLayer("mix", line(2, 50.6, red));
        map.addPaintInfoToLayer("mix", line(3, 50.4, holder(Color.blue, "Blue")));
        // one without a holder leaves its layer one colour and paints in it
        map.addPaintInfoToLayer("r2", line(4, 50.2, red));
        map.addPaintInfoToLayer("r2", new NodePainting(6, 9.0, 50.0, null));
        BufferedImage img = paint();
        // In the mixed layer each line keeps the colour of its own holder.
        assertEquals(Color.red.getRGB(), img.getRGB(x(9.0), y(50.6)));
        assertEquals(Color.blue.getRGB(), img.getRGB(x(9.0), y(50.4)));
        // The node in r2, which has no holder, paints red, the colour of the other element in its
        // layer.
        assertTrue(count(img, x(9.0) - 3, y(50.0), 1, Color.red) > 0);
    }
}
