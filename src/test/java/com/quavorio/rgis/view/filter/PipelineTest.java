/*
 * Drives the pipeline window only through its own controls: tool bar buttons add frames, Out then
 * In connect them, Enter commits text fields and mouse clicks hit shapes on the map. setUp builds
 * a 400 by 300 map, a Filter over the fixed ways and relation made by filter(), and a Container
 * frame fed by that filter, so every test starts from the same source. Swing work runs inside
 * Swing.call. The reading helpers check layers, frame borders and labels, and read private fields
 * of the map and the label paintings through reflection. Expected ids follow the data: fence 13 is
 * dropped because "barrier" is excluded.
 */
package com.quavorio.rgis.view.filter;

import static org.junit.Assert.*;

import com.quavorio.rgis.Swing;
import com.quavorio.rgis.model.OSMContainer;
import com.quavorio.rgis.model.OSMRelation;
import com.quavorio.rgis.model.Tags;
import com.quavorio.rgis.model.Way;
import com.quavorio.rgis.view.MapViewer;
import com.quavorio.rgis.view.filter.views.ContainerView;
import com.quavorio.rgis.view.shapes.Layer;
import com.quavorio.rgis.view.shapes.PaintInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;

/**
 * A Filter feeds a ContainerView and shape views joined in a PipelineWindow over a MapViewer.
 */
public class PipelineTest {

    /**
     * Shared by the static data builders, which make every polygon, line string and multipolygon
     * of the test data from it.
     */
    private static final GeometryFactory GF = new GeometryFactory();

    /**
     * A fresh folder for each test, handed to Swing.map in setUp.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MapViewer map;
    private Filter filter;
    private PipelineWindow window;
    /** A Container view fed by the filter, from the tool bar as the first frame of the window. */
    private ViewFrame container;

    @Before
    public void setUp() throws Exception {
        map = Swing.map(tmp.newFolder(), 400, 300);
        filter = filter();
        Swing.call(() -> {
            // Centred at 52.008 N, 8.0 E at zoom 13, which places the test shapes (51.999 to
            // 52.016 N, 7.990 to 8.010 E) around the middle of the view.
            map.setDisplayPositionByLatLon(52.008, 8.0, 13);
            window = new PipelineWindow(map);
            // The frame comes from the tool bar like any other. Its view is then fed by the filter
            // directly through output index 0, without the Out and In buttons.
            container = add(window, "Container");
            ((ContainerView) container.getView()).setInputContainer(filter, 0);
            return null;
        });
    }

    @Test
    public void filterFeedsContainerAndShapeViewsIntoTheMapLayers() throws Exception {
        Layer[] layers = Swing.call(() -> {
            ViewFrame area = add(window, "Area");
            ViewFrame line = add(window, "Line");
            ViewFrame arrow = add(window, "Arrow");
            // The container is not calculated yet: the first In prepares it.
            Layer[] result = {connect(map, container, area), connect(map, container, line), connect(map, container, arrow)};
            // Three ways, not four, because fence 13 is excluded; relation 21 is the one relation.
            assertEquals("Nodes:0\nWays :3\nRelations :1", find(container.getView(), JTextArea.class).getText());
            return result;
        });
        // Only the area view takes relation 21. The two parts of way 12 give two area paintings,
        // the second listed as 100012. The line and arrow views list one painting for each of the
        // ways 11, 12 and 14.
        assertEquals("AreaPainting 11, AreaPainting 12, AreaPainting 100012, AreaPainting 14, AreaPainting 21", describe(layers[0]));
        assertEquals("LinePainting 11, LinePainting 12, LinePainting 14", describe(layers[1]));
        assertEquals("ArrowPainting 11, ArrowPainting 12, ArrowPainting 14", describe(layers[2]));

        Swing.paint(map);
        // Index 4 is relation 21, the last painting in the area layer.
        PaintInfo relation = layers[0].getElements()[4];
        // 52.0075 N lies inside the outer ring (52.006 to 52.016) but below the inner ring (52.009
        // to 52.013), while 52.011 N lies inside the inner ring.
        assertTrue(relation.getOutlineShape().contains(pixel(map, 52.0075, 8.0)));
        assertFalse("the hole is not part of the area", relation.getOutlineShape().contains(pixel(map, 52.011, 8.0)));
    }

    @Test
    public void outThenInConnectsTheLastChosenOutputOnceAndCalculatesTheTarget() throws Exception {
        Swing.call(() -> {
            ViewFrame a = container;
            ViewFrame b = add(window, "Container");
            ViewFrame line = add(window, "Line");

            // Pressing In while no frame has chosen an output leaves the line view without a
            // source.
            line.buttonIn.doClick();
            assertNull("In without Out connects nothing", source(line));

            // Out on b and then on a leaves a as the pending output, and only that frame carries
            // the red mark in its border.
            b.buttonOut[0].doClick();
            a.buttonOut[0].doClick();
            assertEquals(Color.RED, mark(a));
            assertNotEquals("only the last chosen frame is marked", Color.RED, mark(b));
            // In on b takes a's view as its source and calculates b at once, so b shows the same
            // counts; a's mark is cleared.
            b.buttonIn.doClick();
            assertSame(a.getView(), source(b));
            assertEquals("Nodes:0\nWays :3\nRelations :1", find(b.getView(), JTextArea.class).getText());
            assertNotEquals(Color.RED, mark(a));

            // The pending output was used up by b, so a second In finds nothing to connect.
            line.buttonIn.doClick();
            assertNull("an output is connected once", source(line));

            // b already reads from a, so feeding a from b would close a loop; a keeps the filter
            // it got in setUp.
            b.buttonOut[0].doClick();
            a.buttonIn.doClick();
            assertSame("a loop is not connected", filter, source(a));
            return null;
        });
    }

    @Test
    public void deleteButtonTakesTheViewsLayerAndListenerOffTheMap() throws Exception {
        Swing.call(() -> {
            ViewFrame line = add(window, "Line");
            Layer layer = connect(map, container, line);
            assertTrue(listeners(map).contains(line.getView()));

            // Delete takes the view's layer off the map, takes the view out of the map's listener
            // list and removes the frame from the window.
            line.buttonDelete.doClick();
            assertFalse(map.getLayers().contains(layer));
            assertFalse(listeners(map).contains(line.getView()));
            assertFalse(frames(window).contains(line));

            // An Out chosen on a frame that is then deleted must not remain pending for the next
            // In.
            container.buttonOut[0].doClick();
            container.buttonDelete.doClick();
            ViewFrame area = add(window, "Area");
            area.buttonIn.doClick();
            assertNull("a deleted frame's output is not connected", source(area));
            return null;
        });
    }

    @Test(timeout = 30000)
    public void lineViewTakesWidthLegendAndColourFromItsControlsAndDropsStaleLines() throws Exception {
        ViewFrame line = Swing.call(() -> add(window, "Line"));
        Layer layer = Swing.call(() -> {
            Layer l = connect(map, container, line);
            JFormattedTextField width = find(line.getView(), JFormattedTextField.class);
            JTextField legend = find(line.getView(), JTextField.class);
            // Each value is set as text and then passed through enter(), the path a user's Enter
            // key takes.
            width.setText("3");
            enter(width);
            legend.setText("Roads");
            enter(legend);
            return l;
        });
        // Width 3 reaches the layer's stroke, and the legend text becomes the layer's label.
        assertEquals(3f, layer.getColorHolder().getStroke().getLineWidth(), 0f);
        assertEquals("Roads", layer.getLabel());
        // Blue is the line's colour on the map before red is chosen.
        chooseRedOnTheMap(line, Color.BLUE);

        Swing.call(() -> {
            // The source is emptied and refilled with fewer ways: the next update prepares it.
            filter.setExcluded(new String[] {"barrier", "landuse"});
            filter.resetOutputContainer();
            // Enter in the legend field is the update that picks up the refilled source.
            enter(find(line.getView(), JTextField.class));
            return null;
        });
        // With "landuse" excluded as well, way 12 (landuse=forest) is gone, leaving 11 and the
        // untagged 14.
        assertEquals("LinePainting 11, LinePainting 14", describe(layer));
    }

    @Test(timeout = 30000)
    public void areaViewPaintsItsOutlineColourAndHoldsOnlyTheAreasOfItsNewSource() throws Exception {
        ViewFrame area = Swing.call(() -> add(window, "Area"));
        Layer layer = Swing.call(() -> {
            Layer l = connect(map, container, area);
            JFormattedTextField width = find(area.getView(), JFormattedTextField.class);
            width.setText("3");
            enter(width);
            return l;
        });
        // Magenta is the area's edge colour on the map before red is chosen.
        chooseRedOnTheMap(area, Color.MAGENTA);

        // A second Filter over a fresh copy of the same data, also excluding "landuse", which
        // feeds a new Container frame.
        Filter other = filter();
        other.setExcluded(new String[] {"barrier", "landuse"});
        Swing.call(() -> {
            ViewFrame source = add(window, "Container");
            ((ContainerView) source.getView()).setInputContainer(other, 0);
            source.buttonOut[0].doClick();
            // In on the area, with the new frame pending, replaces the area's source. The same
            // layer then holds only the new source's areas: 11, 14 and relation 21, without the
            // two parts of way 12.
            area.buttonIn.doClick();
            return null;
        });
        assertEquals("AreaPainting 11, AreaPainting 14, AreaPainting 21", describe(layer));
    }

    @Test
    public void clickOnAShapeLabelsItWithTheElementsTags() throws Exception {
        // Swing.call passes back the layer that connect returns, and the test drops it.
        Swing.call(() -> connect(map, container, add(window, "Area")));
        Swing.paint(map);
        Swing.call(() -> {
            // 52.002 N, 7.993 E lies inside way 11 (7.990 to 7.996 E, 52.000 to 52.004 N).
            Point townHall = pixel(map, 52.002, 7.993);
            click(map, townHall);
            assertEquals("11 [building=yes, name=Town Hall]", labels(map));
            PaintInfo label = map.labelLayer.getElements()[0];
            // The label is anchored at the map position of the clicked pixel: that position's x is
            // compared with the label's latitude and its y with its longitude.
            assertEquals(map.getPosition(townHall).x, label.getRefLatitude(), 1e-9);
            assertEquals(map.getPosition(townHall).y, label.getRefLongitude(), 1e-9);

            // 8.0085 E lies inside way 14 (8.007 to 8.010 E), which has no tags.
            click(map, pixel(map, 52.002, 8.0085));
            assertEquals("an untagged way gets no label", "", labels(map));
            click(map, pixel(map, 52.0075, 8.0));
            assertEquals("21 [type=multipolygon, name=City Park]", labels(map));
            // 52.011 N, 8.0 E is inside relation 21's inner ring.
            click(map, pixel(map, 52.011, 8.0));
            assertEquals("a click in the hole hits nothing", "", labels(map));
            return null;
        });
    }

    // ---- data: ways 11 (polygon), 12 (two-part multipolygon), 13 (fence, filtered out),
    // 14 (untagged polygon) and relation 21 (outer with a hole) around 52.008 N, 8.0 E.

    private static Filter filter() {
        // Builds a new input container on each call, so two filters never share one. Coordinates
        // are given longitude first, as JTS x then y.
        OSMContainer input = new OSMContainer();
        input.put(new Way(11, tags("building", "yes", "name", "Town Hall"), polygon(7.990, 52.000, 7.996, 52.004)));
        input.put(new Way(12, tags("landuse", "forest"), GF.createMultiPolygon(new Polygon[] {
            polygon(7.998, 52.000, 8.002, 52.004), polygon(8.004, 52.000, 8.006, 52.004)})));
        input.put(new Way(13, tags("barrier", "fence"), GF.createLineString(new Coordinate[] {
            new Coordinate(7.990, 51.999), new Coordinate(8.010, 51.999)})));
        input.put(new Way(14, null, polygon(8.007, 52.000, 8.010, 52.004)));
        OSMRelation park = new OSMRelation(21, tags("type", "multipolygon", "name", "City Park"));
        // The closed line strings of the "outer" and "inner" members give the park's edge and its
        // hole.
        park.addMember("outer", new Way(31, null, GF.createLineString(ring(7.990, 52.006, 8.010, 52.016))));
        park.addMember("inner", new Way(32, null, GF.createLineString(ring(7.996, 52.009, 8.004, 52.013))));
        input.put(park);

        // Ways and relations both pass through the filter. Excluding "barrier" drops only fence
        // 13, the one element tagged barrier=fence.
        Filter filter = new Filter();
        filter.setInputContainer(input);
        filter.setAffectWays(true);
        filter.setAffectRelations(true);
        filter.setExcluded(new String[] {"barrier"});
        return filter;
    }

    /**
     * Reads the arguments as alternating keys and values. An odd count throws
     * ArrayIndexOutOfBoundsException at the last key.
     */
    private static Tags tags(String... keyValues) {
        Tags tags = new Tags();
        for (int i = 0; i < keyValues.length; i += 2) {
            tags.put(keyValues[i], keyValues[i + 1]);
        }
        return tags;
    }

    private static Coordinate[] ring(double lon1, double lat1, double lon2, double lat2) {
        // Five points around the rectangle, the last equal to the first, so the ring is closed as
        // JTS polygons require.
        return new Coordinate[] {new Coordinate(lon1, lat1), new Coordinate(lon2, lat1),
            new Coordinate(lon2, lat2), new Coordinate(lon1, lat2), new Coordinate(lon1, lat1)};
    }

    private static Polygon polygon(double lon1, double lat1, double lon2, double lat2) {
        return GF.createPolygon(ring(lon1, lat1, lon2, lat2));
    }

    // ---- the program's paths: tool bar, Out/In buttons, Enter, mouse

    /** Presses the tool bar button and returns the frame it added. */
    private static ViewFrame add(PipelineWindow window, String tool) {
        // Every tool bar button whose text equals the tool is clicked. The frame returned is the
        // last one in the content pane, so the new frame must come last in Swing.find's order.
        for (JButton button : Swing.find(window.getContentPane(), JButton.class)) {
            if (tool.equals(button.getText())) {
                button.doClick();
            }
        }
        List<ViewFrame> frames = frames(window);
        return frames.get(frames.size() - 1);
    }

    /** Presses Out on one frame and In on the other; returns the layer that appeared in the map. */
    private static Layer connect(MapViewer map, ViewFrame out, ViewFrame in) {
        // Copies of the layer list before and after the clicks are compared, and exactly one new
        // layer must appear; the assertion fails if In added none or several.
        List<Layer> before = new ArrayList<>(map.getLayers());
        out.buttonOut[0].doClick();
        in.buttonIn.doClick();
        List<Layer> added = new ArrayList<>(map.getLayers());
        added.removeAll(before);
        assertEquals(1, added.size());
        return added.get(0);
    }

    /** What Enter does in the field: commits a formatted value, then fires the action. */
    private static void enter(JTextField field) throws Exception {
        // commitEdit turns the typed text into the field's value and throws ParseException if the
        // text does not parse; postActionEvent then fires the field's action listeners, as Enter
        // would.
        if (field instanceof JFormattedTextField) {
            ((JFormattedTextField) field).commitEdit();
        }
        field.postActionEvent();
    }

    private static void click(MapViewer map, Point p) {
        Swing.click(map, p.x, p.y, MouseEvent.BUTTON1);
    }

    /**
     * With the map's picture cached (the tile loads done), red chosen through the view's colour
     * button turns the edge of way 11 from the colour it had to red on the map.
     */
    private void chooseRedOnTheMap(ViewFrame view, Color before) throws Exception {
        // 52.000 N, 7.993 E lies on the southern edge of way 11.
        Point edge = pixel(map, 52.000, 7.993);
        Swing.paint(map);
        // Only the paint after Swing.settle is read, so work started by the first paint has
        // finished.
        Swing.settle();
        assertEquals(before.getRGB(), Swing.paint(map).getRGB(edge.x, edge.y));
        // Arranged before the click, because the view's first plain JButton is the one that asks
        // for the colour.
        Swing.chooseColor("Choose a Color", Color.RED, true);
        Swing.call(() -> {
            find(view.getView(), JButton.class).doClick();
            return null;
        });
        assertEquals(Color.RED.getRGB(), Swing.paint(map).getRGB(edge.x, edge.y));
    }

    private static Point pixel(MapViewer map, double lat, double lon) {
        // Longitude gives x and latitude gives y, each rounded to the nearest pixel.
        return new Point((int) Math.round(map.getMapX(lon, false)), (int) Math.round(map.getMapY(lat, false)));
    }

    // ---- reading what the program shows

    private static HasOutput source(ViewFrame frame) {
        // Only views that are InputContainers have a source; null means nothing is connected.
        return ((InputContainer) frame.getView()).getSource();
    }

    private static Color mark(ViewFrame frame) {
        // Each frame carries a TitledBorder. The mark is the line colour of the LineBorder inside
        // it, or null when the inner border is of another kind.
        Border border = ((TitledBorder) frame.getBorder()).getBorder();
        return border instanceof LineBorder ? ((LineBorder) border).getLineColor() : null;
    }

    private static String describe(Layer layer) {
        List<String> list = new ArrayList<>();
        for (PaintInfo p : layer.getElements()) {
            // The simple class name and id of each painting, in layer order, form the expected
            // strings.
            list.add(p.getClass().getSimpleName() + " " + p.getId());
        }
        return String.join(", ", list);
    }

    private static String labels(MapViewer map) throws Exception {
        List<String> list = new ArrayList<>();
        for (PaintInfo p : map.labelLayer.getElements()) {
            // A label's text lines sit in its private "lines" field, read by reflection. Each
            // label is reported as its id and its lines, labels are joined with "; ", and no
            // labels gives an empty string.
            Field f = p.getClass().getDeclaredField("lines");
            f.setAccessible(true);
            list.add(p.getId() + " " + Arrays.toString((String[]) f.get(p)));
        }
        return String.join("; ", list);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> listeners(MapViewer map) throws Exception {
        // The map's private "listener" field is read as the list of registered listeners.
        Field f = MapViewer.class.getDeclaredField("listener");
        f.setAccessible(true);
        return (List<Object>) f.get(map);
    }

    private static List<ViewFrame> frames(PipelineWindow window) {
        return Swing.find(window.getContentPane(), ViewFrame.class);
    }

    /** The first component of exactly this class under the container. */
    private static <T extends Component> T find(Container root, Class<T> type) {
        for (T t : Swing.find(root, type)) {
            // The exact class check stops a JFormattedTextField from matching a search for
            // JTextField, so the width and legend fields are told apart.
            if (t.getClass() == type) {
                return t;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
