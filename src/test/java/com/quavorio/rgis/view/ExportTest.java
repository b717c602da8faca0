package com.quavorio.rgis.view;

import static com.quavorio.rgis.view.MapViewerTest.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.quavorio.rgis.Swing;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The PNG, SVG and PDF snapshots of a shown map holding a red line described "Roads".
 */
public class ExportTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MapViewer map;
    private JFrame frame;
    /**
     * The pixel on the map where the line crosses longitude 9.0, filled in once the shapes are
     * recalculated.
     */
    private int lineX, lineY;

    @Before
    public void setUp() throws Exception {
        map = Swing.map(folder.newFolder("tiles"), 400, 300);
        frame = MapViewerTest.show(map);
        map.addPaintInfoToLayer("roads", MapViewerTest.line(1, 51.0, MapViewerTest.holder(Color.red, "Roads")));
        ui(() -> map.recalculateShapes());
        lineX = (int) Math.round(map.getMapX(9.0, false));
        lineY = (int) Math.round(map.getMapY(51.0, false));
    }

    @After
    public void tearDown() throws Exception {
        // Disposing the frame after each test keeps windows from piling up across tests.
        ui(() -> frame.dispose());
    }

    private File export(String format) throws Exception {
        // Any format other than png or svg goes to PDF.
        File file = new File(folder.getRoot(), "map." + format);
        ui(() -> {
            if (format.equals("png")) {
                map.createPNGSnapshot(file);
            } else if (format.equals("svg")) {
                map.createSVGSnapshot(file);
            } else {
                map.createPDFSnapshot(file);
            }
        });
        return file;
    }

    @Test
    public void pngSnapshotHoldsTheMapAndFollowsTheExportSettings() throws Exception {
        // the screen's picture is up to date, with its legend: the file has none all the same
        assertEquals(Color.red.getRGB(), Swing.paint(map).getRGB(45, 14));
        map.setShowLegendInExportFile(false);
        BufferedImage png = ImageIO.read(export("png"));
        // The PNG has exactly the map's size in pixels.
        assertEquals(400, png.getWidth());
        assertEquals(300, png.getHeight());
        assertEquals(Color.red.getRGB(), png.getRGB(lineX, lineY));
        // The export left out the legend.
        assertFalse(Color.red.getRGB() == png.getRGB(45, 14));
        // The screen still paints its legend after the export.
        assertEquals(Color.red.getRGB(), Swing.paint(map).getRGB(45, 14));
    }

    @Test
    public void svgSnapshotHoldsTheMap() throws Exception {
        String svg = new String(Files.readAllBytes(export("svg").toPath()), "UTF-8");
        // The SVG text is the failure message, so a failing check prints the document.
        assertTrue(svg, svg.contains("<svg") && svg.contains("width=\"400\"") && svg.contains("height=\"300\""));
        // The map is embedded as a base64 PNG in a data URI; the group captures the base64 run.
        Matcher m = Pattern.compile("data:image/png;base64,([A-Za-z0-9+/=]+)").matcher(svg);
        assertTrue(m.find());
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(m.group(1))));
        // The decoded picture uses the map's own pixel grid, so the line's pixel is red there as
        // well.
        assertEquals(Color.red.getRGB(), picture.getRGB(lineX, lineY));
    }

    @Test
    public void pdfSnapshotHoldsTheMapOnAPageOfItsSize() throws Exception {
        PdfReader reader = new PdfReader(export("pdf").getPath());
        assertEquals(1, reader.getNumberOfPages());
        // The page is 400 by 300 points, one point per map pixel.
        assertEquals(400f, reader.getPageSize(1).getWidth(), 0.01f);
        assertEquals(300f, reader.getPageSize(1).getHeight(), 0.01f);
        // ISO-8859-1 turns each byte into one char, so the content operators can be searched as
        // text.
        String content = new String(reader.getPageContent(1), "ISO-8859-1");
        // the line is stroked in red, 5 wide
        assertTrue(content.contains("1 0 0 RG"));
        assertTrue(content.contains("5 w"));
        // The legend's text is found on the page as real text, not only as pixels.
        assertTrue(new PdfTextExtractor(reader).getTextFromPage(1).contains("Roads"));
        reader.close();
    }

    @Test
    public void pdfSnapshotFollowsTheExportSettingsAndLeavesTheScreenOnes() throws Exception {
        map.setShowLegendInExportFile(false);
        map.setShowCopyrightsinExportFile(false);
        PdfReader reader = new PdfReader(export("pdf").getPath());
        String text = new PdfTextExtractor(reader).getTextFromPage(1);
        assertFalse(text, text.contains("Roads"));
        assertFalse(text, text.contains("OpenStreetMap"));
        reader.close();
        assertTrue(map.showLegend);
        assertTrue(map.showCopyright);
        assertEquals(Color.red.getRGB(), Swing.paint(map).getRGB(45, 14));
    }
}
