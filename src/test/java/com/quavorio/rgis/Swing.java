package com.quavorio.rgis;

import com.quavorio.rgis.control.StartParameter;
import com.quavorio.rgis.view.MapViewer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

/**
 * Test helper: runs code on the event thread and builds a sized MapViewer as the start does.
 */
public final class Swing {

    private Swing() {
    }

    /**
     * Runs the callable on the event thread and returns its result; its exceptions are thrown
     * here.
     */
    public static <T> T call(Callable<T> callable) throws Exception {
        AtomicReference<T> result = new AtomicReference<T>();
        AtomicReference<Exception> failure = new AtomicReference<Exception>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result.set(callable.call());
                } catch (Exception e) {
                    failure.set(e);
                }
            });
        } catch (InvocationTargetException e) {
            throw new Exception(e.getCause());
        }
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /**
     * Gives the tile loaders time to read, and lets the event thread handle what they posted.
     */
    public static void settle() throws Exception {
        for (int i = 0; i < 5; i++) {
            Thread.sleep(60);
            call(() -> null);
        }
    }

    /**
     * A MapViewer of the given size reading tiles from the folder, with its resize handled.
     */
    public static MapViewer map(File tileCache, int width, int height) throws Exception {
        StartParameter.TILE_CACHE = tileCache;
        MapViewer map = call(() -> {
            MapViewer m = new MapViewer();
            m.setSize(width, height);
            return m;
        });
        settle();
        return map;
    }

    /**
     * Paints the map as the screen does and returns the picture.
     */
    public static BufferedImage paint(MapViewer map) throws Exception {
        return call(() -> {
            BufferedImage image = new BufferedImage(map.getWidth(), map.getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            map.paint(g);
            g.dispose();
            return image;
        });
    }
}
