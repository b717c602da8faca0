package com.quavorio.rgis.view.shapes.layer.wms;

import com.quavorio.rgis.tileloader.LocalWMSTileLoader;
import com.quavorio.rgis.tileloader.MemoryTileCache;
import com.quavorio.rgis.tileloader.source.OverlaySource;

import java.awt.image.BufferedImage;

/**
 * An overlay painted over the base map: its source, its own tile cache and loader, its legend
 * image, its alpha and whether it is shown.
 */
public class OverlayLayer {

    private final BufferedImage legende;
    private final MemoryTileCache tileCache;
    private final LocalWMSTileLoader tileLoader;
    private final OverlaySource source;
    private float alpha = 1f;
    private boolean visible = true;

    /**
     * @param legende legend image, may be null
     */
    public OverlayLayer(BufferedImage legende, MemoryTileCache tileCache, LocalWMSTileLoader tileLoader, OverlaySource source) {
        this.legende = legende;
        this.tileCache = tileCache;
        this.tileLoader = tileLoader;
        this.source = source;
    }

    public OverlaySource getSource() {
        return source;
    }

    /**
     * @return the name of the source
     */
    public String getName() {
        return source.getName();
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * @return the legend image, or null
     */
    public BufferedImage getLegende() {
        return legende;
    }

    public MemoryTileCache getTileCache() {
        return tileCache;
    }

    public LocalWMSTileLoader getTileLoader() {
        return tileLoader;
    }
}
