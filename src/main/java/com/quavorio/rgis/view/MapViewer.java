/*
 * Draws an interactive map panel on top of TilePanel by stacking the tile map, a translucent image
 * of overlay tiles, a raster image of the layers before layerDivider, the vector layers after it,
 * the selection outline, labels, legend, scale bar and attribution lines into one cached
 * composition image. paintComponent copies that cache to the screen and rebuilds it only when one
 * of the dirty flags is set; the mutators and listeners in this class set those flags. Left clicks
 * test painted outlines, cycle through stacked hits and report the chosen id to registered
 * listeners. The SVG, PDF and PNG exports swap the display flags to their export values, paint,
 * then restore them.
 */
package com.quavorio.rgis.view;

import com.lowagie.text.pdf.PdfGraphics2D;
import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;
import com.quavorio.rgis.control.LocationIDListener;
import com.quavorio.rgis.control.StartParameter;
import com.quavorio.rgis.model.GeoPosition2D;
import com.quavorio.rgis.tileloader.LocalTileLoader;
import com.quavorio.rgis.tileloader.LocalWMSTileLoader;
import com.quavorio.rgis.tileloader.MemoryTileCache;
import com.quavorio.rgis.tileloader.source.BackgroundSource;
import com.quavorio.rgis.tileloader.source.MyOSMTileSource;
import com.quavorio.rgis.tileloader.source.OverlaySource;
import com.quavorio.rgis.tileloader.source.RTile;
import com.quavorio.rgis.view.shapes.AreaPainting;
import com.quavorio.rgis.view.shapes.ArrowPainting;
import com.quavorio.rgis.view.shapes.LabelPainting;
import com.quavorio.rgis.view.shapes.Layer;
import com.quavorio.rgis.view.shapes.LinePainting;
import com.quavorio.rgis.view.shapes.NodePainting;
import com.quavorio.rgis.view.shapes.PaintInfo;
import com.quavorio.rgis.view.shapes.layer.wms.OverlayLayer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import org.jfree.graphics2d.svg.SVGGraphics2D;

/**
 * Layers: <p>
 * A Layer is representing a collection of objects (PaintInfo). The order of the
 * layers is very important (first layers are drawn first). Layers are painted
 * in the order they were added. Layers before the layer divider are drawn into
 * a raster image, layers after it are drawn as vector shapes. The order can be
 * modified afterwards using setLayerBelow, setLayerToTop and
 * setLayerToBottom.
 * </p>
 */
public class MapViewer extends TilePanel implements LocationIDListener {

    //DEBUG options
    public static boolean verbose = false;
    /**
     * When set, exceptions caught during painting and hit testing are printed; otherwise these
     * catch blocks discard them.
     */
    public static boolean verboseExceptions = false;
    /**
     * When set, several methods print their own name on entry.
     */
    public static boolean verboseFunctionHeader = false;
    /**
     * Panel-sized ARGB image that holds every visible overlay tile. prepareBackgroundOverlay
     * rebuilds it and paintMapView draws it with backGroundOverlayAlpha.
     */
    private BufferedImage backgroundOverlayLayer;
    /**
     * Panel-sized ARGB image holding the layers that come before layerDivider. It is redrawn only
     * in passes that recompute shapes and is reused unchanged in all other passes.
     */
    private BufferedImage imageRasterShapes;
    /**
     * True when no layer before the divider was painted in the last raster pass, which lets
     * paintMapView skip drawing the raster image.
     */
    private boolean rasterImageIsEmpty = true;
    /**
     * Set by zoom changes, drags, resizes, tile arrivals and overlay edits. paintMapView consumes
     * it by rebuilding backgroundOverlayLayer.
     */
    private boolean needToAdjustBackgroundOverlay;
    /**
     * addOverlayLayer and removeOverlayLayer keep this equal to whether overlayLayers has any
     * entries.
     */
    private boolean paintBackgroundOverlay = false;
    /**
     * Set by needMapUpdate and by most mutators. It forces paintComponent to rebuild the
     * composition instead of reusing it, and is cleared only after a rebuild.
     */
    private boolean needRasterUpdate = false;
    /**
     * Applied to the whole overlay image on top of each layer's own alpha. An opaque tile pixel
     * drawn at layer alpha 0.5 gets alpha 0.5 in the overlay image, then shows at 0.5 × 0.8 = 0.4
     * on the map.
     */
    private float backGroundOverlayAlpha = 0.8F;

    /**
     * Final composed frame. paintComponent copies it to the screen, and during a drag it is drawn
     * shifted by the drag offset.
     */
    protected BufferedImage imageShowComposition;

    private static final long serialVersionUID = 6794648351982185860L;
    /**
     * Paint order of all layers except labelLayer. The constructor and removeLayer("all") add
     * layerDivider, and removeLayer refuses the divider's key, which keeps the divider in the
     * list.
     */
    private final ArrayList<Layer> layers;
    /**
     * Marker layer: layers before it in the list are baked into imageRasterShapes, and layers
     * after it are drawn as vector shapes on every rebuild.
     */
    public final Layer layerDivider = Layer.LAYERDIVIDER();
    /**
     * ArrayList of all overlay layers which are painted in the background
     * overlay
     */
    private final ArrayList<OverlayLayer> overlayLayers = new ArrayList<OverlayLayer>(1);

    //Layers
    public final String LAYER_KEY_LABEL = "L";
    /**
     * Colours of the label layer: black with white, described as "Info".
     */
    public static final DoubleColorHolder COLORHOLDER_LABEL = new DoubleColorHolder(Color.black, Color.white, "Info");
    /**
     * Kept outside layers. It is painted after every layer and after the selection outline, so
     * labels stay on top, and searchForHitShape never tests its elements.
     */
    public final Layer labelLayer = new Layer(LAYER_KEY_LABEL, COLORHOLDER_LABEL);
    /**
     * Layers shown in the legend. recomputeLegend adds and removes entries, and drawLegend
     * iterates over them in list order.
     */
    private final ArrayList<Layer> legendItems = new ArrayList<Layer>(4);
    /**
     * Attribution lines drawn at the bottom right. recomputeCopyright rebuilds this list after the
     * base source or the overlays change.
     */
    private final ArrayList<String> copyrightItems = new ArrayList<String>(2);
    /**
     * Background thread built by initMapUpdateThread. Each time it wakes on mapUpdateSynchronizer,
     * it rebuilds the composition.
     */
    private Thread mapUpdateThread;
    private Graphics2D threadGraphics;
    /**
     * A new String object rather than the literal, so the monitor is private to this instance and
     * not shared with other users of the interned string.
     */
    private final String mapUpdateSynchronizer = new String("MapUpdateSynchronizer");
    private final String imageSynchronizer = new String("IMAGE");

    public enum LEGEND_ALIGNMENT {

        NONE, TOP_LEFT, TOP_CENTER, TOP_RIGHT
    }
    /**
     * Placement of the legend. NONE suppresses drawing; the other values choose the offsets in
     * paintMapView.
     */
    public LEGEND_ALIGNMENT legend_Alignment = LEGEND_ALIGNMENT.TOP_LEFT;

    public final BasicStroke surroundingStroke = new BasicStroke(5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    /**
     * Object outlined in red and used as the start point when a click cycles through stacked
     * shapes; null means nothing is selected.
     */
    private PaintInfo selectedObject = null;
    /**
     * Float copy of the view bounds at the last paint, used to detect panning and passed to
     * needPainting. Following the code, the bottom-right point's x is stored as minLat and the
     * top-left point's y as minLon.
     */
    float minLat, minLon, maxLat, maxLon;
    /**
     * Zoom level at the last paint. A difference from the current zoom triggers shape, scale and
     * overlay recomputation.
     */
    int lastZoom;
    /**
     * Starts true, so the first paint builds every shape. Zoom changes, panning, resizes, label
     * additions and recalculateShapes set it again.
     */
    private boolean needRecalculationOfShapes = true;
    /**
     * When set, the next paintMapView first runs recomputeLegend and then clears the flag.
     */
    private boolean shapesAddedOrRemovedSinceLastRecomputation = false;

    //Stroke
    public final BasicStroke pix1Stroke, pix3Stroke;
    public final BasicStroke normalStroke, normalStroke2;
    /**
     * 5.6 px wide with butt caps and a dash pattern of 8 on, 10 off.
     */
    public final BasicStroke dashedStroke;
    /**
     * 2 px wide with a dash pattern of 3 on, 7 off, starting at phase 0.4.
     */
    public final BasicStroke dashedStroke2;

    //Configuration values
    public static final Font standardFont11pt = new Font("SansSerif", Font.PLAIN, 11);

    /**
     * Re-entry guard: paintComponent returns at once while this is true and only records the
     * request.
     */
    private boolean isDrawing = false;
    /**
     * Records a paint request that arrived while painting; the running pass replays it once it
     * finishes.
     */
    private boolean wasAskedToPaint = false;
    /**
     * True while searchForHitShape runs. mouseReleased ignores clicks during that time.
     */
    private boolean searchesForHitShape = false;

    /**
     * Geographic position of the last left click that was hit-tested. It is set before the search,
     * so listeners can read it during selectLocationID.
     */
    public Point2D.Double clickPoint;

    public static final Color colorTransparent = new Color(0, 0, 0, 0);
    final Color labelBackgroundColor = new Color(100, 100, 100, 200);

    /**
     * Used for the legend text and the scale label. Its size of 13 also sets the legend row
     * height: 13 + 3 = 16 px.
     */
    private final Font foregroundFont = new Font("SansSerif", Font.BOLD, 13);
    public boolean showLegend = true;

    /**
     * Export-only flags. The snapshot methods copy them into the live display flags while
     * exporting.
     */
    private boolean showLegendInExportFile = true;
    private boolean showZoomslidersinExportFile = false;
    private boolean showCopyrightsinExportFile = true;
    public boolean showCopyright = true;
    /**
     * Legend geometry in pixels. recomputeLegend overwrites width and height; the values 40 and 50
     * apply until it first runs.
     */
    private int legendOffsetX = 5;
    private int legendWidth = 40;
    private int legendHeight = 50;
    private int legendOffsetY = 5;
    private DecimalFormat format_percent = new DecimalFormat("##0%");
    /**
     * ArrayList of all listeners which need to be notified on selected IDs
     */
    ArrayList<LocationIDListener> listener = new ArrayList<LocationIDListener>(2);
    /**
     * Pixel length of the scale bar that represents the rounded distance in mapscaleText. 0
     * suppresses the bar.
     */
    private int mapscaleLength;
    /**
     * Translucent white used for the halo drawn behind the scale bar and its text.
     */
    private Color mapScaleBackground = new Color(255, 255, 255, 155);
    private String mapscaleText;
    public boolean showMapScale = true; 
    public boolean showMapscalesinExportFile = true;
    /**
     * Built by recalculateMapScale: leftAnker is the horizontal bar, rightAnker is the tick at its
     * left end, and scaleLine is the tick at its right end.
     */
    public Line2D leftAnker;
    public Line2D rightAnker;
    public Line2D scaleLine;

    public MapViewer() {
        super();

        //set map updater
        initMapUpdateThread();

        //set standard background map
        setBaseLayer(MyOSMTileSource.BaseLayer.MAPNIK_DE.getSource());

        // The list starts with only the divider, so every layer added later through
        // addPaintInfoToLayer is appended after it and drawn as vectors until it is reordered.
        this.layers = new ArrayList<Layer>();
        this.layers.add(layerDivider);

        pix1Stroke = new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        pix3Stroke = new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

        normalStroke = new BasicStroke(3.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        normalStroke2 = new BasicStroke(3.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        dashedStroke = new BasicStroke(5.6f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1, new float[]{8, 10}, 1);
        dashedStroke2 = new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 0, new float[]{3, 7}, 0.4f);
        // 10×10 placeholders that are replaced with panel-sized images on the first resize event.
        backgroundOverlayLayer = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
        imageRasterShapes = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
        imageShowComposition = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);

        // On each resize, all three buffers are reallocated at the new panel size and marked
        // stale.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent ce) {
                super.componentResized(ce);
                //initImage with new size
                BufferedImage newimage = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);

                // setData clips to the new image's bounds, so the old pixels survive where the
                // sizes overlap until the next rebuild repaints them.
                newimage.setData(backgroundOverlayLayer.copyData(null));
                backgroundOverlayLayer = newimage;
                needToAdjustBackgroundOverlay = true;

                BufferedImage newRasterImage = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
                newRasterImage.setData(imageRasterShapes.copyData(null));
                imageRasterShapes = newRasterImage;
                needRecalculationOfShapes = true;


                BufferedImage newShowImage = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
                newShowImage.setData(imageShowComposition.copyData(null));
                imageShowComposition = newShowImage;

                // The scale bar is anchored 20 px above the bottom edge, so its lines must move
                // when the height changes.
                recalculateMapScale();





            }
        });

        initMouseListener();


        // Initial view: latitude 51.0, longitude 9.0 at zoom 6, set through the superclass.
        setZoom(0);
        super.setDisplayPositionByLatLon(51.0, 9.0, 6);




    }

    private void initMouseListener() {
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // Drops clicks that arrive while a previous hit test is still running.
                if (searchesForHitShape) {
                    return;
                }
                // Only the left button hit-tests. When a shape is found, searchForHitShape has
                // already repainted, so the extra repaint is skipped.
                if (e.getButton() == MouseEvent.BUTTON1) {
                    if (searchForHitShape(e.getPoint())) {
                        return;
                    }
                }
                repaint();
            }
        });
    }

    /**
     * The overlay image is built around the map centre rather than shifted with the composition,
     * so a drag marks it for rebuilding at the new centre.
     */
    @Override
    public void mouseDragged(MouseEvent e) {
        super.mouseDragged(e);

        needToAdjustBackgroundOverlay = true;

        repaint();


    }

    /**
     * Hit test over the painted outlines of visible layers in paint order. A click outside the
     * current selection picks the last hit, which is the topmost painted shape. A click inside the
     * selection's outline cycles instead: the hit after the current selection wins, and the first
     * hit is the fallback. With stacked A, B, C and B selected, C is chosen; with C selected, the
     * search wraps to A. Listeners are notified only when the selection changes.
     */
    private boolean searchForHitShape(Point point) {
        // With no listeners, no selection is made, and false lets mouseReleased repaint.
        if (listener.isEmpty()) {
            return false;
        }
        clickPoint = getPosition(point);
        searchesForHitShape = true;

        PaintInfo newSelectedObject = null;
        boolean found = false;
        Layer layerFoundIn = null;
        boolean lastselectedFound = false;
        PaintInfo firstFound = null;
        boolean newPosition = true;
        // A click inside the current selection's outline switches from picking the topmost hit to
        // cycling.
        if (selectedObject != null) {
            Shape outline = selectedObject.getOutlineShape();
            if (outline != null && outline.contains(point)) {
                newPosition = false;
            }
        }
        try {
            for (Layer layer : layers) {
                if (!layer.isVisibleInMap()) {
                    continue;
                }
                // Stops scanning later layers once the cycle target after the current selection
                // has been found.
                if (lastselectedFound && found) {
                    break;
                }
                for (PaintInfo line : layer.getElements()) {
                    if (line == null) {
                        continue;
                    }
                    if (line.isPainted()) {

                        Shape shape = line.getOutlineShape();
                        // In topmost mode each later hit overwrites the earlier one, so the hit
                        // latest in paint order wins.
                        if (shape != null && shape.contains(point)) {
                            if (newPosition) {
                                newSelectedObject = line;
                                layerFoundIn = layer;
                                found = true;
                            } else {
                                //choose object in next position,after selecting the fathest one behind objects.
                                if (firstFound == null) {
                                    // The first hit is remembered so the cycle wraps to it when
                                    // nothing follows the current selection.
                                    firstFound = line;
                                    newSelectedObject = line;
                                    layerFoundIn = layer;
                                }
                                if (line == selectedObject || selectedObject == null) {
                                    lastselectedFound = true;
                                } else if (lastselectedFound) {
                                    found = true;
                                    newSelectedObject = line;
                                    layerFoundIn = layer;
                                    found = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (ConcurrentModificationException e) {
            if (verboseExceptions) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            if (verboseExceptions) {
                e.printStackTrace();
            }
        }
        if (newSelectedObject != null) {
            // Selecting a different object clears all labels, then passes the layer name and
            // element id to every listener.
            if ((selectedObject == null || newSelectedObject != selectedObject) && layerFoundIn != null) {
                selectedObject = newSelectedObject;
                clearLayer(LAYER_KEY_LABEL);
                for (LocationIDListener listener1 : listener) {
                    listener1.selectLocationID(this, layerFoundIn.getName(), newSelectedObject.getId());
                }
            }
            repaint();

            searchesForHitShape = false;
            return true;
        }

        // A miss clears both the selection and the label layer.
        clearLayer(LAYER_KEY_LABEL);
        selectedObject = null;
        repaint();

        searchesForHitShape = false;
        return false;
    }

    /**
     * To add a new PaintInfo to a layer. If the layer with the given key/name
     * does not exists, a new layer will be created with the color of the
     * PaintInfo (magenta if it has none). In order to ensure a certain color,
     * please add a layer first.
     *
     * @param layer Name of the layer
     * @param paintInfo The object to add
     * @return True on Success
     */
    public boolean addPaintInfoToLayer(String layer, PaintInfo paintInfo) {
        // The label key routes to labelLayer. The cast throws ClassCastException for any PaintInfo
        // that is not a LabelPainting.
        if (layer.equals(labelLayer.getKey())) {
            labelLayer.add((LabelPainting) paintInfo);
            needRecalculationOfShapes = true;
            return true;
        }

        // Only the first layer with a matching key receives the element; later layers with the
        // same key are not reached here.
        for (Layer next : layers) {
            if (next.getKey().equals(layer)) {
                next.add(paintInfo);
                return true;
            }
        }
        // A missing key creates a layer coloured from the element, or magenta when it has no
        // colour. The layer is appended at the end, which is after the divider unless the divider
        // was moved.
        Layer layerNew = null;
        if (paintInfo.getColor() == null) {
            layerNew = new Layer(layer, new DoubleColorHolder(Color.magenta, Color.magenta, layer));
        } else {
            layerNew = new Layer(layer, paintInfo.getColor());
        }
        synchronized (layers) {
            layers.add(layerNew);
        }
        layerNew.add(paintInfo);
        return true;

    }

    /**
     * Searches only the ordered layers, not labelLayer, and returns null when no key matches.
     */
    public Layer getLayer(String key) {
        for (Layer layer : layers) {
            if (layer.getKey().equals(key)) {
                return layer;
            }
        }
        return null;
    }


    @Override
    protected void paintComponent(Graphics g) {
        //To prevent painting errors with undeterminated number of threads we use a variable which is only true if one
        // thread is drawing
        if (isDrawing) {
            // The request is not lost: it is replayed after the current pass completes.
            wasAskedToPaint = true;
            return;
        }
        try {
            isDrawing = true;
            wasAskedToPaint = false;
            // During a drag, TilePanel paints the tiles live, and the stored composition is drawn
            // shifted by the drag offset, so shapes follow without being recomputed.
            if (isDragging()) {
                int[] diff = getDragDifference();
                //Paint Map
                super.paintComponent(g);

                // Draw picture on new position
                g.drawImage(imageShowComposition, diff[0], diff[1], this);
            } else if (!needRasterUpdate && !needRecalculationOfShapes && !needToAdjustMap && !needToAdjustBackgroundOverlay && !shapesAddedOrRemovedSinceLastRecomputation) {
                // No dirty flag is set, so the cached frame is copied as is.
                g.drawImage(imageShowComposition, 0, 0, this);
            } else {

                // Full rebuild into the cache. needRasterUpdate is cleared only after paintMapView
                // returns, so a request raised during the rebuild is not lost.
                Graphics2D g2d = imageShowComposition.createGraphics();
                paintMapView(g2d);
                g2d.dispose();
                needRasterUpdate = false;
                g.drawImage(imageShowComposition, 0, 0, this);
            }
            isDrawing = false;
            // The replay uses the same Graphics. It recurses again only if another request arrives
            // during the replay.
            if (wasAskedToPaint) {
                paintComponent(g);
            }
        } catch (Exception e) {
            if (verboseExceptions) {
                e.printStackTrace();
            }
        } finally {
            isDrawing = false;
        }
    }

    /**
     * Builds the update thread but does not start it here. Each loop rebuilds the composition,
     * requests a repaint, then waits on mapUpdateSynchronizer until notified. Exceptions and
     * interrupts are logged, and the loop continues.
     */
    public void initMapUpdateThread() {
        mapUpdateThread = new Thread("MapViewer Update") {
            @Override
            public void run() {
                while (true) {
                    try {
                        if (imageShowComposition != null) {
                            Graphics2D g2d = imageShowComposition.createGraphics();
                            paintMapView(g2d);
                            g2d.dispose();
                            needRasterUpdate = false;
                            repaint();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    synchronized (mapUpdateSynchronizer) {
                        try {
                            mapUpdateSynchronizer.wait();
                        } catch (InterruptedException ex) {
                            Logger.getLogger(MapViewer.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }

            }
        };
    }

    /**
     * Only sets the flag; the rebuild happens on the next paintComponent or update-thread pass.
     */
    public void needMapUpdate() {
        needRasterUpdate = true;
    }

    /**
     * Draws a full frame into g2 in this order: legend sizes if flagged, tile map, view-change
     * checks, overlay image, raster layers, vector layers, selection outline, labels, legend,
     * scale and attribution. Used for the cached composition and directly for PDF export.
     */
    public void paintMapView(Graphics2D g2) {
        if (verboseFunctionHeader) {
            System.out.println(getClass() + "::paintMapView(Graphics2D g)");
        }
        try {
            boolean updateShapes = false;

            // The legend is measured before anything is drawn, so its size is current when it is
            // placed at the end.
            if (shapesAddedOrRemovedSinceLastRecomputation) {
                recomputeLegend(g2);
                shapesAddedOrRemovedSinceLastRecomputation = false;
            }

            try {
                // Errors such as running out of memory while painting tiles are caught here, so
                // shapes and decorations are still drawn.
                paintTileMap(g2);
            } catch (Error e) {
                System.out.println("Could not Paint Background Map");
                e.printStackTrace();
            }

            // Geographic positions of the view corners, used as the visible bounds for
            // needPainting.
            Point2D.Double topLeft = getPosition(new Point(0, 0));
            Point2D.Double bottomRight = getPosition(new Point(getWidth() - 1, getHeight() - 1));

            // Any zoom change invalidates the shape pixel positions, the scale bar distance and
            // the overlay tiles.
            if (lastZoom != super.getZoom()) {
                needRecalculationOfShapes = true;
                recalculateMapScale();
                needToAdjustBackgroundOverlay = true;

            }
            //Does the map needs repainting because of moving?
            boolean verschoben = false;
            // Only the bottom and left edges are compared, as floats. Size changes set
            // needRecalculationOfShapes in the resize listener instead.
            if (minLat != (float) bottomRight.x) {
                verschoben = true;
                if (verbose) {
                    System.out.println(getClass() + ": verschoben in XRichtung: alt " + minLat + " neu: " + bottomRight.x + "\t diff=" + (minLat - bottomRight.x));
                }
            }
            if (minLon != (float) topLeft.y) {
                verschoben = true;
                if (verbose) {
                    System.out.println(getClass() + ": verschoben in YRichtung: alt " + minLon + " neu: " + topLeft.y + "\t diff=" + (minLon - topLeft.y));
                }
            }
            // Only the bottom-right x and the top-left y are compared. When either differs, all
            // four bounds are replaced and shapes are marked for recomputation.
            if (verschoben) {
                if (verbose) {
                    System.out.println(getClass() + ": neue Positionen");
                }
                if (verbose) {
                    System.out.println("alt: " + minLat + "\t" + maxLat + "\t" + minLon + "\t" + maxLon);
                }
                // Narrowed to float, the same precision the comparisons above use.
                minLat = (float) bottomRight.x;
                maxLat = (float) topLeft.x;
                minLon = (float) topLeft.y;
                maxLon = (float) bottomRight.y;
                needRecalculationOfShapes = true;
                if (verbose) {
                    System.out.println("neu: " + minLat + "\t" + maxLat + "\t" + minLon + "\t" + maxLon);
                }
            }
            // Updated after the comparison so that the next pass detects a later zoom change.
            lastZoom = super.getZoom();



            // The overlay image is rebuilt only when flagged; otherwise the previous overlay
            // pixels are reused.
            if (needToAdjustBackgroundOverlay) {
                needToAdjustBackgroundOverlay = false;
                if (verbose) {
                    System.out.println(getClass() + ": needtoAdjustBackgroundOverlay");
                }
                prepareBackgroundOverlay();
            }
            if (paintBackgroundOverlay && !overlayLayers.isEmpty()) {
                // The composite is changed on a copy of g2, so the overlay alpha never affects
                // later drawing.
                Graphics2D g2d = (Graphics2D) g2.create();
                Composite tempC = g2d.getComposite();
                g2d.setComposite(AlphaComposite.SrcOver.derive(backGroundOverlayAlpha));
                g2d.drawImage(backgroundOverlayLayer, 0, 0, this);
                g2d.setComposite(tempC);

            }

            // The flag is moved into a local and cleared at once, so a new request raised while
            // shapes are being drawn survives to the next pass.
            if (needRecalculationOfShapes) {
                updateShapes = true;
                needRecalculationOfShapes = false;
            }
            if (updateShapes) {
                if (verbose) {
                    System.out.println(getClass() + ": prepareShapeImageLayer. ");
                }
                // The raster layers are redrawn only in passes that recompute shapes; other passes
                // reuse the previous raster image.
                Graphics2D rasterGraphics = imageRasterShapes.createGraphics();
                prepareRasterImageLayer(rasterGraphics);
                rasterGraphics.dispose();
            }
            if (!rasterImageIsEmpty) {
                g2.drawImage(imageRasterShapes, 0, 0, this);
            }

            if (verbose) {
                System.out.println(getClass() + ": updateshapes=" + updateShapes);
            }

            // Layers up to the divider are skipped because they are already in imageRasterShapes;
            // the divider itself is empty and is skipped by the isEmpty check.
            boolean skipUntilReachVectorShapes = true;
            try {
                //Paint Shapes
                synchronized (layers) {
                    for (Layer layer : layers) {
                        if (layer.equals(layerDivider)) {
                            skipUntilReachVectorShapes = false;
                        }
                        if (skipUntilReachVectorShapes) {
                            continue;
                        }
                        if (layer.isEmpty() || !layer.isVisibleInMap()) {
                            continue;
                        }

                        // The layer colour is the default. Elements get their own colour only when
                        // the layer is not same-colour-for-all.
                        g2.setColor(layer.getColorHolder().getColor());
                        if (layer.getColorHolder().getStroke() != null) {
                            g2.setStroke(layer.getColorHolder().getStroke());
                        } else {
                            System.err.println("Layer " + layer.getName() + " / " + layer.getColorHolder().getDescription() + "  has no stroke!");
                        }
                        layer.flush();

                        for (PaintInfo pi : layer.getElements()) {
                            try {
                                if (pi == null) {
                                    continue;
                                }
                                // Shapes are recomputed only in update passes and only for
                                // elements that needPainting reports as relevant to the current
                                // bounds. The pixel position comes from getMapX and getMapY of the
                                // reference longitude and latitude.
                                if (updateShapes && pi.needPainting(minLat, minLon, maxLat, maxLon)) {

                                    try {
                                        pi.updateShape(getMapX(pi.getRefLongitude(), false), getMapY(pi.getRefLatitude(), false), zoom, this);
                                    } catch (Exception e) {
                                        System.out.println("Problem with Shape " + pi.toString());
                                        e.printStackTrace();
                                    }
                                }
                                // isPainted, not needPainting, decides drawing, so an element
                                // keeps the shape from its last update between update passes.
                                if (pi.isPainted()) {
                                    if (!layer.isSameColorForAll()) {
                                        g2.setColor(pi.getColor().getColor());
                                    }
                                    pi.paint(g2);
                                }
                            } catch (Exception e) {
                                if (verboseExceptions) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            } catch (ConcurrentModificationException e) {
                if (verboseExceptions) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                if (verboseExceptions) {
                    e.printStackTrace();
                }
            }

            //Highlight selected object
            if (selectedObject != null && selectedObject.getOutlineShape() != null && selectedObject.isPainted()) {
                // The selection is outlined in red at 3 px after every layer. Its shape is
                // refreshed in update passes so the outline matches the current zoom and position.
                if (updateShapes) {
                    try {
                        selectedObject.updateShape(getMapX(selectedObject.getRefLongitude(), false), getMapY(selectedObject.getRefLatitude(), false), zoom, this);
                    } catch (Exception e) {
                        System.out.println("Problem with Shape " + selectedObject.toString() + "\t "+e.getLocalizedMessage());
                    }
                }
                g2.setColor(Color.RED);
                g2.setStroke(pix3Stroke);
                g2.draw(selectedObject.getOutlineShape());
            }

            //Paint Shapes above selected object
            g2.setColor(labelLayer.getColorHolder().getColor());
            // Unlike the layer loop, labels are drawn whenever needPainting is true, independent
            // of isPainted, and above the selection outline.
            for (PaintInfo pi : labelLayer.getElements()) {
                if (pi == null) {
                    continue;
                }
                if (pi.needPainting(minLat, minLon, maxLat, maxLon)) {
                    if (updateShapes) {
                        try {
                            pi.updateShape(getMapX(pi.getRefLongitude(), false), getMapY(pi.getRefLatitude(), false), zoom, this);
                        } catch (Exception e) {
                            System.out.println("Problem with Shape " + pi.toString() + "\t "+e.getLocalizedMessage());
                        }

                    }
                    pi.paint(g2);
                }
            }
            // Offsets per alignment. TOP_LEFT uses x = 35 when zoom controls show and 5 otherwise.
            // TOP_RIGHT with an 800 px panel and a 120 px legend gives x = 800 − 5 − 120 = 675.
            if (showLegend && legend_Alignment != LEGEND_ALIGNMENT.NONE && !legendItems.isEmpty()) {

                //Draw legend
                int orgOffsetX = legendOffsetX;
                if (legend_Alignment == LEGEND_ALIGNMENT.TOP_LEFT) {
                    if (getZoomContolsVisible()) {
                        legendOffsetX = 35;
                    } else {
                        legendOffsetX = 5;
                        legendOffsetY = 5;
                    }
                } else if (legend_Alignment == LEGEND_ALIGNMENT.TOP_CENTER) {
                    legendOffsetY = 5;
                    legendOffsetX = getWidth() / 2 - legendWidth / 2;
                } else if (legend_Alignment == LEGEND_ALIGNMENT.TOP_RIGHT) {
                    legendOffsetY = 5;
                    legendOffsetX = getWidth() - 5 - legendWidth;
                }

                drawLegend(g2, legendOffsetX, legendOffsetY, true);
                // Only legendOffsetX is restored after drawing; the Y offset keeps the value set
                // for the alignment.
                legendOffsetX = orgOffsetX;
            }

            if (showMapScale && mapscaleLength > 0 && leftAnker != null && rightAnker != null && scaleLine != null) {
                // The label starts 5 px right of the right tick, with its baseline at the tick's
                // lower end, 5 px below the bar.
                int x = (int) (scaleLine.getX2() + 5);
                int y = (int) scaleLine.getY2();
                g2.setFont(foregroundFont);
                GlyphVector gv = foregroundFont.createGlyphVector(g2.getFontRenderContext(), mapscaleText);
                g2.setStroke(pix3Stroke);

                // First pass: the lines and a stroked outline of the label are drawn 3 px wide in
                // translucent white, forming a halo.
                g2.setColor(mapScaleBackground);
                g2.draw(leftAnker);
                g2.draw(rightAnker);
                g2.draw(scaleLine);
                // The glyph outline is stroked into an area and filled at the label position,
                // which widens the halo around each letter.
                Shape s = pix3Stroke.createStrokedShape(gv.getOutline());
                AffineTransform org = g2.getTransform();
                g2.translate(x, y);
                g2.fill(s);
                g2.setTransform(org);
                // Second pass: the same lines at 1 px and the text in black, on top of the halo.
                g2.setColor(Color.black);
                g2.setStroke(pix1Stroke);
                g2.draw(leftAnker);
                g2.draw(rightAnker);
                g2.draw(scaleLine);
                g2.drawString(mapscaleText, x, y);
            }





            // Attribution lines stack upward from the bottom-right corner in 12 px rows. With two
            // lines, the first has its baseline at height − 3 and the second at height − 15.
            if (showCopyright && !copyrightItems.isEmpty()) {
                //Paint Text of attributions
                int ypos = getHeight();
                g2.setStroke(pix1Stroke);
                g2.setBackground(Color.WHITE);
                g2.setColor(Color.DARK_GRAY);
                g2.setFont(standardFont11pt);
                for (String str : copyrightItems) {
                    int width = g2.getFontMetrics().stringWidth(str);
                    // clearRect fills with the white background set above, giving each line an
                    // opaque white box 5 px wider than the text.
                    g2.clearRect(getWidth() - width - 4, ypos - 12, width + 5, 12);
                    g2.drawString(str, getWidth() - width - 3, ypos - 3);
                    ypos -= 12;
                }
            }

            // Leaves the 1 px stroke set for whoever draws next with g2.
            g2.setStroke(pix1Stroke);

        } catch (Exception e) {
            if (verboseExceptions) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Neither repaints nor notifies listeners; the outline appears on the next frame rebuild.
     */
    public void setSelectedObject(PaintInfo selectedObject) {
        this.selectedObject = selectedObject;
    }

    /**
     * Measures the legend with the component's current Graphics.
     */
    public void recomputeLegend() {
        recomputeLegend((Graphics2D) getGraphics());
    }

    /**
     * Computes the values needed to draw the legend and recalculates the map
     * scale. IMPORTANT: all colorholder must be set before. Only layers with a
     * description and a visible color are counted.
     *
     * @param g2 Graphics used to measure the descriptions
     */
    public void recomputeLegend(Graphics2D g2) {
        int width = 0;
        int opaqueItems = 0;
        // The scale bar length depends on legendWidth, so it is recalculated with the legend.
        recalculateMapScale();
        try {
            //New items
            for (Layer layer : layers) {
                // New legend entries are appended, so the legend order is the order in which
                // layers first became visible and non-empty.
                if (layer.isVisibleInLegende() && !legendItems.contains(layer) && !layer.isEmpty()) {
                    legendItems.add(layer);
                }
            }
            //Removed items
            for (Iterator<Layer> it = legendItems.iterator(); it.hasNext();) {
                // Layers that are no longer in the paint order are dropped. Layers that only
                // became empty stay listed.
                Layer l = it.next();
                if (!layers.contains(l)) {
                    it.remove();
                }
            }
            // Only entries with a description and a non-transparent colour count toward the size;
            // drawLegend skips the same entries.
            for (Layer layer : legendItems) {
                if (layer != null && layer.getColorHolder().getDescription() != null && layer.getColorHolder().getColor().getAlpha() > 0 && layer.isVisibleInLegende()) {
                    width = Math.max(width, g2.getFontMetrics(foregroundFont).stringWidth(layer.getColorHolder().getDescription()));
                    opaqueItems++;
                }
            }
        } catch (Exception e) {
            if (verboseExceptions) {
                e.printStackTrace();
            }
        }
        // Width is the widest description plus 23 px for the symbol and margins. Height is 16 px
        // per row plus 5, so three rows give 3 × 16 + 5 = 53 px.
        if (opaqueItems == 0) {
            this.legendHeight = 0;
            this.legendWidth = 0;
        } else {
            width += 23;
            this.legendWidth = width;
            this.legendHeight = opaqueItems * (3 + foregroundFont.getSize()) + 5;
        }

        this.needRasterUpdate = true;
    }

    public LabelPainting addLabelPainting(String layer, long id, DoubleColorHolder color, GeoPosition2D position, String... label) {
        LabelPainting lp = new LabelPainting(id, color, position, label);
        if (addPaintInfoToLayer(layer, lp)) {
            return lp;
        }
        return null;
    }

    /**
     * Only the first layer with the key is searched; the result tells whether it held the id. A
     * redraw is flagged even when nothing was removed.
     */
    public boolean remove(String layer, long id) {
        needRasterUpdate = true;
        for (Layer layer1 : layers) {
            if (layer1.getKey().equals(layer)) {
                return layer1.remove(id) != null;
            }
        }
        return false;
    }

    public void clearLayer(String layer) {
        // A null key, an empty key or "all" in any letter case clears every layer and the labels;
        // the layers themselves stay in order and in the legend.
        if (layer == null || layer.isEmpty() || layer.toLowerCase().equals("all")) {
            for (Layer layer1 : layers) {
                layer1.clear();
            }
            labelLayer.clear();
            needRasterUpdate = true;
            return;
        }
        for (Layer layer1 : layers) {
            if (layer1.getKey().equals(layer)) {
                layer1.clear();
            }
        }
        // Labels live outside layers, so their key is handled separately.
        if (layer.equals(labelLayer.getKey())) {
            labelLayer.clear();
        }
        needRasterUpdate = true;
    }

    /**
     * WARNING: The LayerDivider must not be removed.
     *
     * @param layer layer-Key
     */
    public void removeLayer(String layer) {
        // The "all" form empties the paint order, then puts the divider back as its only entry.
        if (layer == null || layer.isEmpty() || layer.toLowerCase().equals("all")) {
            for (Layer layer1 : layers) {
                layer1.clear();
            }
            layers.clear();
            labelLayer.clear();
            layers.add(layerDivider);
            needRasterUpdate = true;
            return;
        }
        // Removing the divider would leave every layer on the raster side with nothing painted as
        // vectors, so its key is ignored.
        if (layer.equals(layerDivider.getKey())) {
            return; //not deletable!
        }
        // Every layer with the key is removed, not just the first. Legend entries for it disappear
        // at the next recomputeLegend.
        for (Iterator<Layer> it = layers.iterator(); it.hasNext();) {
            Layer next = it.next();
            if (next.getKey().equals(layer)) {
                synchronized (layers) {
                    it.remove();
                }
            }
        }
        needRasterUpdate = true;

    }

    /**
     * @param layername key of the layer
     * @return position of the layer in the paint order, -1 if not found
     */
    public int getLayerPaintOrder(String layername) {
        // The index counts the divider too. Right after construction plus one added layer "A", the
        // divider is 0 and "A" is 1.
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).getKey().equals(layername)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A new loader is created for each call, caching tiles under the source's name in the tile
     * cache folder.
     */
    public void setBaseLayer(BackgroundSource source) {
        LocalTileLoader loader = new LocalTileLoader(this, StartParameter.TILE_CACHE, source.getName());
        setTileLoader(loader);

        setTileSource(source);
        recomputeCopyright();
        this.needRasterUpdate = true;
        needMapUpdate();
        repaint();
    }

    /**
     * To be called on load and after the main map is zoomed
     */
    public void recalculateMapScale() {
        // The bar is measured over at least 100 px, or over legendWidth − 20 when that is larger.
        double pixelwidth = this.legendWidth - 20;
        pixelwidth = Math.max(100.0, pixelwidth);
        Point2D.Double start = getPosition(0, 2);
        Point2D.Double ziel = getPosition((int) pixelwidth, 2);

        // Distance in metres along pixel row 2 from x = 0 to x = pixelwidth.
        double distance = getTileSource().getDistanceMeter(start, ziel, false);
        double mperpx = distance / pixelwidth;

        // Rounds the distance down to 1, 2 or 5 times a power of ten: 3400 m gives decimals = 3
        // and zahl = 3, which becomes 2. A leading digit of 6 to 9 becomes 5, 2 to 5 becomes 2,
        // and 1 stays 1.
        int decimals = (int) Math.log10(distance);
        int zahl = (int) (distance / Math.pow(10, decimals));
        //round
        if (zahl > 5) {
            zahl = 5;
        } else if (zahl > 1) {
            zahl = 2;
        }
        // Powers of 1000 and above are shown in km: 3400 m becomes "2 km". Below that, metres are
        // used: 750 m gives 5 × 100 = "500 m".
        if (decimals > 2) {
            this.mapscaleText = (int) (zahl * Math.pow(10, decimals - 3)) + " km";
        } else {
            this.mapscaleText = (int) (zahl * Math.pow(10, decimals)) + " m";
        }
        // Bar length is the rounded distance divided by metres per pixel: 2000 m at 34 m/px gives
        // 58 px.
        this.mapscaleLength = (int) ((zahl * Math.pow(10, decimals)) / mperpx);

        // The bar starts 20 px from the left and sits 20 px above the bottom edge, with ticks
        // reaching 5 px above and below it.
        int x = 20;
        int y = getHeight() - 20;
        this.leftAnker = new Line2D.Double(x, y, x + mapscaleLength, y);
        this.rightAnker = new Line2D.Float(x, y - 5, x, y + 5);
        this.scaleLine = new Line2D.Float(x + mapscaleLength, y - 5, x + mapscaleLength, y + 5);
        this.needRasterUpdate = true;

    }

    public void setShowLegendInExportFile(boolean showLegendInExportFile) {
        this.showLegendInExportFile = showLegendInExportFile;
    }

    public void setShowZoomslidersinExportFile(boolean showZoomslidersinExportFile) {
        this.showZoomslidersinExportFile = showZoomslidersinExportFile;
    }

    public void setShowCopyrightsinExportFile(boolean showCopyrightsinExportFile) {
        this.showCopyrightsinExportFile = showCopyrightsinExportFile;
    }

    public void setShowMapscaleinExportFile(boolean showMapscalesinExportFile) {
        this.showMapscalesinExportFile = showMapscalesinExportFile;
    }

    public boolean isShowLegendInExportFile() {
        return showLegendInExportFile;
    }

    public boolean isShowZoomslidersinExportFile() {
        return showZoomslidersinExportFile;
    }

    public boolean isShowCopyrightsinExportFile() {
        return showCopyrightsinExportFile;
    }

    /**
     * Paints through paintComponent, whose rebuild branch draws the composition image into g2, so
     * the SVG holds the map as an embedded image. If a paint is already running, paintComponent
     * returns without drawing.
     */
    public void createSVGSnapshot(File outputFile) {
        //Paint Map in SVG file
        boolean zoomcontrolvisible = getZoomContolsVisible();
        setZoomContolsVisible(showZoomslidersinExportFile);
        boolean tempCopyright = showCopyright;
        showCopyright = showCopyrightsinExportFile;

        needMapUpdate();
        int temp_legendwidth = legendWidth;
        boolean tempShowLegend = showLegend;
        showLegend = showLegendInExportFile;
        boolean tempMapscale=showMapScale;
        showMapScale=showMapscalesinExportFile;
        try {
            // Vector Graphics2D from the JFreeSVG library, sized to the panel.
            SVGGraphics2D g2 = new SVGGraphics2D(getWidth(), getHeight());
            paintComponent(g2);
            FileWriter fw = new FileWriter(outputFile);
            try (BufferedWriter bw = new BufferedWriter(fw)) {
                bw.write(g2.getSVGDocument());
                bw.flush();
            }
            fw.close();
        } catch (IOException ex) {
            Logger.getLogger(MapViewer.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoClassDefFoundError ex) {
            System.err.println("SVGGraphics2D cannot be used. Library jfreesvg-3.4.jar might be missing. Download and put it into the 'lib' folder");
            ex.printStackTrace();
        } finally {
            // The live display flags are restored even when writing fails.
            setZoomContolsVisible(zoomcontrolvisible);
            showLegend = tempShowLegend;
            this.legendWidth = temp_legendwidth;
            showCopyright = tempCopyright;
            showMapScale=tempMapscale;
            needMapUpdate();
        }
    }

    public void createPDFSnapshot(File outputFile) {
        // The page has the panel's pixel size and zero margins, so one pixel maps to one PDF unit.
        Rectangle rect = new Rectangle(0, 0, getWidth(), getHeight());
        Document document = new Document(rect, 0, 0, 0, 0);

        boolean zoomcontrolvisible = getZoomContolsVisible();
        setZoomContolsVisible(showZoomslidersinExportFile);
        boolean tempCopyright = showCopyright;
        showCopyright = showCopyrightsinExportFile;
        int temp_legendwidth = legendWidth;
        boolean tempShowLegend = showLegend;
        showLegend = showLegendInExportFile;
        boolean tempMapscale=showMapScale;
        showMapScale=showMapscalesinExportFile;
        legendWidth += 4;
        // Forces every shape to be recomputed, because this export paints straight through
        // paintMapView without the cache.
        needRecalculationOfShapes = true;
        DecimalFormat df = new DecimalFormat("#.0");
        PdfWriter writer;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(outputFile);
            writer = PdfWriter.getInstance(document, out);

            // Scale metadata. At 2.5 m/px across 800 px, the width line reads "West - East :
            // 2000.0m : 2.5m/px ; 800px".
            String width = "West - East : " + df.format(getMeterPerPixelHorizontal() * getWidth()) + "m : " + df.format(getMeterPerPixelHorizontal()) + "m/px ; " + getWidth() + "px";
            String height = "North-South : " + df.format(getMeterPerPixelVertical() * getHeight()) + "m :" + df.format(getMeterPerPixelVertical()) + "m/px ; " + getHeight() + "px";
            document.addKeywords(width + "\n" + height);
            document.addCreator("RGIS " + new GregorianCalendar(Locale.GERMANY).getTime());
            document.addHeader("Widthscale", width);
            document.addHeader("Heightscale", height);

            document.open();
            PdfContentByte cb = writer.getDirectContent();

            // An empty template is added at the origin; the map itself is drawn through the
            // PdfGraphics2D below.
            PdfTemplate tp = cb.createTemplate(getWidth(), getHeight());
            cb.addTemplate(tp, 0f, 0f);
            // Painting with paintMapView directly sends vector drawing commands to the PDF, and
            // the legend is measured with this Graphics' font metrics.
            Graphics2D g2d = new PdfGraphics2D(cb, rect.getWidth(), rect.getHeight());
            recomputeLegend(g2d);
            paintMapView(g2d);
            g2d.dispose();

            // The document is closed before the writer, which finishes writing the PDF content.
            document.close();
            writer.close();

        } catch (Exception e) {
            // Any failure is shown to the user in a dialog instead of being thrown.
            JOptionPane.showMessageDialog(this, e.getMessage());
        } finally {
            setZoomContolsVisible(zoomcontrolvisible);
            showLegend = tempShowLegend;
            this.legendWidth = temp_legendwidth;
            showCopyright = tempCopyright;
            showMapScale=tempMapscale;
            // A failed export leaves the file open otherwise; closing it twice does no harm.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Paints into a new ARGB image through the same path as the screen. The flags are restored
     * before the file is written, so an IOException from ImageIO reaches the caller only after
     * restoration.
     */
    public void createPNGSnapshot(File outputFile) throws IOException {
        //add Slider option
        boolean zoomcontrolvisible = getZoomContolsVisible();
        setZoomContolsVisible(showZoomslidersinExportFile);
        boolean tempShowLegend = showLegend;
        showLegend = showLegendInExportFile;
        boolean tempCopyright = showCopyright;
        showCopyright = showCopyrightsinExportFile;
        boolean tempMapscale=showMapScale;
        showMapScale=showMapscalesinExportFile;

        BufferedImage image = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = image.createGraphics(); // gets a Graphics2D object
        needMapUpdate();
        paintComponent(g2);
        g2.dispose();
        //add Slider option correct
        setZoomContolsVisible(zoomcontrolvisible);
        showLegend = tempShowLegend;
        showCopyright = tempCopyright;
        showMapScale=tempMapscale;
        needMapUpdate();

        ImageIO.write(image, "PNG", outputFile); // stores the graphics image into the file
    }

    public static double getBrightness(Color color) {
        // Weighted mean with red counted twice, green three times and blue once, each divided by
        // about 6. White gives 1530 × 0.1667 ≈ 255, and black gives 0.
        return (color.getRed() + color.getRed() + color.getBlue()
                + color.getGreen() + color.getGreen() + color.getGreen()) * 0.1667;
    }

    /**
     * @return the legendItems
     */
    public ArrayList<Layer> getLegendItems() {
        // Returns the live list, not a copy.
        return legendItems;
    }

    /**
     * @return the layers
     */
    public ArrayList<Layer> getLayers() {
        // Returns the live list, so callers change the paint order directly.
        return layers;
    }

    /**
     * Causes all shapes to be generated new next time paintComponent(Graphics)
     * is called. Call this, if a colorholder has been updated, a painting has
     * been added or removed or colors/shapes have been modified anyhow.
     */
    public void recalculateShapes() {
        if (verboseFunctionHeader) {
            System.out.println("recalculateShapes()");
        }

        // Flags the shapes and measures the legend with the component's current Graphics.
        needRecalculationOfShapes = true;
        recomputeLegend((Graphics2D) getGraphics());

    }

    public void recalculateShapes(Graphics2D g2) {
        if (verboseFunctionHeader) {
            System.out.println("recalculateShapes(Graphics2D g2)");
        }

        needRecalculationOfShapes = true;
        recomputeLegend(g2);

    }

    /**
     * The same listener is never added twice.
     */
    public void addListener(LocationIDListener idlistener) {
        if (!listener.contains(idlistener)) {
            listener.add(idlistener);
        }
    }

    @Override
    public void selectLocationID(Object source, String layerName, long id) {
    }

    @Override
    public void tileLoadingFinished(RTile tile, boolean loaded) {
        if (verboseFunctionHeader) {
            System.out.println("tileLoadingFinished(" + tile + ", " + loaded + ")");
        }

        // New tiles may belong to the base map or an overlay, so both are marked for redrawing.
        super.tileLoadingFinished(tile, loaded);
        this.needToAdjustMap = true;
        this.needToAdjustBackgroundOverlay = true;
        repaint();
    }

    public void clearListener() {
        listener.clear();
    }

    public void removeListener(LocationIDListener idlistener) {
        listener.remove(idlistener);
    }

    /**
     * @return the list of overlay layers which are painted in the
     * BackgroundOverlay
     */
    public ArrayList<OverlayLayer> getWMSLayers() {
        return overlayLayers;
    }

    public void addOverlayLayer(OverlaySource source) {
        OverlayLayer layer = null;
        synchronized (overlayLayers) {
            // An overlay is reused when its source equals the given one, so adding the same source
            // twice keeps a single layer.
            for (OverlayLayer wmsLayer : overlayLayers) {
                if (wmsLayer.getSource().equals(source)) {
                    layer = wmsLayer;
                    break;
                }
            }
            if (layer == null) { // not found
                //create new layer from source
                LocalWMSTileLoader loader = new LocalWMSTileLoader(this, StartParameter.TILE_CACHE, source.getName(), source);
                // A null legend image leads to a message naming the local file and the first
                // legend URL, and only when the source lists URLs.
                BufferedImage bi = loader.getLegendeImage();

                if (bi == null) {
                    String[] urls = source.getLegendeUrl();
                    if (urls != null) {
                        JOptionPane.showMessageDialog(this, "Legende could not be found at \n" + loader.getLegendeFile().getAbsolutePath() + "\n nor at\n"+source.getLegendeUrl()[0], "No legende image available.", JOptionPane.INFORMATION_MESSAGE);
                    }

                }
                // Each overlay gets its own in-memory tile cache with size 100.
                MemoryTileCache cache = new MemoryTileCache();
                cache.setCacheSize(100);

                layer = new OverlayLayer(bi, cache, loader, source);
                this.overlayLayers.add(layer);
                needToAdjustBackgroundOverlay = true;
            }
        }
        recomputeCopyright();
        // Overlay drawing is turned on or off according to whether any overlay remains.
        paintBackgroundOverlay = !this.overlayLayers.isEmpty();
        repaint();
    }

    void removeOverlayLayer(OverlaySource source) {
        synchronized (overlayLayers) {
            for (Iterator<OverlayLayer> it = overlayLayers.iterator(); it.hasNext();) {
                OverlayLayer l = it.next();
                // Matches by name rather than by source equality and removes every overlay with
                // that name.
                if (l.getName().equals(source.getName())) {
                    needToAdjustBackgroundOverlay = true;
                    it.remove();
                }
            }
        }
        recomputeCopyright();
        paintBackgroundOverlay = !this.overlayLayers.isEmpty();
        repaint();
    }

    /**
     * Redraws all visible overlays into the cleared overlay image. For each overlay, tiles are
     * drawn in a square spiral that starts at the tile under the map centre and takes runs of 1,
     * 1, 2, 2, 3, 3 … tiles. The spiral ends after a round of four runs draws nothing. A tile that
     * is not loaded yet counts as not drawn, and tileLoadingFinished schedules another rebuild.
     */
    protected void prepareBackgroundOverlay() {
        if (verboseFunctionHeader) {
            System.out.println(getClass() + "::prepareBackgroundOverlay()");
        }
        Graphics2D g = backgroundOverlayLayer.createGraphics();

        // The whole overlay image is reset to transparent before any overlay tile is drawn.
        g.setBackground(colorTransparent);
        g.clearRect(0, 0, backgroundOverlayLayer.getWidth(), backgroundOverlayLayer.getHeight());

        for (OverlayLayer wmsLayer : this.overlayLayers) {
            if (!wmsLayer.isVisible()) {
                continue;
            }

            //compute image from wmslayer
            //Image display start point
            int tilesize = wmsLayer.getSource().getTileSize();

            // center holds the map centre in map pixels. With tilesize 256 and center.x = 1000,
            // the tile column is 3 and the offset within the tile is 232.
            int tilex = (int) (center.x / tilesize);
            int tiley = (int) (center.y / tilesize);
            //Offset within tile where the center point is located
            int off_x = (int) (center.x % tilesize);
            int off_y = (int) (center.y % tilesize);

            int w2 = getWidth() / 2;
            int h2 = getHeight() / 2;
            //posx/posy is the upper left corner of the center tile
            int posx = w2 - off_x;
            // Continuing that example on an 800 px wide panel, the centre tile's left edge is at
            // 400 − 232 = 168.
            int posy = h2 - off_y;
            int diff_left = off_x;
            int diff_right = tilesize - off_x;
            int diff_top = off_y;
            int diff_bottom = tilesize - off_y;
            // The starting direction depends on which edges of the centre tile lie closer to the
            // centre. With offset 232 of 256, the right edge is nearer, so start_left is false.
            boolean start_left = diff_left < diff_right;
            boolean start_top = diff_top < diff_bottom;
            int iMove;
            //get first image step
            if (start_top) {
                if (start_left) {
                    iMove = 2;
                } else {
                    iMove = 3;
                }
            } else {
                if (start_left) {
                    iMove = 1;
                } else {
                    iMove = 0;
                }

            }

            //display bounds for drawing
            int x_min = -tilesize;
            // A tile is drawn only when its top-left corner lies between −tilesize and the panel
            // size, which covers tiles that partly overlap the panel.
            int y_min = -tilesize;
            int x_max = getWidth();
            int y_max = getHeight();

            boolean painted = true;
            int x = 0;
            // Each overlay's own alpha is applied as it is drawn into the overlay image.
            g.setComposite(AlphaComposite.SrcOver.derive(wmsLayer.getAlpha()));
            //paint tiles in a spiral around the center tile until no tile is painted anymore
            while (painted) {


                //prepare 4 directions
                painted = false;
                // The run length grows on every second direction change, producing the 1, 1, 2, 2,
                // 3, 3 … pattern.
                for (int i = 0; i < 4; i++) {
                    if (i % 2 == 0) {
                        x++;
                    }
                    for (int j = 0; j < x; j++) {
                        if (x_min <= posx && posx <= x_max && y_min <= posy && posy <= y_max) {
                            RTile tile = getTile(tilex, tiley, zoom, wmsLayer);
                            if (tile != null && tile.loaded) {
                                painted = true;
                                // For sources without a transparent background, the background
                                // colour is made transparent first so lower layers show through.
                                if (!wmsLayer.getSource().hasTransparentBackground()) {
                                    BufferedImage bi = makeColorTransparent(tile.getImage(), wmsLayer.getSource().backgroundColor());
                                    g.drawImage(bi, posx, posy, this);
                                } else {
                                    g.drawImage(tile.getImage(), posx, posy, this);
                                }
                            }
                        }
                        Point p = move[iMove];
                        posx += p.x * tilesize;
                        posy += p.y * tilesize;
                        tilex += p.x;
                        tiley += p.y;
                    }
                    iMove = (iMove + 1) % move.length;
                }
            }
        }
        g.dispose();
    }

    private void prepareRasterImageLayer(Graphics2D g2) {
        if (verboseFunctionHeader) {
            System.out.println(getClass() + "::prepareRasterImageLayer(Graphics2D g2)");
        }
        // The raster image is fully cleared, so layers that became hidden or empty disappear.
        g2.setBackground(colorTransparent);
        g2.clearRect(0, 0, imageRasterShapes.getWidth(), imageRasterShapes.getHeight());
        {

            boolean paintedOnRaster = false;
            try {
                synchronized (layers) {
                    for (Layer layer : layers) {
                        // Reaching the divider ends the raster pass; everything after it is drawn
                        // as vectors in paintMapView.
                        if (layer.equals(layerDivider)) {
                            //layers behind the divider are painted as vector shapes
                            rasterImageIsEmpty = !paintedOnRaster;
                            return;
                        }
                        if (layer.isEmpty() || !layer.isVisibleInMap()) {
                            continue;
                        }
                        g2.setColor(layer.getColorHolder().getColor());


                        if (layer.getColorHolder().getStroke() == null) {
                            System.err.println("Layer " + layer.getName() + " / " + layer.getColorHolder().getDescription() + "  has no stroke!");
                        }
                        g2.setStroke(layer.getColorHolder().getStroke());

                        for (PaintInfo pi : layer.getElements()) {
                            // Shapes here are updated in every raster pass, which paintMapView
                            // runs only when shapes need recalculation.
                            if (pi.needPainting(minLat, minLon, maxLat, maxLon)) {
                                try {
                                    pi.updateShape(getMapX(pi.getRefLongitude(), false), getMapY(pi.getRefLatitude(), false), zoom, this);
                                } catch (Exception e) {
                                    System.out.println("Image draw problem with Shape " + pi.toString());
                                }
                            }
                            if (pi.isPainted()) {
                                pi.paint(g2);
                            }
                        }
                        // Set once any visible, non-empty layer before the divider has been
                        // processed, even if none of its elements is currently painted.
                        paintedOnRaster = true;
                    }
                }
            } catch (ConcurrentModificationException e) {
                if (verboseExceptions) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                if (verboseExceptions) {
                    e.printStackTrace();
                }
            }
            rasterImageIsEmpty = !paintedOnRaster;
        }
    }

    public void needToAdjustBackgroundOverlay() {
        this.needToAdjustBackgroundOverlay = true;
    }

    /**
     *
     * @return Alpha value of painted overlays
     */
    public float getBackGroundOverlayAlpha() {
        return backGroundOverlayAlpha;
    }

    /**
     * @param backGroundOverlayAlpha Alpha value of painted overlays
     */
    public void setBackGroundOverlayAlpha(float backGroundOverlayAlpha) {
        this.backGroundOverlayAlpha = backGroundOverlayAlpha;
    }

    /**
     * Returns a copy of im with every pixel of colorToTransparent made fully transparent, or null
     * for a null image. The copy has the size of im and an alpha channel.
     */
    public BufferedImage makeColorTransparent(BufferedImage im, final Color colorToTransparent) {
        if (im == null) {
            return null;
        }
        ImageFilter filter = new RGBImageFilter() {
            // The color we are looking for... Alpha bits are set to opaque
            public int markerRGB = colorToTransparent.getRGB() | 0xFF000000;

            @Override
            public final int filterRGB(int x, int y, int rgb) {
                // Alpha is forced to opaque on both sides, so only the RGB values are compared. A
                // white pixel with any alpha matches white and becomes 0x00FFFFFF: transparent,
                // with its colour bits kept.
                if ((rgb | 0xFF000000) == markerRGB) {
                    // Mark the alpha bits as zero - transparent
                    return 0x00FFFFFF & rgb;
                } else {
                    // nothing to do
                    return rgb;
                }
            }
        };

        // The filter runs through the AWT producer chain, and the result is drawn into a new ARGB
        // image so the caller gets a BufferedImage.
        ImageProducer ip = new FilteredImageSource(im.getSource(), filter);
        Image image = Toolkit.getDefaultToolkit().createImage(ip);
        BufferedImage bi = new BufferedImage(im.getWidth(), im.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = bi.createGraphics();
        g2.drawImage(image, 0, 0, this);
        g2.dispose();

        return bi;
    }

    public void recomputeCopyright() {
        if (verboseFunctionHeader) {
            System.out.println(getClass() + "::recomputeCopyright()");
        }
        copyrightItems.clear();
        // drawPlaneColorBackground is inherited; when it is set, no tile map is shown, so the base
        // source's attribution is left out.
        if (!drawPlaneColorBackground) {
            copyrightItems.add(getTileSource().getCopyright());
        }
        for (OverlayLayer wmsLayer : overlayLayers) {
            String copyright = wmsLayer.getSource().getCopyright();
            // Overlays that share an attribution text contribute it only once.
            if (copyrightItems.contains(copyright)) {
                continue;
            }
            copyrightItems.add(copyright);
        }


    }

    /**
     * Exposes the re-entry guard of paintComponent.
     */
    public boolean isDrawing() {
        return isDrawing;
    }

    /**
     * Centers on the bounding box of the reference points of all visible layers, labels excluded.
     * It then zooms in from level 0 to the last level before the first one whose visible span is
     * smaller than the box. The height test applies from level 0, the width test from level 2. If
     * no level qualifies, the view stays at level 17.
     */
    public void zoomToFitLayer() {

        // If no visible layer has elements, the bounds stay infinite and the midpoint computed
        // below is NaN.
        double minLatTemp = Double.POSITIVE_INFINITY;
        double maxLatTemp = Double.NEGATIVE_INFINITY;
        double minLonTemp = Double.POSITIVE_INFINITY;
        double maxLonTemp = Double.NEGATIVE_INFINITY;


        for (Layer layer : layers) {

            if (layer == null) {
                continue;
            }
            if (!layer.isVisibleInMap()) {
                continue;
            }
            for (PaintInfo e : layer.getElements()) {
                if (e != null) {
                    minLatTemp = Math.min(minLatTemp, e.getRefLatitude());
                    maxLatTemp = Math.max(maxLatTemp, e.getRefLatitude());
                    minLonTemp = Math.min(minLonTemp, e.getRefLongitude());
                    maxLonTemp = Math.max(maxLonTemp, e.getRefLongitude());
                }

            }
        }
        double midLat = (minLatTemp + maxLatTemp) * 0.5;
        double midLon = (minLonTemp + maxLonTemp) * 0.5;

        // The latitude span is compared with the view's x span and the longitude span with its y
        // span, matching the x/y layout of getPosition used in paintMapView.
        double width = maxLatTemp - minLatTemp;
        double height = maxLonTemp - minLonTemp;

        // Levels are tried from 0 to 17. The first level whose view is smaller than the box sends
        // the view back one level and ends the search.
        for (int i = 0; i < 18; i++) {
            setDisplayPositionByLatLon(midLat, midLon, i);
            Point2D.Double topleft = getPosition(0, 0);
            Point2D.Double botright = getPosition(getWidth() - 1, getHeight() - 1);
            double nwidth = Math.abs(botright.getX() - topleft.getX());
            double nheight = Math.abs(botright.getY() - topleft.getY());
            if ((i > 1 && nwidth < width) || nheight < height) {
                setDisplayPositionByLatLon(midLat, midLon, i - 1);
                break;
            }
        }

    }

    /**
     *
     * @param layer Layer to retrieve the element
     * @param x x position to draw the element
     * @param y y position to draw the element
     * @param radius half size of the symbol
     * @param g Graphics2D
     */
    public void drawLegendItem(Layer layer, int x, int y, int radius, Graphics2D g) {
        // restrict lineStroke to max
        BasicStroke bs = layer.getColorHolder().getLegendeStroke();
        // The symbol's line width is capped at half the radius: with radius 5, a 4 px stroke
        // becomes 2.5 px, keeping caps, joins and dashes.
        if (bs.getLineWidth() > radius / 2.0f) {
            bs = new BasicStroke(radius / 2f, bs.getEndCap(), bs.getLineJoin(), bs.getMiterLimit(), bs.getDashArray(), bs.getDashPhase());
        }

        g.setColor(layer.getColorHolder().getTilingColor());
        g.setStroke(bs);

        // The layer's first element decides the symbol shape; an empty layer gets a plain line.
        PaintInfo element = null;
        if (layer.getElements() != null && layer.getElements().length > 0) {
            element = layer.getElements()[0];
        }

        if (element == null) {
            g.drawLine(x - radius, y, x + radius, y);

        } else if (element instanceof NodePainting) {
            NodePainting np = (NodePainting) element;
            // Node symbols use the node radius but at most 5 px, giving a circle or square up to
            // 11 px across.
            float legenderadius = Math.min(5f, np.radius); //use maximum 5 pixel radius
            if (np.isRoundShape()) {
                g.draw(new Ellipse2D.Float(x - legenderadius, y - legenderadius, legenderadius + legenderadius + 1, legenderadius + legenderadius + 1));

            } else {
                g.draw(new Rectangle2D.Float(x - legenderadius, y - legenderadius, legenderadius + legenderadius + 1, legenderadius + legenderadius + 1));
            }
        } else if (element.getClass().equals(LinePainting.class)) {
            g.drawLine(x - radius, y, x + radius, y);
        } else if (element.getClass().equals(ArrowPainting.class)) {
            // Arrows are drawn as a shaft in the layer stroke plus a 1 px head running from the
            // centre to the right end.
            g.setStroke(bs);
            g.drawLine(x - radius, y, x + radius, y);
            g.setStroke(pix1Stroke);
            g.drawLine(x, y - radius, x + radius, y);
            g.drawLine(x, y + radius, x + radius, y);
        } else if (element instanceof AreaPainting) {
            AreaPainting ap = (AreaPainting) element;
            g.setStroke(bs);
            // The fill rectangle is inset by half the stroke width, so the outline stays within
            // the 2 × radius + 1 box: radius 5 with a 2.5 px stroke gives an 8.5 px square.
            float sr = bs.getLineWidth() / 2;
            Rectangle2D.Float rect = new Rectangle2D.Float(x - radius + sr, y - radius + sr, (radius + radius + 1) - sr - sr, (radius + radius + 1) - sr - sr);
            g.setColor(ap.getColor().getFillColorTiling());
            g.fill(rect);
            g.setColor(ap.getColor().getTilingColor());
            g.draw(rect);

        } else {
            //fallback for other paintings
            g.fillRect(x - radius, y - radius, radius + radius + 1, radius + radius + 1);
        }
    }

    /**
     * Moves the layer with the given key to the bottom of the map
     */
    public void setLayerToBottom(String layerKey) {

        // Every layer with the key is removed and only the last match is kept. An unknown key
        // creates a layer with a null colour holder. Moving the divider with this method changes
        // which layers are rasterized.
        synchronized (layers) {
            Layer l = null;
            for (Iterator<Layer> it = layers.iterator(); it.hasNext();) {
                Layer temp = it.next();
                if (temp.getKey().equals(layerKey)) {
                    l = temp;
                    it.remove();
                }
            }
            if (l == null) { //not found, create new one
                l = new Layer(layerKey, null);
            }
            layers.add(0, l);
        }

    }

    /**
     * Moves the layer with the given key to the top of the map
     */
    public void setLayerToTop(String layerKey) {
        synchronized (layers) {
            Layer l = null;
            for (Iterator<Layer> it = layers.iterator(); it.hasNext();) {
                Layer temp = it.next();
                if (temp.getKey().equals(layerKey)) {
                    l = temp;
                    it.remove();
                }
            }
            if (l == null) { //not found, create new one
                l = new Layer(layerKey, null);
            }
            // Appended last, so the layer is painted after all others.
            layers.add(l);
        }

    }

    /**
     * @param layerBelow layerKey to be moved before layerAbove
     * @param layerAbove layerkey to identify the layer hovering the other
     * (where it should be put).
     */
    public void setLayerBelow(String layerBelow, String layerAbove) {
        // Every layer with the lower key is removed first, so an earlier index of layerAbove is
        // found correctly in the second scan.
        synchronized (layers) {

            Layer l = null;
            for (ListIterator<Layer> it = layers.listIterator(); it.hasNext();) {
                Layer temp = it.next();
                if (temp.getKey().equals(layerBelow)) {
                    l = temp;
                    it.remove();
                }
            }
            if (l == null) { //not found, create new one
                l = new Layer(layerBelow, null);
            }
            // Inserts directly before the first layer with the upper key. If there is none, the
            // layer goes to index 0 and is painted first.
            for (ListIterator<Layer> it = layers.listIterator(); it.hasNext();) {
                Layer temp = it.next();
                if (temp.getKey().equals(layerAbove)) {
                    it.previous();
                    it.add(l);
                    return;
                }
            }

            //not found?
            layers.add(0, l);
        }


    }

    private void drawLegend(Graphics2D g2, int legendOffsetX, int legendOffsetY,boolean symbolsFirst) {
        try {
            g2.setStroke(pix1Stroke);

            // Each row is 16 px for the 13 pt font, matching the height computed in
            // recomputeLegend.
            int rowheight = foregroundFont.getSize() + 3;
            g2.setBackground(Color.white);
            // The legend box is cleared to white and framed with four 1 px black lines set 1 px
            // inside its edges.
            g2.clearRect(legendOffsetX, legendOffsetY, legendWidth + 1, legendHeight + 1);
            g2.setColor(Color.black);
            g2.drawLine(legendOffsetX + 1, legendOffsetY + 1, legendOffsetX + legendWidth - 1, legendOffsetY + 1);
            g2.drawLine(legendOffsetX + 1, legendOffsetY + legendHeight - 1, legendOffsetX + legendWidth - 1, legendOffsetY + legendHeight - 1);
            g2.drawLine(legendOffsetX + 1, legendOffsetY + 1, legendOffsetX + 1, legendOffsetY + legendHeight - 1);
            g2.drawLine(legendOffsetX + legendWidth - 1, legendOffsetY + 1, legendOffsetX + legendWidth - 1, legendOffsetY + legendHeight - 1);

            int i = 0;
            g2.setFont(foregroundFont);
            // The skip rules match the counting in recomputeLegend, so the number of drawn rows
            // fits legendHeight.
            for (Layer layer : legendItems) {
                if (layer == null || !layer.isVisibleInLegende()) {
                    continue;
                }
                ColorHolder holder = layer.getColorHolder();
                if (holder == null || holder.getDescription() == null) {
                    continue;
                }
                if (holder.getColor().getAlpha() == 0) {
                    continue; // invisible element
                }
                g2.setColor(Color.black);
// With symbolsFirst, the symbol is centred 10 px from the left and the text starts at 19 px.
// Otherwise the text starts at 4 px and the symbol sits 9 px from the right edge.
if (symbolsFirst) {
                g2.drawString(holder.getDescription(), legendOffsetX + 19, legendOffsetY + 2 + foregroundFont.getSize() + rowheight * i);
                drawLegendItem(layer, legendOffsetX + 10, legendOffsetY + 9 + rowheight * i, 5, g2);
}else{
                g2.drawString(holder.getDescription(), legendOffsetX + 4, legendOffsetY + 2 + foregroundFont.getSize() + rowheight * i);
                drawLegendItem(layer, legendOffsetX + legendWidth -9, legendOffsetY + 10 + rowheight * i, 5, g2);
            
}
                i++;
            }
        } catch (Exception e) {
            if (verboseExceptions) {
                e.printStackTrace();
            }
        }
    }
}
