package com.quavorio.rgis;

import com.quavorio.rgis.control.StartParameter;
import com.quavorio.rgis.view.MapViewer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Test helper: runs code on the event thread, builds a sized MapViewer as the start does, and
 * works the windows as a user does: components, mouse clicks, dialogs.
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

    /** Every component of the type under the container, depth first. */
    public static <T> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    /** Presses and releases the mouse button at the map's pixel; runs on the event thread. */
    public static void click(MapViewer map, int x, int y, int button) {
        int mask = button == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK;
        long now = System.currentTimeMillis();
        map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_PRESSED, now, mask, x, y, 1, false, button));
        map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_RELEASED, now, 0, x, y, 1, false, button));
    }

    /**
     * Runs the action on the event thread once a dialog with the title shows; the click that opens
     * the modal dialog waits until the action closes it.
     */
    public static void onDialog(String title, Consumer<JDialog> action) {
        Timer timer = new Timer(50, null);
        timer.addActionListener(e -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                    timer.stop();
                    action.accept((JDialog) w);
                    return;
                }
            }
        });
        timer.start();
    }

    public static void pressButton(Container c, String text) {
        find(c, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get().doClick();
    }

    /** Picks the colour in the next colour dialog with the title, then presses OK or Cancel. */
    public static void chooseColor(String title, Color color, boolean ok) {
        onDialog(title, d -> {
            find(d, JColorChooser.class).get(0).setColor(color);
            pressButton(d, UIManager.getString(ok ? "ColorChooser.okText" : "ColorChooser.cancelText"));
        });
    }
}
