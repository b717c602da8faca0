package com.quavorio.rgis.tileloader.source;

import java.awt.image.BufferedImage;

/**
 * One map tile: its x, y and zoom, its image once read, and whether reading succeeded.
 */
public class RTile {

    private final int x;
    private final int y;
    private final int zoom;
    private BufferedImage image;
    /**
     * True once the image has been read; stays false for a tile that could not be read.
     */
    public boolean loaded = false;

    public RTile(int x, int y, int zoom) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZoom() {
        return zoom;
    }

    public BufferedImage getImage() {
        return image;
    }

    public void setImage(BufferedImage image) {
        this.image = image;
    }

    @Override
    public String toString() {
        return "RTile " + zoom + "/" + x + "/" + y + (loaded ? " loaded" : "");
    }
}
