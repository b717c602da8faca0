/*
 * setUp builds the map, shows it, adds the two layers, and opens a LayerFrame on its Layers tab,
 * building that frame on the event thread through Swing.call. Rows are found by position in each
 * tab's listPanel. row turns a layer key into its Layers row by reversing the order of
 * map.getLayers, while legendRow takes legend rows by index as they are. Each dialog handler is
 * set up with onDialog or chooseColor before the click that opens the modal dialog, because that
 * click waits until the dialog closes. The tests that use dialogs have a timeout, so a dialog that
 * never shows fails the test instead of hanging it. Results are checked in the layer and legend
 * order, in the holders' colours, and in painted pixels.
 */
package com.quavorio.rgis.view;

import static com.quavorio.rgis.Swing.chooseColor;
import static com.quavorio.rgis.Swing.find;
import static com.quavorio.rgis.Swing.onDialog;
import static com.quavorio.rgis.Swing.pressButton;
import static com.quavorio.rgis.view.MapViewerTest.holder;
import static com.quavorio.rgis.view.MapViewerTest.keys;
import static com.quavorio.rgis.view.MapViewerTest.line;
import static com.quavorio.rgis.view.MapViewerTest.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavorio.rgis.Swing;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Layers and Legend tabs of LayerFrame, worked through their buttons, boxes and dialogs, on a
 * shown map with a red line layer "a" and a blue one "b".
 */
public class LayerFrameTest {

    @Rule
    public TemporaryFolder tiles = new TemporaryFolder();

    private MapViewer map;
    private JFrame mapFrame;
    private LayerFrame layerFrame;

    @Before
    public void setUp() throws Exception {
        map = Swing.map(tiles.getRoot(), 400, 300);
        mapFrame = MapViewerTest.show(map);
        map.addPaintInfoToLayer("a", line(1, 51.0, holder(Color.red, "Red")));
        map.addPaintInfoToLayer("b", line(2, 50.8, holder(Color.blue, "Blue")));
        // Shapes are recalculated before the frame is built, and showLayers opens the Layers tab.
        layerFrame = Swing.call(() -> {
            map.recalculateShapes();
            LayerFrame f = new LayerFrame(map);
            f.setSize(450, 400);
            f.setLocation(450, 0);
            f.setVisible(true);
            f.showLayers();
            return f;
        });
    }

    @After
    public void tearDown() throws Exception {
        ui(() -> {
            layerFrame.dispose();
            mapFrame.dispose();
        });
    }

    /** The Layers tab row of the layer: the top row shows the last painted layer. */
    private Container row(String key) {
        int index = map.getLayers().indexOf(map.getLayer(key));
        // The layers are LAYERDIVIDER, a, b (size 3). b at index 2 is component 0, the top row,
        // and LAYERDIVIDER at index 0 is component 2.
        return (Container) layerFrame.getLayers().listPanel.getComponent(map.getLayers().size() - 1 - index);
    }

    /** Buttons of a row: UP, DOWN, then rename on the Layers tab. */
    private void press(Container row, int button) throws Exception {
        // find goes depth first, so the row's buttons come in the order they were added.
        ui(() -> find(row, JButton.class).get(button).doClick());
    }

    private static void clickLabel(JLabel label) throws Exception {
        // The click goes straight to the label, at (2, 2) inside it. Where it opens a colour
        // dialog, it returns only after that dialog closes.
        ui(() -> label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 2, 2, 1, false, MouseEvent.BUTTON1)));
    }

    private boolean mapShows(double lat, Color c) throws Exception {
        // Checks the painted map at the given latitude and longitude 9.0.
        return MapViewerTest.shows(map, Swing.paint(map), lat, 9.0, c);
    }

    @Test
    public void mapAndLegendCheckboxesHideTheLayerInTheMapAndItsLegendRow() throws Exception {
        // Two legend rows of 16 pixels plus 5: 37.
        assertEquals(2 * 16 + 5, MapViewerTest.legendHeight(Swing.paint(map)));
        List<JCheckBox> boxes = find(row("a"), JCheckBox.class);
        // The first box switches the map, the second the legend.
        assertTrue(boxes.get(0).isSelected() && boxes.get(1).isSelected());

        ui(() -> boxes.get(0).doClick());
        assertFalse(mapShows(51.0, Color.red));
        assertTrue(mapShows(50.8, Color.blue));
        // Hiding the layer in the map keeps its legend row: still 37.
        assertEquals(2 * 16 + 5, MapViewerTest.legendHeight(Swing.paint(map)));

        ui(() -> boxes.get(1).doClick());
        // With its legend box off too, one row is left: 16 + 5 = 21.
        assertEquals(16 + 5, MapViewerTest.legendHeight(Swing.paint(map)));

        ui(() -> boxes.get(0).doClick());
        // The map box brings the line back, whatever the legend box says.
        assertTrue(mapShows(51.0, Color.red));
    }

    private void rename(String key, String text, boolean ok) throws Exception {
        // The title and button texts come from the UIManager keys that JOptionPane's input dialog
        // uses, so they match what the look and feel shows.
        onDialog(UIManager.getString("OptionPane.inputDialogTitle"), d -> {
            find(d, JTextField.class).get(0).setText(text);
            pressButton(d, UIManager.getString(ok ? "OptionPane.okButtonText" : "OptionPane.cancelButtonText"));
        });
        // The rename button is pressed only after the handler is set up, because the press waits
        // for the dialog.
        press(row(key), 2);
    }

    @Test(timeout = 30000)
    public void renameSetsTheLegendTextAndRebuildsTheList() throws Exception {
        int width = MapViewerTest.legendWidth(Swing.paint(map));
        rename("a", "Main roads of the region", true);
        assertEquals("Main roads of the region", map.getLayer("a").getLabel());
        // The row shows the legend text followed by the key in brackets.
        assertEquals("Main roads of the region (a)", find(row("a"), JLabel.class).get(0).getText());
        // A longer text widens the painted legend.
        assertTrue(MapViewerTest.legendWidth(Swing.paint(map)) > width);

        rename("a", "Other", false);
        // Cancel leaves the earlier text.
        assertEquals("Main roads of the region", map.getLayer("a").getLabel());
    }

    @Test(timeout = 30000)
    public void outerAndInnerColourApplyOnOkAndAreRestoredOnCancel() throws Exception {
        // The colour has alpha 100 and the fill colour alpha 50.
        DoubleColorHolder dch = new DoubleColorHolder(new Color(255, 0, 0, 100), new Color(0, 0, 255, 50), "Area");
        map.addPaintInfoToLayer("area", MapViewerTest.triangle(3, dch));
        // The list is rebuilt so the new layer gets a row.
        ui(() -> layerFrame.getLayers().refreshLayerList());
        // the labels show the opaque tiling colours
        List<JLabel> labels = find(row("area"), JLabel.class);
        assertEquals(Color.red, labels.get(0).getBackground());
        assertEquals(Color.blue, labels.get(1).getBackground());

        // The outer colour's chooser is set up before the click opens it.
        chooseColor("Choose a Color", Color.green, true);
        clickLabel(labels.get(0));
        // OK writes opaque green into the holder, and the label follows.
        assertEquals(Color.green, dch.getColor());
        assertEquals(Color.green, labels.get(0).getBackground());

        chooseColor("Choose a Color", Color.yellow, false);
        clickLabel(labels.get(0));
        // After Cancel the colour is still green, although yellow was picked in the chooser.
        assertEquals(Color.green, dch.getColor());

        // The second label opens the dialog for the fill colour.
        chooseColor("Choose Inner Color", Color.orange, true);
        clickLabel(labels.get(1));
        assertEquals(Color.orange, dch.getFillColor());
        assertEquals(Color.orange, labels.get(1).getBackground());

        chooseColor("Choose Inner Color", Color.cyan, false);
        clickLabel(labels.get(1));
        assertEquals(Color.orange, dch.getFillColor());

        // a single-colour layer has one label; the map paints the new colour, also for a layer
        // before the divider, which is painted into the raster image
        map.setLayerToBottom("a");
        ui(() -> layerFrame.getLayers().refreshLayerList());
        assertTrue(mapShows(51.0, Color.red));
        chooseColor("Choose a Color", Color.magenta, true);
        // The single-colour row has just one label.
        clickLabel(find(row("a"), JLabel.class).get(0));
        assertTrue(mapShows(51.0, Color.magenta));
    }

    @Test
    public void upAndDownMoveTheLayerAndWrapAtTheEnds() throws Exception {
        // The last key is painted on top, so b is the top row.
        assertEquals(List.of("LAYERDIVIDER", "a", "b"), keys(map.getLayers()));
        // The top row's UP button reads BOTTOM and the bottom row's DOWN reads TOP, because those
        // presses wrap.
        assertEquals("BOTTOM", find(row("b"), JButton.class).get(0).getText());
        assertEquals("TOP", find(row("LAYERDIVIDER"), JButton.class).get(1).getText());

        // DOWN on b swaps it with a.
        press(row("b"), 1);
        assertEquals(List.of("LAYERDIVIDER", "b", "a"), keys(map.getLayers()));
        press(row("b"), 0);
        assertEquals(List.of("LAYERDIVIDER", "a", "b"), keys(map.getLayers()));
        // UP on the top row wraps to the bottom, before the divider: painted as raster
        press(row("b"), 0);
        // b now sits before the divider.
        assertEquals(List.of("b", "LAYERDIVIDER", "a"), keys(map.getLayers()));
        // b is now the bottom row, so its DOWN button reads TOP.
        assertEquals("TOP", find(row("b"), JButton.class).get(1).getText());
        assertTrue(mapShows(50.8, Color.blue));
        // DOWN on the bottom row wraps to the top
        press(row("b"), 1);
        assertEquals(List.of("LAYERDIVIDER", "a", "b"), keys(map.getLayers()));
    }

    private Container legendRow(int i) {
        // Unlike the Layers tab, legend rows are taken in legend order, first item first.
        return (Container) layerFrame.getLegend().listPanel.getComponent(i);
    }

    @Test
    public void legendTabUpAndDownReorderTheLegendAndWrap() throws Exception {
        map.addPaintInfoToLayer("c", line(3, 51.2, holder(Color.green, "Green")));
        ui(() -> {
            map.recalculateShapes();
            // showLegend switches to the Legend tab so its rows exist.
            layerFrame.showLegend();
        });
        // The legend lists the layers in the order they were added.
        assertEquals(List.of("a", "b", "c"), keys(map.getLegendItems()));
        assertEquals("Red", find(legendRow(0), JLabel.class).get(0).getText());

        // Starting from a, b, c: UP on row 1 gives b, a, c. UP on row 0 wraps b to the end: a, c,
        // b. DOWN on row 2 wraps b to the front: b, a, c. DOWN on row 0 gives a, b, c.
        press(legendRow(1), 0);
        assertEquals(List.of("b", "a", "c"), keys(map.getLegendItems()));
        press(legendRow(0), 0);
        assertEquals(List.of("a", "c", "b"), keys(map.getLegendItems()));
        press(legendRow(2), 1);
        assertEquals(List.of("b", "a", "c"), keys(map.getLegendItems()));
        press(legendRow(0), 1);
        assertEquals(List.of("a", "b", "c"), keys(map.getLegendItems()));
        // the legend draws its rows in that order: the first row's symbol is red
        assertEquals(Color.red.getRGB(), Swing.paint(map).getRGB(45, 14));
        press(legendRow(1), 0);
        // UP on row 1 puts b first, so the first symbol turns blue.
        assertEquals(Color.blue.getRGB(), Swing.paint(map).getRGB(45, 14));
    }
}
