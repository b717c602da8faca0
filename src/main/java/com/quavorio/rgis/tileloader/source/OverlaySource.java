package com.quavorio.rgis.tileloader.source;

import java.awt.Color;

/**
 * A tile source painted over the base map: tile size, legend URLs and how its background is
 * treated.
 */
public class OverlaySource extends BackgroundSource {

    private final int tileSize;
    private final String[] legendeUrl;
    private final boolean transparentBackground;
    private final Color backgroundColor;

    /**
     * @param legendeUrl URLs of legend images, may be null
     * @param transparentBackground true if the tiles are already transparent where empty
     * @param backgroundColor colour made transparent in tiles without a transparent background
     */
    public OverlaySource(String name, String copyright, int tileSize, String[] legendeUrl, boolean transparentBackground, Color backgroundColor) {
        super(name, copyright);
        this.tileSize = tileSize;
        this.legendeUrl = legendeUrl;
        this.transparentBackground = transparentBackground;
        this.backgroundColor = backgroundColor;
    }

    public int getTileSize() {
        return tileSize;
    }

    /**
     * @return the legend image URLs, or null
     */
    public String[] getLegendeUrl() {
        return legendeUrl;
    }

    public boolean hasTransparentBackground() {
        return transparentBackground;
    }

    public Color backgroundColor() {
        return backgroundColor;
    }
}
