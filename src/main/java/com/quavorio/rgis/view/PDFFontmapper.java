/*
 * Maps AWT fonts to PDF base fonts while ensuring the result is an embedded font. The constructor
 * registers the platform font directories into the inherited mapper, then picks an embedded
 * fallback from the registered fonts. awtToPdf asks the inherited mapping first and substitutes
 * the fallback when that yields no font or an unembedded one. The static verbose flag turns on
 * console tracing of each substitution.
 */
package com.quavorio.rgis.view;

import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.BaseFont;

import java.awt.Font;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * This mapper tries to load the system fonts and find a default font for
 * unknown fonts ( should not occur...)
 *
 */
public class PDFFontmapper extends DefaultFontMapper {

    private boolean init = false;
    private BaseFont defaultFont;
    public static boolean forceEmbeddedFonts = true;
    public static boolean verbose = false;

    public PDFFontmapper() {
        super();
        // The order matters: initFonts only scans fonts that initialize has already registered.
        initialize();
        initFonts();
    }

    private void initFonts() {
        // The search runs only while no embedded fallback is known. Within each group the loop
        // keeps the last match, so with two embedded Helvetica entries the later one in map order
        // wins.
        if (defaultFont == null || !defaultFont.isEmbedded()) {
            BaseFontParameters helvetica = null;
            BaseFontParameters tahoma = null;
            BaseFontParameters otherE = null;
            for (BaseFontParameters f : getMapper().values()) {
                if (f.embedded) {
                    if (f.fontName.contains("Helvetica")) {
                        if (!f.fontName.contains("bliq")) {//skip oblique helvetica variants
                            helvetica = f;
                        }
                    } else if (f.fontName.contains("Tahoma")) {
                        tahoma = f;
                    } else {
                        otherE = f;
                    }
                }
            }
            // Helvetica is preferred, then Tahoma, then any other embedded font. A successful load
            // returns at once, while a failed load is logged and falls through to the next group.
            // defaultFont stays null if no group loads.
            if (helvetica != null) {
                try {
                    defaultFont = BaseFont.createFont(helvetica.fontName, helvetica.encoding, helvetica.embedded, helvetica.cached, helvetica.ttfAfm, helvetica.pfb);
                    return;
                } catch (DocumentException ex) {
                    Logger.getLogger(PDFFontmapper.class.getName()).log(Level.SEVERE, null, ex);
                } catch (Exception ex) {
                    Logger.getLogger(PDFFontmapper.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            if (tahoma != null) {
                try {
                    defaultFont = BaseFont.createFont(tahoma.fontName, tahoma.encoding, tahoma.embedded, tahoma.cached, tahoma.ttfAfm, tahoma.pfb);
                    return;
                } catch (DocumentException ex) {
                    Logger.getLogger(PDFFontmapper.class.getName()).log(Level.SEVERE, null, ex);
                } catch (Exception ex) {
                    Logger.getLogger(PDFFontmapper.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            if (otherE != null) {
                try {
                    defaultFont = BaseFont.createFont(otherE.fontName, otherE.encoding, otherE.embedded, otherE.cached, otherE.ttfAfm, otherE.pfb);
                } catch (DocumentException ex) {
                    Logger.getLogger(PDFFontmapper.class.getName()).log(Level.SEVERE, null, ex);
                } catch (Exception ex) {
                    Logger.getLogger(PDFFontmapper.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    public void setDefaultFont(BaseFont defaultFont) {
        this.defaultFont = defaultFont;
    }

    public void initialize() {
        if (init) {
            return;
        }
        // Directories are chosen by os.name: the Windows fonts folder, or on Mac OS X the system
        // folder plus Fonts under the user's home. Other systems register nothing here.
        String os = System.getProperty("os.name");
        if (os.startsWith("Windows")) {
            insertDirectory("C:\\windows\\fonts");
        } else if (os.startsWith("Mac OS X")) {
            insertDirectory("/Library/Fonts");
            String home = System.getProperty("user.home");
            insertDirectory(home + "/Fonts");
        }
        // Setting the flag last means repeated calls do not register the directories twice.
        init = true;
    }

    @Override
    public BaseFont awtToPdf(Font font) {
        // A missing mapping and an unembedded one are both answered with the fallback, so the
        // inherited result passes through only when it is embedded.
        BaseFont p = super.awtToPdf(font);
        if (p == null) {
            if (verbose) {
                System.out.println("use default font to replace awt " + font.getFontName());
            }
            return defaultFont;
        } else if (!p.isEmbedded()) {
            if (verbose) {
                System.out.println("Tried to load unembedded " + p.getPostscriptFontName() + ". Replace with " + defaultFont.getPostscriptFontName());
            }
            return defaultFont;
        }
        if (verbose) {
            System.out.println("use pdffont " + p.getPostscriptFontName() + " " + p.getEncoding() + " " + p.isEmbedded());
        }
        return p;

    }
}
