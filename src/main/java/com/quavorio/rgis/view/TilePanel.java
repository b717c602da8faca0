package com.quavorio.rgis.view;

import com.quavorio.rgis.tileloader.LocalTileLoader;
import com.quavorio.rgis.tileloader.MemoryTileCache;
import com.quavorio.rgis.tileloader.source.BackgroundSource;
import com.quavorio.rgis.tileloader.source.RTile;
import com.quavorio.rgis.view.shapes.layer.wms.OverlayLayer;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A panel showing a Web Mercator tile map (256 px tiles, zoom 0..18). It pans by dragging with
 * the left button, zooms with the mouse wheel and with the "+" and "-" buttons at the top left,
 * and converts between panel pixels and latitude/longitude.
 */
public class TilePanel extends JPanel implements MouseListener, MouseMotionListener, MouseWheelListener {

    private static final long serialVersionUID = 1L;
    private static final int TILE_SIZE = 256;
    private static final int MIN_ZOOM = 0;
    private static final int MAX_ZOOM = 18;

    /**
     * Current zoom level, 0..18.
     */
    protected int zoom = 0;
    /**
     * World pixel of the view centre at the current zoom.
     */
    protected Point center = new Point(TILE_SIZE / 2, TILE_SIZE / 2);
    /**
     * Set whenever the view moved, zoomed or got new tiles; cleared by paintTileMap.
     */
    protected boolean needToAdjustMap = true;
    /**
     * Paints the plain background colour instead of tiles.
     */
    protected boolean drawPlaneColorBackground = false;
    /**
     * The unit steps right, down, left and up, in this order.
     */
    protected final Point[] move = {new Point(1, 0), new Point(0, 1), new Point(-1, 0), new Point(0, -1)};

    private BackgroundSource tileSource;
    private LocalTileLoader tileLoader;
    private MemoryTileCache tileCache;

    private final JButton zoomInButton = new JButton("+");
    private final JButton zoomOutButton = new JButton("-");

    private Point pressPoint;
    private Point pressCenter;
    private boolean dragging = false;
    private final int[] dragDifference = new int[2];

    public TilePanel() {
        super(null);
        zoomInButton.setMargin(new Insets(0, 0, 0, 0));
        zoomInButton.setBounds(5, 5, 25, 22);
        zoomInButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setZoom(zoom + 1);
            }
        });
        add(zoomInButton);
        zoomOutButton.setMargin(new Insets(0, 0, 0, 0));
        zoomOutButton.setBounds(5, 30, 25, 22);
        zoomOutButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setZoom(zoom - 1);
            }
        });
        add(zoomOutButton);

        addMouseListener(this);
        addMouseMotionListener(this);
        addMouseWheelListener(this);
    }

    public int getZoom() {
        return zoom;
    }

    /**
     * Sets the zoom level (limited to 0..18), keeping the view centre in place.
     */
    public void setZoom(int zoom) {
        setZoom(zoom, new Point(getWidth() / 2, getHeight() / 2));
    }

    /**
     * Sets the zoom level (limited to 0..18), keeping the given panel point over the same place.
     */
    private void setZoom(int zoom, Point point) {
        int newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        if (newZoom == this.zoom) {
            return;
        }
        int dx = point.x - getWidth() / 2;
        int dy = point.y - getHeight() / 2;
        double factor = Math.pow(2, newZoom - this.zoom);
        center = new Point((int) Math.round((center.x + dx) * factor) - dx, (int) Math.round((center.y + dy) * factor) - dy);
        this.zoom = newZoom;
        needToAdjustMap = true;
        repaint();
    }

    /**
     * Centres the view on the position at the given zoom level (limited to 0..18).
     */
    public void setDisplayPositionByLatLon(double lat, double lon, int zoom) {
        this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        center = new Point((int) Math.round(lonToWorldX(lon, this.zoom)), (int) Math.round(latToWorldY(lat, this.zoom)));
        needToAdjustMap = true;
        repaint();
    }

    /**
     * @return the position of the panel pixel, x = latitude, y = longitude
     */
    public Point2D.Double getPosition(Point p) {
        return getPosition(p.x, p.y);
    }

    /**
     * @return the position of the panel pixel, x = latitude, y = longitude
     */
    public Point2D.Double getPosition(int x, int y) {
        double worldX = center.x - getWidth() / 2 + x;
        double worldY = center.y - getHeight() / 2 + y;
        return new Point2D.Double(worldYToLat(worldY, zoom), worldXToLon(worldX, zoom));
    }

    /**
     * @param checkOutside if true, a longitude outside the panel gives Double.NaN
     * @return the panel x of the longitude
     */
    public double getMapX(double lon, boolean checkOutside) {
        double x = lonToWorldX(lon, zoom) - center.x + getWidth() / 2;
        if (checkOutside && (x < 0 || x >= getWidth())) {
            return Double.NaN;
        }
        return x;
    }

    /**
     * @param checkOutside if true, a latitude outside the panel gives Double.NaN
     * @return the panel y of the latitude
     */
    public double getMapY(double lat, boolean checkOutside) {
        double y = latToWorldY(lat, zoom) - center.y + getHeight() / 2;
        if (checkOutside && (y < 0 || y >= getHeight())) {
            return Double.NaN;
        }
        return y;
    }

    @Override
    protected void paintComponent(Graphics g) {
        paintTileMap((Graphics2D) g);
    }

    /**
     * Paints the base tiles covering the panel, the background colour where a tile is missing or
     * not loaded, or only the background colour when drawPlaneColorBackground is set. Clears
     * needToAdjustMap.
     */
    public void paintTileMap(Graphics2D g) {
        int width = getWidth();
        int height = getHeight();
        g.setColor(getBackground());
        if (drawPlaneColorBackground) {
            g.fillRect(0, 0, width, height);
        } else {
            // world pixel of the panel's top left corner
            int left = center.x - width / 2;
            int top = center.y - height / 2;
            int lastX = Math.floorDiv(left + width - 1, TILE_SIZE);
            int lastY = Math.floorDiv(top + height - 1, TILE_SIZE);
            for (int ty = Math.floorDiv(top, TILE_SIZE); ty <= lastY; ty++) {
                for (int tx = Math.floorDiv(left, TILE_SIZE); tx <= lastX; tx++) {
                    int px = tx * TILE_SIZE - left;
                    int py = ty * TILE_SIZE - top;
                    RTile tile = getTile(tx, ty, zoom, null);
                    if (tile != null && tile.loaded) {
                        g.drawImage(tile.getImage(), px, py, this);
                    } else {
                        g.fillRect(px, py, TILE_SIZE, TILE_SIZE);
                    }
                }
            }
        }
        needToAdjustMap = false;
    }

    /**
     * Returns the tile of the base map (layer null) or of the overlay. A tile not in the cache is
     * created not loaded, cached and handed to the loader once. x wraps around the world; a y
     * outside the world gives null.
     */
    public RTile getTile(int x, int y, int zoom, OverlayLayer layer) {
        int n = 1 << zoom;
        if (y < 0 || y >= n) {
            return null;
        }
        x = Math.floorMod(x, n);
        MemoryTileCache cache = layer == null ? tileCache : layer.getTileCache();
        RTile tile = cache.get(x, y, zoom);
        if (tile == null) {
            tile = new RTile(x, y, zoom);
            cache.put(tile);
            LocalTileLoader loader = layer == null ? tileLoader : layer.getTileLoader();
            loader.loadTile(tile);
        }
        return tile;
    }

    /**
     * Called on the event thread when the loader is done with a tile; repaints.
     */
    public void tileLoadingFinished(RTile tile, boolean loaded) {
        repaint();
    }

    /**
     * Sets the loader of the base map tiles and starts a new, empty base tile cache for it.
     */
    public void setTileLoader(LocalTileLoader loader) {
        this.tileLoader = loader;
        this.tileCache = new MemoryTileCache();
    }

    public void setTileSource(BackgroundSource source) {
        this.tileSource = source;
    }

    public BackgroundSource getTileSource() {
        return tileSource;
    }

    /**
     * @return metres per pixel along the horizontal line through the middle of the panel
     */
    public double getMeterPerPixelHorizontal() {
        int h2 = getHeight() / 2;
        return tileSource.getDistanceMeter(getPosition(0, h2), getPosition(getWidth(), h2), false) / getWidth();
    }

    /**
     * @return metres per pixel along the vertical line through the middle of the panel
     */
    public double getMeterPerPixelVertical() {
        int w2 = getWidth() / 2;
        return tileSource.getDistanceMeter(getPosition(w2, 0), getPosition(w2, getHeight()), false) / getHeight();
    }

    public boolean getZoomContolsVisible() {
        return zoomInButton.isVisible();
    }

    public void setZoomContolsVisible(boolean visible) {
        zoomInButton.setVisible(visible);
        zoomOutButton.setVisible(visible);
    }

    /**
     * @return true while the map is dragged with the left button
     */
    public boolean isDragging() {
        return dragging;
    }

    /**
     * @return the panel offset {dx, dy} of the mouse since the press that started the drag
     */
    public int[] getDragDifference() {
        return new int[]{dragDifference[0], dragDifference[1]};
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e)) {
            pressPoint = e.getPoint();
            pressCenter = new Point(center);
        }
    }

    /**
     * Moves the view centre with the mouse, so the tiles follow the drag.
     */
    @Override
    public void mouseDragged(MouseEvent e) {
        if (pressPoint == null) {
            return;
        }
        dragging = true;
        dragDifference[0] = e.getX() - pressPoint.x;
        dragDifference[1] = e.getY() - pressPoint.y;
        center = new Point(pressCenter.x - dragDifference[0], pressCenter.y - dragDifference[1]);
        repaint();
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e)) {
            pressPoint = null;
            if (dragging) {
                dragging = false;
                needToAdjustMap = true;
                repaint();
            }
        }
    }

    /**
     * Zooms in (wheel up) or out (wheel down) around the mouse position.
     */
    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        setZoom(zoom - e.getWheelRotation(), e.getPoint());
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mouseMoved(MouseEvent e) {
    }

    private static double worldSize(int zoom) {
        return (double) TILE_SIZE * (1 << zoom);
    }

    private static double lonToWorldX(double lon, int zoom) {
        return (lon + 180.0) / 360.0 * worldSize(zoom);
    }

    private static double latToWorldY(double lat, int zoom) {
        double sin = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize(zoom);
    }

    private static double worldXToLon(double x, int zoom) {
        return x / worldSize(zoom) * 360.0 - 180.0;
    }

    private static double worldYToLat(double y, int zoom) {
        double n = Math.PI - 2 * Math.PI * y / worldSize(zoom);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }
}
