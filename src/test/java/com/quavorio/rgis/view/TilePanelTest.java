/*
 * Checks MapViewer's conversion between panel pixels and positions at two zooms, and the painting
 * of tiles from a local cache in a temporary folder. tile writes plain 256 pixel PNG files at the
 * cache path that the loader reads, and OverlayTest uses it too. The cache test wraps
 * LocalTileLoader to record every tile request, then checks that each visible tile was requested
 * once.
 */
package com.quavorio.rgis.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavorio.rgis.Swing;
import com.quavorio.rgis.tileloader.LocalTileLoader;
import com.quavorio.rgis.tileloader.source.RTile;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TilePanelTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Writes a plain tile of the colour at {@code <cache>/<source>/<z>/<x>/<y>.png}. */
    static void tile(File cache, String source, int z, int x, int y, Color color) throws Exception {
        // ARGB keeps the colour's alpha in the written PNG.
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 256, 256);
        g.dispose();
        File file = new File(cache, source + "/" + z + "/" + x + "/" + y + ".png");
        // Creates the source, zoom and x folders so ImageIO can write the file.
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }

    @Test
    public void pixelsAndPositionsAgreeAtTwoZooms() throws Exception {
        MapViewer map = Swing.map(folder.getRoot(), 400, 300);
        for (int zoom : new int[] {6, 13}) {
            Swing.call(() -> {
                map.setDisplayPositionByLatLon(51.0, 9.0, zoom);
                // the centre pixel lies at the position shown, x = latitude, y = longitude
                Point2D.Double centre = map.getPosition(200, 150);
                // One pixel's width in degrees of longitude at this zoom: 360 / (256 << 6) = 360 /
                // 16384, about 0.022 at zoom 6.
                double tolerance = 360.0 / (256 << zoom);
                assertEquals(51.0, centre.x, tolerance);
                assertEquals(9.0, centre.y, tolerance);
                int[][] pixels = {{0, 0}, {399, 299}, {37, 250}};
                for (int[] p : pixels) {
                    Point2D.Double pos = map.getPosition(p[0], p[1]);
                    // The round trip back to the same pixel holds within 1e-6 with checking on, so
                    // in-panel pixels, corners included, do not give NaN.
                    assertEquals(p[0], map.getMapX(pos.y, true), 1e-6);
                    assertEquals(p[1], map.getMapY(pos.x, true), 1e-6);
                }
                // a place off the panel has no panel pixel when asked to check
                assertTrue(Double.isNaN(map.getMapX(9.0 + 400 * tolerance, true)));
                assertTrue(Double.isNaN(map.getMapY(51.0 + 300 * tolerance, true)));
                return null;
            });
        }
    }

    @Test
    public void cachedTileIsPaintedAndMissingOneStaysBlankAndIsAskedForOnce() throws Exception {
        File cache = folder.getRoot();
        tile(cache, "mapnik_de", 1, 0, 0, Color.RED);
        MapViewer map = Swing.map(cache, 512, 512);
        List<String> asked = Collections.synchronizedList(new ArrayList<String>());
        Swing.call(() -> {
            // Records each requested tile before delegating; the list is synchronized because
            // loadTile may run off the test thread.
            map.setTileLoader(new LocalTileLoader(map, cache, "mapnik_de") {
                @Override
                public void loadTile(RTile tile) {
                    asked.add(tile.getZoom() + "/" + tile.getX() + "/" + tile.getY());
                    super.loadTile(tile);
                }
            });
            // zoom 1 on 512 x 512: the four tiles fill the panel, 1/0/0 at the top left
            map.setDisplayPositionByLatLon(0, 0, 1);
            return null;
        });
        // Three paint and settle rounds let the loads started by painting finish before the
        // measured paint.
        for (int i = 0; i < 3; i++) {
            Swing.paint(map);
            Swing.settle();
        }
        BufferedImage image = Swing.paint(map);

        // 128,128 lies inside tile 1/0/0, which is red; 384,128 lies in tile 1/1/0, which is not
        // cached, so it shows the background.
        assertEquals(Color.RED.getRGB(), image.getRGB(128, 128));
        assertEquals(map.getBackground().getRGB(), image.getRGB(384, 128));
        Collections.sort(asked);
        // Four paints happened, but comparing the sorted list to exactly four entries proves each
        // tile was asked for only once.
        assertEquals(List.of("1/0/0", "1/0/1", "1/1/0", "1/1/1"), asked);
    }
}
