package com.quavorio.rgis.tileloader;

import com.quavorio.rgis.tileloader.source.OverlaySource;
import com.quavorio.rgis.view.TilePanel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Reads the tiles of an overlay from the local tile cache, at {@code <cache>/<name>/<z>/<x>/<y>.png},
 * and provides its legend image.
 */
public class LocalWMSTileLoader extends LocalTileLoader {

    private final OverlaySource source;

    public LocalWMSTileLoader(TilePanel panel, File cache, String name, OverlaySource source) {
        super(panel, cache, name);
        this.source = source;
    }

    /**
     * @return the legend file {@code <cache>/<name>/legende.png}, whether it exists or not
     */
    public File getLegendeFile() {
        return new File(cache, sourceName + File.separator + "legende.png");
    }

    /**
     * @return the legend from getLegendeFile() if it exists, else from the source's first legend
     * URL, else null
     */
    public BufferedImage getLegendeImage() {
        try {
            File file = getLegendeFile();
            if (file.exists()) {
                return ImageIO.read(file);
            }
            String[] urls = source.getLegendeUrl();
            if (urls != null && urls.length > 0) {
                return ImageIO.read(new URL(urls[0]));
            }
        } catch (IOException e) {
            // no legend available
        }
        return null;
    }
}
