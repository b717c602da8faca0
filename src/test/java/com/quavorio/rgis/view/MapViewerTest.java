/*
 * Exercises MapViewer shown in a real 400 by 300 frame over an empty tile cache in a temporary
 * folder. setUp builds a fresh map before each test and tearDown disposes its frame afterwards.
 * Tests add paintings to layers by key, reorder layers around the divider layer, and repaint
 * through recalculateShapes and Swing.paint. They then read pixels at geographic positions
 * converted with getMapX and getMapY to see what was drawn. Click tests send mouse events on the
 * event thread and record each listener call as layer and id in the told list, in order.
 */
package com.quavorio.rgis.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.quavorio.rgis.Swing;
import com.quavorio.rgis.model.GeoPosition;
import com.quavorio.rgis.view.shapes.AreaPainting;
import com.quavorio.rgis.view.shapes.Layer;
import com.quavorio.rgis.view.shapes.LinePainting;
import com.quavorio.rgis.view.shapes.NodePainting;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;

/**
 * The map jobs of MapViewer: layers and their order, the legend, selection by click, zoom to fit.
 * The map shows in a frame as in the program, over an empty tile cache (plain background).
 */
public class MapViewerTest {

    /**
     * Each test gets a new empty directory as its tile cache, so no tile images exist and the map
     * background stays plain.
     */
    @Rule
    public TemporaryFolder tiles = new TemporaryFolder();

    /**
     * Rebuilt in setUp before every test; frame keeps the window so tearDown can dispose it.
     */
    private MapViewer map;
    private JFrame frame;

    @Before
    public void setUp() throws Exception {
        // The fixed size matters because shows, click and the legend readers work in panel pixel
        // coordinates.
        map = Swing.map(tiles.getRoot(), 400, 300);
        frame = show(map);
    }

    @After
    public void tearDown() throws Exception {
        // Disposing on the event thread releases the window so frames do not pile up across tests.
        ui(() -> frame.dispose());
    }

    /** Shows the map, keeping its size, in a frame as the start does. */
    static JFrame show(MapViewer map) throws Exception {
        // The null layout keeps the map at the size Swing.map gave it instead of stretching it to
        // the content pane; the frame is 40 and 60 pixels larger to leave room for its borders.
        JFrame f = Swing.call(() -> {
            JFrame fr = new JFrame("map");
            fr.getContentPane().setLayout(null);
            fr.getContentPane().add(map);
            fr.setSize(map.getWidth() + 40, map.getHeight() + 60);
            fr.setVisible(true);
            return fr;
        });
        // Lets pending events run so the frame is shown and laid out before the test paints or
        // clicks.
        Swing.settle();
        return f;
    }

    /**
     * Unlike Runnable, run may throw checked exceptions, so lambdas that throw can be passed to
     * ui.
     */
    public interface Step {
        void run() throws Exception;
    }

    /** Runs the step on the event thread. */
    public static void ui(Step step) throws Exception {
        // Reuses Swing.call's event-thread invocation for steps that have no value, returning
        // null.
        Swing.call(() -> {
            step.run();
            return null;
        });
    }

    public static ColorHolder holder(Color color, String description) {
        ColorHolder h = new ColorHolder(color, description);
        // A 5 pixel stroke makes lines wide enough that a pixel rounded from getMapX and getMapY
        // lands on the colour and a click there hits the line.
        h.setStroke(new BasicStroke(5));
        return h;
    }

    /**
     * The ring's first and last coordinates are equal, which a JTS polygon requires; the legend
     * test expects the second colour of the holder, green, at the centre of the area symbol.
     */
    static AreaPainting triangle(long id, DoubleColorHolder h) {
        return new AreaPainting(id, h, new GeometryFactory().createPolygon(new Coordinate[]{
            new Coordinate(8, 50), new Coordinate(8.2, 50), new Coordinate(8.2, 50.2), new Coordinate(8, 50)}));
    }

    /** A line along the latitude from 8.5 E to 9.5 E. */
    public static LinePainting line(long id, double lat, ColorHolder h) {
        // Start and end latitude are the same, so the line is horizontal and longitude 9 lies in
        // its middle.
        return new LinePainting(id, 8.5, 9.5, lat, lat, h);
    }

    static boolean shows(MapViewer map, BufferedImage img, double lat, double lon, Color c) {
        // getMapX takes a longitude and getMapY a latitude; false is passed rather than the true
        // that TilePanelTest shows yields NaN off the panel.
        int x = (int) Math.round(map.getMapX(lon, false));
        int y = (int) Math.round(map.getMapY(lat, false));
        // Masking with 0xFFFFFF compares only red, green and blue, so a difference in the alpha
        // byte cannot fail the check.
        return (img.getRGB(x, y) & 0xFFFFFF) == (c.getRGB() & 0xFFFFFF);
    }

    private BufferedImage repaint() throws Exception {
        // Run before painting so paintings added since the last call are laid out; the removal
        // test shows remove, clearLayer and removeLayer take effect on the next paint without it.
        ui(() -> map.recalculateShapes());
        return Swing.paint(map);
    }

    static List<String> keys(List<Layer> layers) {
        // toList gives an unmodifiable list, compared by equals with the List.of expectations.
        return layers.stream().map(Layer::getKey).toList();
    }

    private List<String> keys() {
        return keys(map.getLayers());
    }

    /**
     * Key of the divider layer that the map's layer list keeps; per the first test, layers placed
     * before it are painted only through the raster image.
     */
    private static final String DIV = "LAYERDIVIDER";

    @Test
    public void paintingsMakeVectorLayersAndLayersMovedBeforeTheDividerArePaintedAsRaster() throws Exception {
        ColorHolder red = holder(Color.red, "Red");
        map.addPaintInfoToLayer("a", line(1, 51.0, red));
        map.addPaintInfoToLayer("b", line(2, 50.8, holder(Color.blue, "Blue")));
        map.addPaintInfoToLayer("c", line(3, 51.2, holder(Color.green, "Green")));
        assertEquals(List.of(DIV, "a", "b", "c"), keys());
        assertSame(red, map.getLayer("a").getColorHolder());

        // setLayerToBottom moves a to index 0, then setLayerBelow inserts b directly before a,
        // giving b, a, DIV, c.
        map.setLayerToBottom("a");
        map.setLayerBelow("b", "a");
        assertEquals(List.of("b", "a", DIV, "c"), keys());
        // only the raster image paints the layers before the divider
        BufferedImage img = repaint();
        assertTrue(shows(map, img, 51.0, 9, Color.red));
        assertTrue(shows(map, img, 50.8, 9, Color.blue));

        // setLayerToTop moves b to the end of the list, after c.
        map.setLayerToTop("b");
        assertEquals(List.of("a", DIV, "c", "b"), keys());
        assertTrue(shows(map, repaint(), 50.8, 9, Color.blue));
    }

    @Test
    public void clearRemoveAndRemoveLayerShowOnTheNextPaint() throws Exception {
        ColorHolder red = holder(Color.red, "Red");
        map.addPaintInfoToLayer("a", line(1, 51.0, red));
        map.addPaintInfoToLayer("a", line(2, 50.8, red));
        map.addPaintInfoToLayer("b", line(3, 51.2, holder(Color.blue, "Blue")));
        repaint();

        // Removes only painting 1 of layer a and returns true because it was found; painting 2 in
        // the same layer stays drawn.
        assertTrue(map.remove("a", 1));
        BufferedImage img = Swing.paint(map);
        assertFalse(shows(map, img, 51.0, 9, Color.red));
        assertTrue(shows(map, img, 50.8, 9, Color.red));

        // clearLayer keeps the key, so getLayer still returns an empty layer, while removeLayer
        // deletes it and getLayer returns null.
        map.clearLayer("b");
        img = Swing.paint(map);
        assertFalse(shows(map, img, 51.2, 9, Color.blue));
        assertTrue(map.getLayer("b").isEmpty());

        map.removeLayer("a");
        img = Swing.paint(map);
        assertFalse(shows(map, img, 50.8, 9, Color.red));
        assertNull(map.getLayer("a"));
    }

    @Test
    public void missingKeysMakeEmptyLayersTheDividerStaysAndAllMeansEveryLayer() throws Exception {
        map.addPaintInfoToLayer("a", line(1, 51.0, holder(Color.red, "Red")));
        map.setLayerBelow("x", "nothere");
        map.setLayerToTop("y");
        map.setLayerToBottom("z");
        map.setLayerBelow("a", DIV);
        assertEquals(List.of("z", "x", "a", DIV, "y"), keys());
        ColorHolder blue = holder(Color.blue, "Blue");
        // z was created empty by setLayerToBottom, and its first painting still sets the layer's
        // holder.
        map.addPaintInfoToLayer("z", line(2, 50.8, blue));
        assertSame(blue, map.getLayer("z").getColorHolder());
        assertTrue(shows(map, repaint(), 50.8, 9, Color.blue));

        // Puts a label with id 5 at 51 N 9 E into the label layer, so the check after
        // clearLayer("All") covers labels as well.
        map.addLabelPainting(map.LAYER_KEY_LABEL, 5, MapViewer.COLORHOLDER_LABEL, new GeoPosition(51, 9), "x");
        // remove returns false for an unknown id and for an unknown layer; with ||, the assertion
        // needs both calls to be false.
        assertFalse(map.remove("a", 99) || map.remove("nothere", 1));
        // removeLayer on the divider changes nothing, and clearLayer("All") empties every layer
        // while keeping their keys, as the next two asserts show.
        map.removeLayer(DIV);
        map.clearLayer("All");
        assertEquals(List.of("z", "x", "a", DIV, "y"), keys());
        assertTrue(map.getLayer("a").isEmpty() && map.getLayer("z").isEmpty() && map.labelLayer.isEmpty());
        // removeLayer(null) drops every layer except the divider, which remains as the only entry,
        // the same object as layerDivider.
        map.removeLayer(null);
        assertSame(map.layerDivider, map.getLayers().get(0));
        assertEquals(1, map.getLayers().size());
    }

    /** The legend's height, read from its frame's left edge. */
    static int legendHeight(BufferedImage img) {
        // Scans down column 36 from y 6 while the pixel is black and returns the end of that run
        // minus 5; a legend of 2 * 16 + 5 = 37 pixels ends the black run at y 42.
        int y = 6;
        while ((img.getRGB(36, y) & 0xFFFFFF) == 0) {
            y++;
        }
        return y - 5;
    }

    /** The legend's width, read from its frame's top edge. */
    static int legendWidth(BufferedImage img) {
        // Scans right along row 6 from x 36 while the pixel is black and returns the end of that
        // run minus 35.
        int x = 36;
        while ((img.getRGB(x, 6) & 0xFFFFFF) == 0) {
            x++;
        }
        return x - 35;
    }

    @Test
    public void legendIsSizedFromVisibleNonEmptyDescribedLayersAndDrawsTheirSymbols() throws Exception {
        map.addPaintInfoToLayer("nodesc", line(4, 51.2, holder(Color.pink, null)));
        map.addPaintInfoToLayer("area", triangle(1, new DoubleColorHolder(Color.blue, Color.green, "Area")));
        map.addPaintInfoToLayer("line", line(2, 51.0, holder(Color.red, "Line")));
        map.addPaintInfoToLayer("hidden", line(3, 51.1, holder(Color.orange, "Hidden")));
        map.getLayer("hidden").setVisibleInLegende(false);
        // Alpha 0 makes this holder fully transparent.
        map.addPaintInfoToLayer("clear", line(5, 51.3, new ColorHolder(new Color(0, 0, 0, 0), "Clear")));
        map.setLayerToTop("empty");
        BufferedImage img = repaint();

        assertEquals(List.of("nodesc", "area", "line", "clear"), keys(map.getLegendItems()));
        // two counted rows of 16 px plus 5
        assertEquals(2 * 16 + 5, legendHeight(img));
        // symbols centred at x 45, rows at y 14 and 30: an area square filled, a line across
        assertEquals(Color.green.getRGB(), img.getRGB(45, 14));
        // Rows are 16 pixels apart, so the first row's symbol is at y 14 and the second at y 30.
        assertEquals(Color.red.getRGB(), img.getRGB(45, 30));
        // Four pixels above the line's centre the legend is white, so the line symbol is thinner
        // than its row.
        assertEquals(Color.white.getRGB(), img.getRGB(45, 26));

        // Hiding one counted layer from the legend removes one row: 16 + 5.
        map.getLayer("line").setVisibleInLegende(false);
        assertEquals(16 + 5, legendHeight(repaint()));
    }

    /**
     * Listener calls recorded as layer:id in order; JUnit makes a new instance per test, so the
     * list starts empty each time.
     */
    private final List<String> told = new ArrayList<String>();

    private void click(double lat, double lon, int button) throws Exception {
        // Pixel coordinates are computed before entering the event thread so the lambda captures
        // final values.
        int x = (int) Math.round(map.getMapX(lon, false));
        int y = (int) Math.round(map.getMapY(lat, false));
        ui(() -> Swing.click(map, x, y, button));
    }

    private void addThreeOverlappingLines() throws Exception {
        // Three identical lines at 51 N: layer a holds 1 and 2, layer b, added later and so later
        // in the layer list, holds 3.
        map.addListener((source, layerName, id) -> told.add(layerName + ":" + id));
        ColorHolder red = holder(Color.red, "A");
        map.addPaintInfoToLayer("a", line(1, 51.0, red));
        map.addPaintInfoToLayer("a", line(2, 51.0, red));
        map.addPaintInfoToLayer("b", line(3, 51.0, holder(Color.blue, "B")));
        repaint();
    }

    @Test
    public void leftClickSelectsTheTopmostShapeAndClicksInsideItCycleThroughTheOverlappingOnes() throws Exception {
        // The first click reports the topmost shape, b:3; further clicks inside the selection step
        // through a:1 and a:2 and then wrap back to b:3.
        addThreeOverlappingLines();
        for (int i = 0; i < 4; i++) {
            click(51.0, 9.0, MouseEvent.BUTTON1);
        }
        assertEquals(List.of("b:3", "a:1", "a:2", "b:3"), told);
    }

    @Test
    public void clickRules() throws Exception {
        addThreeOverlappingLines();
        click(51.0, 9.0, MouseEvent.BUTTON3);
        assertEquals(List.of(), told);

        map.getLayer("b").setVisibleInMap(false);
        repaint();
        click(51.0, 9.0, MouseEvent.BUTTON1);
        // Adds a label with id 7 so the miss below can be checked to clear labels.
        map.addLabelPainting(map.LAYER_KEY_LABEL, 7, MapViewer.COLORHOLDER_LABEL, new GeoPosition(51, 9), "x");
        // a miss clears selection and labels, so the next hit is a new selection, not the next one
        click(50.0, 9.0, MouseEvent.BUTTON1);
        assertTrue(map.labelLayer.isEmpty());
        click(51.0, 9.0, MouseEvent.BUTTON1);
        assertEquals(List.of("a:2", "a:2"), told);

        // a layer before the divider is hit as well
        map.removeLayer("a");
        map.setLayerToBottom("b");
        map.getLayer("b").setVisibleInMap(true);
        repaint();
        click(51.0, 9.0, MouseEvent.BUTTON1);
        assertEquals(List.of("a:2", "a:2", "b:3"), told);
    }

    @Test
    public void zoomToFitLayerStopsAtTheLastLevelWhereTheDataFits() throws Exception {
        ColorHolder h = holder(Color.red, "Nodes");
        NodePainting[] nodes = {new NodePainting(1, 7.0, 50.0, h), new NodePainting(2, 11.5, 52.0, h),
            new NodePainting(3, 9.0, 51.0, h)};
        for (NodePainting n : nodes) {
            map.addPaintInfoToLayer("n", n);
        }
        map.addPaintInfoToLayer("far", new NodePainting(4, 40.0, 10.0, h));
        map.getLayer("far").setVisibleInMap(false);
        ui(() -> map.zoomToFitLayer());
        assertEquals(6, map.getZoom());
        for (NodePainting n : nodes) {
            double x = map.getMapX(n.getRefLongitude(), false);
            double y = map.getMapY(n.getRefLatitude(), false);
            assertTrue(x + "," + y, x >= 0 && x < map.getWidth() && y >= 0 && y < map.getHeight());
        }
        // One level further, the easternmost node at 11.5 falls past the right edge, so 6 is the
        // last level at which all the data fits.
        map.setZoom(7);
        assertTrue(map.getMapX(11.5, false) >= map.getWidth());
    }
}
