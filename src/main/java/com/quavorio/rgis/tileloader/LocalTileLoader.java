package com.quavorio.rgis.tileloader;

import com.quavorio.rgis.tileloader.source.RTile;
import com.quavorio.rgis.view.TilePanel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/**
 * Reads tiles from the local tile cache only, at {@code <cache>/<sourceName>/<z>/<x>/<y>.png}.
 * Reading happens off the event thread; the panel is told on the event thread when a tile is
 * done, whether it could be read or not.
 */
public class LocalTileLoader {

    protected final TilePanel panel;
    protected final File cache;
    protected final String sourceName;
    private final ExecutorService executor;

    public LocalTileLoader(TilePanel panel, File cache, String sourceName) {
        this.panel = panel;
        this.cache = cache;
        this.sourceName = sourceName;
        this.executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "Tile loader " + sourceName);
                t.setDaemon(true);
                return t;
            }
        });
    }

    /**
     * Reads the tile's image in the background, then sets it and the loaded flag on the event
     * thread and calls tileLoadingFinished. A tile that cannot be read stays not loaded.
     */
    public void loadTile(final RTile tile) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                BufferedImage image = null;
                try {
                    image = ImageIO.read(getTileFile(tile));
                } catch (IOException e) {
                    // not in the cache: the tile stays not loaded
                }
                final BufferedImage result = image;
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        tile.setImage(result);
                        tile.loaded = result != null;
                        panel.tileLoadingFinished(tile, tile.loaded);
                    }
                });
            }
        });
    }

    /**
     * @return the file {@code <cache>/<sourceName>/<z>/<x>/<y>.png} of the tile
     */
    protected File getTileFile(RTile tile) {
        return new File(cache, sourceName + File.separator + tile.getZoom() + File.separator + tile.getX() + File.separator + tile.getY() + ".png");
    }
}
