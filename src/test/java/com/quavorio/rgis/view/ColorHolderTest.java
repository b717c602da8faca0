/*
 * Each test builds its own objects. The gradient tests pin exact RGB values, so they check the
 * step count and rounding inside GradientColorHolder, and how that holder reacts to setColor,
 * setFillColor and setColors. The width test makes a MapViewer that reads tiles from the temporary
 * folder, edits a DoubleColorholderView's field, and measures the painted stroke in pixels. The
 * font test registers a fallback font with PDFFontmapper and checks when it is handed out. It then
 * runs an embedding check that is skipped where the DejaVu font file is missing.
 */
package com.quavorio.rgis.view;

import static com.quavorio.rgis.view.MapViewerTest.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.lowagie.text.pdf.BaseFont;
import com.quavorio.rgis.Swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Gradient and tiling colours, the width field of DoubleColorholderView, and PDFFontmapper's
 * default font.
 */
public class ColorHolderTest {

    @Rule
    public TemporaryFolder tiles = new TemporaryFolder();

    @Test
    public void gradientColourRunsFromTheFillColourToTheColour() {
        // The range is 0 to 10, black is the fill colour, red is the colour, with 100 steps. 2.5
        // is a quarter of the way, and 255 × 0.25 = 63.75 gives 63. 9.9 gives 255 × 0.99 = 252.45,
        // so 252. Values outside 0 to 10 clamp to the end colours.
        GradientColorHolder g = new GradientColorHolder(0, 10, Color.black, Color.red, 100, "Speed");
        assertEquals(Color.black, g.getGradientColor(-1.0));
        assertEquals(Color.black, g.getGradientColor(0.0));
        assertEquals(new Color(63, 0, 0), g.getGradientColor(2.5));
        assertEquals(new Color(252, 0, 0), g.getGradientColor(9.9));
        assertEquals(Color.red, g.getGradientColor(10.0));
        assertEquals(Color.red, g.getGradientColor(99.0));
    }

    @Test
    public void gradientFollowsNewColoursAndItsTilingColourIsTheColourMadeOpaque() {
        GradientColorHolder g = new GradientColorHolder(0, 10, Color.black, Color.red, 100, "Speed");
        int[] told = new int[1];
        // The counter is an array so the lambda can change it.
        g.addColorListener(() -> told[0]++);
        g.setColor(Color.blue);
        // Halfway from black to blue is 127.5 in the blue channel, which shows as 127.
        assertEquals(new Color(0, 0, 127), g.getGradientColor(5.0));
        g.setFillColor(Color.white);
        // setColor and setFillColor each notified the listener once.
        assertEquals(2, told[0]);
        // Halfway from white to blue: red and green go 255 to 127, and blue stays 255.
        assertEquals(new Color(127, 127, 255), g.getGradientColor(5.0));

        // setColors writes the colour directly; the tiling colour still follows it
        Color halfGreen = new Color(0, 255, 0, 128);
        // The second argument is the top end, so its alpha of 128 shows at 10.0, while the tiling
        // colour drops the alpha and gives opaque green.
        g.setColors(Color.black, halfGreen, 100);
        assertEquals(halfGreen, g.getGradientColor(10.0));
        assertEquals(Color.green, g.getTilingColor());
    }

    @Test
    public void gradientKeepsItsStepsAfterANearColourAndHasOneForEqualEnds() {
        GradientColorHolder g = new GradientColorHolder(0, 10, Color.black, Color.red, 100, "Speed");
        // a preview next to the fill colour, then the colour picked
        g.setColor(new Color(1, 0, 0));
        g.setColor(Color.red);
        // 2.5 must give 63 again, as on a fresh holder, so the near-black preview leaves no trace
        // in the steps.
        assertEquals(new Color(63, 0, 0), g.getGradientColor(2.5));

        // With equal ends, every value gives that one colour.
        g.setColors(Color.blue, Color.blue, 100);
        assertEquals(Color.blue, g.getGradientColor(5.0));
    }

    @Test
    public void widthFieldSetsTheStrokeTheMapPaintsWith() throws Exception {
        MapViewer map = Swing.map(tiles.getRoot(), 400, 300);
        // The first colour is red and the second white.
        DoubleColorHolder h = new DoubleColorHolder(Color.red, Color.white, "Roads");
        map.addPaintInfoToLayer("roads", MapViewerTest.line(1, 51.0, h));
        DoubleColorholderView view = Swing.call(() -> new DoubleColorholderView(map, h));
        ui(() -> {
            // what Enter does in the field: commit the text, then notify
            view.textLineWidth.setText("9");
            view.textLineWidth.commitEdit();
            view.textLineWidth.postActionEvent();
            map.recalculateShapes();
        });
        // The width typed into the field comes back as the stroke width, with round caps and
        // joins.
        BasicStroke stroke = h.getStroke();
        assertEquals(9f, stroke.getLineWidth(), 0f);
        assertEquals(BasicStroke.CAP_ROUND, stroke.getEndCap());
        assertEquals(BasicStroke.JOIN_ROUND, stroke.getLineJoin());

        BufferedImage img = Swing.paint(map);
        // The test line runs through longitude 9.0 at latitude 51.0.
        int x = (int) Math.round(map.getMapX(9.0, false));
        int y = (int) Math.round(map.getMapY(51.0, false));
        // A stroke 9 wide reaches about 4.5 pixels either side of the centre, so 3 pixels off is
        // still red and 6 off is not.
        assertEquals(Color.red.getRGB(), img.getRGB(x, y - 3));
        assertEquals(Color.red.getRGB(), img.getRGB(x, y + 3));
        assertFalse(Color.red.getRGB() == img.getRGB(x, y + 6));
    }

    @Test
    public void fontMapperHandsOutItsDefaultFontForAFontItCannotEmbed() throws Exception {
        PDFFontmapper mapper = new PDFFontmapper();
        // Courier in CP1252, not embedded, is used as the default; assertSame checks that this
        // very object is returned.
        BaseFont fallback = BaseFont.createFont(BaseFont.COURIER, BaseFont.CP1252, false);
        mapper.setDefaultFont(fallback);
        // SansSerif maps to the built-in Helvetica, which is never embedded
        assertSame(fallback, mapper.awtToPdf(new Font("SansSerif", Font.PLAIN, 11)));
        assertSame(fallback, mapper.awtToPdf(new Font("Serif", Font.BOLD, 13)));

        // The rest of the test is skipped rather than failed where this font file is missing.
        File dejavu = new File("/usr/share/fonts/truetype/dejavu");
        assumeTrue(new File(dejavu, "DejaVuSans.ttf").exists());
        // Once the directory is registered, the DejaVu face can be embedded, so the default is no
        // longer handed out for it.
        mapper.insertDirectory(dejavu.getPath());
        BaseFont embedded = mapper.awtToPdf(new Font("DejaVu Sans", Font.PLAIN, 11));
        assertNotSame(fallback, embedded);
        assertTrue(embedded.isEmbedded());
    }
}
