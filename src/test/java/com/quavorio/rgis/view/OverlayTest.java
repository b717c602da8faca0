/*
 * Tests overlay layers on MapViewer together with the Overlay tab of LayerFrame. Tiles written
 * into a temporary cache by TilePanelTest.tile are painted as base map and overlay. The
 * organizer's sliders, show box and ordering buttons are driven on the event thread and checked
 * through painted pixels or the name order of getWMSLayers. Rows are found by label text and
 * controls by type and index within a row, so changing the row layout affects these lookups.
 */
package com.quavorio.rgis.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavorio.rgis.Swing;
import com.quavorio.rgis.tileloader.source.OverlaySource;
import com.quavorio.rgis.view.shapes.layer.wms.OverlayLayer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSlider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OverlayTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * get(0) throws when no component of the type exists, so a missing control fails the test at
     * once.
     */
    private static <T extends Component> T first(Container root, Class<T> type) {
        return Swing.find(root, type).get(0);
    }

    /** The row of the Overlay tab's ordering list whose label starts with the overlay name. */
    private static Container row(WMSLayerOrganizer organizer, String name) {
        for (Component row : organizer.listPanel.getComponents()) {
            // Matching the name plus a space keeps A from matching the row of a name such as AB.
            if (first((Container) row, JLabel.class).getText().startsWith(name + " ")) {
                return (Container) row;
            }
        }
        throw new AssertionError("no row for " + name);
    }

    /** Clicks the row's UP (index 0) or DOWN (index 1) button, labelled as it is. */
    private static void click(WMSLayerOrganizer organizer, String name, int index, String text) throws Exception {
        Swing.call(() -> {
            AbstractButton button = Swing.find(row(organizer, name), JButton.class).get(index);
            // The text is checked first because at the ends of the list the same button shows
            // BOTTOM or TOP instead of UP or DOWN.
            assertEquals(text, button.getText());
            button.doClick();
            return null;
        });
    }

    private static String order(MapViewer map) {
        StringBuilder names = new StringBuilder();
        for (OverlayLayer layer : map.getWMSLayers()) {
            // Names are joined in getWMSLayers order, which the comment in the reordering test
            // treats as paint order.
            names.append(layer.getName());
        }
        return names.toString();
    }

    private static OverlaySource source(String name) {
        // Unlike the opaque tile test, this source passes true and no background colour as its
        // last two arguments.
        return new OverlaySource(name, "(c) " + name, 256, null, true, null);
    }

    private static WMSLayerOrganizer overlayTab(MapViewer map) throws Exception {
        return Swing.call(() -> {
            // The frame is built but never shown; showOverlays selects the overlay tab so its
            // organizer can be found in the content pane.
            LayerFrame frame = new LayerFrame(map);
            frame.showOverlays();
            return first(frame.getContentPane(), WMSLayerOrganizer.class);
        });
    }

    @Test
    public void overlayIsPaintedWithItsOwnAndTheMapsAlphaAndGoesWhenItsShowBoxIsCleared() throws Exception {
        File cache = folder.getRoot();
        // Both tiles are 1/0/0: white in the base source and blue in the rain overlay.
        TilePanelTest.tile(cache, "mapnik_de", 1, 0, 0, Color.WHITE);
        TilePanelTest.tile(cache, "rain", 1, 0, 0, Color.BLUE);
        MapViewer map = Swing.map(cache, 512, 512);
        Swing.call(() -> {
            map.setDisplayPositionByLatLon(0, 0, 1);
            map.addOverlayLayer(source("rain"));
            return null;
        });
        WMSLayerOrganizer organizer = overlayTab(map);
        Swing.call(() -> {
            first(row(organizer, "rain"), JSlider.class).setValue(50);
            return null;
        });
        // Three paint and settle rounds let tile loads started by a paint finish before the
        // measured paint.
        for (int i = 0; i < 3; i++) {
            Swing.paint(map);
            Swing.settle();
        }
        // blue over white at the overlay's 0.5 times the map's overlay alpha 0.8
        Color mixed = new Color(Swing.paint(map).getRGB(128, 128));
        assertEquals(153, mixed.getRed(), 3);
        assertEquals(153, mixed.getGreen(), 3);
        assertEquals(255, mixed.getBlue());

        // the top slider sets the alpha of all overlays: 0.5 times 1.0
        Swing.call(() -> {
            organizer.sliderAlpha.setValue(100);
            return null;
        });
        // Alpha 0.5 * 1.0 gives red 255 * 0.5 = 127.5, expected as 128 within 3.
        assertEquals(128, new Color(Swing.paint(map).getRGB(128, 128)).getRed(), 3);

        Swing.call(() -> {
            // Clearing the row's show box hides the overlay, so the pixel returns exactly to the
            // white base.
            first(row(organizer, "rain"), JCheckBox.class).doClick();
            return null;
        });
        assertEquals(Color.WHITE.getRGB(), Swing.paint(map).getRGB(128, 128));
    }

    @Test
    public void backgroundColourOfATileWithoutAlphaLetsTheMapShowThrough() throws Exception {
        File cache = folder.getRoot();
        TilePanelTest.tile(cache, "mapnik_de", 1, 0, 0, Color.RED);
        // an opaque RGB tile: white background on the left, blue content on the right
        BufferedImage rgb = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 128, 256);
        g.setColor(Color.BLUE);
        g.fillRect(128, 0, 128, 256);
        g.dispose();
        File file = new File(cache, "roads/1/0/0.png");
        file.getParentFile().mkdirs();
        ImageIO.write(rgb, "png", file);

        MapViewer map = Swing.map(cache, 512, 512);
        Swing.call(() -> {
            map.setDisplayPositionByLatLon(0, 0, 1);
            map.addOverlayLayer(new OverlaySource("roads", "(c) roads", 256, null, false, Color.WHITE));
            return null;
        });
        for (int i = 0; i < 3; i++) {
            Swing.paint(map);
            Swing.settle();
        }
        BufferedImage img = Swing.paint(map);
        // At x 64 the overlay is white background, so the red base must show exactly.
        assertEquals(Color.RED.getRGB(), img.getRGB(64, 128));
        Color content = new Color(img.getRGB(192, 128));
        // Loose bounds because the blue overlay may be blended with the red base beneath it.
        assertTrue(content.toString(), content.getBlue() > 200 && content.getRed() < 60);
    }

    @Test
    public void upAndDownReorderTheOverlaysAndWrapAtTheEnds() throws Exception {
        MapViewer map = Swing.map(folder.getRoot(), 300, 200);
        Swing.call(() -> {
            for (String name : new String[] {"A", "B", "C"}) {
                map.addOverlayLayer(source(name));
            }
            return null;
        });
        WMSLayerOrganizer organizer = overlayTab(map);
        // rows show the paint order reversed: C (top), B, A (bottom)
        click(organizer, "A", 0, "UP");
        assertEquals("BAC", order(map));
        click(organizer, "C", 0, "BOTTOM");
        assertEquals("CBA", order(map));
        click(organizer, "B", 1, "DOWN");
        assertEquals("BCA", order(map));
        click(organizer, "B", 1, "TOP");
        assertEquals("CAB", order(map));
    }
}
