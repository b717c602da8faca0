package com.quavorio.rgis.view.shapes;

import com.quavorio.rgis.view.ColorHolder;

import java.awt.Color;
import java.util.LinkedHashMap;

/**
 * A named collection of paintings, kept by id in the order they were added, sharing one
 * ColorHolder whose description is the legend text.
 */
public class Layer {

    private final String key;
    private ColorHolder colorHolder;
    /**
     * True while the layer, made without a holder, waits for its first element's holder.
     */
    private boolean holderFromFirstElement;
    private boolean visibleInMap = true;
    private boolean visibleInLegende = true;
    private boolean sameColorForAll = true;
    private final LinkedHashMap<Long, PaintInfo> elements = new LinkedHashMap<Long, PaintInfo>();
    /**
     * The array handed out by getElements. It is replaced, never changed, so a caller may iterate
     * it while other threads add or remove elements.
     */
    private PaintInfo[] snapshot = new PaintInfo[0];
    private boolean snapshotOutdated = false;

    /**
     * @param key the key the layer is found by
     * @param colorHolder the colour of the layer; with null the first element's holder is taken,
     * and a magenta holder described by the key stands in until then
     */
    public Layer(String key, ColorHolder colorHolder) {
        this.key = key;
        this.colorHolder = colorHolder;
        if (colorHolder == null) {
            this.holderFromFirstElement = true;
            this.colorHolder = new ColorHolder(Color.magenta, key);
        }
    }

    /**
     * @return a new empty layer that marks the split between the raster layers before it and the
     * vector layers after it
     */
    public static Layer LAYERDIVIDER() {
        return new Layer("LAYERDIVIDER", new ColorHolder(Color.lightGray, "---- above: vector shapes / below: raster image ----"));
    }

    public String getKey() {
        return key;
    }

    /**
     * @return the key
     */
    public String getName() {
        return key;
    }

    /**
     * @return the legend text, the description of the colour holder
     */
    public String getLabel() {
        return colorHolder.getDescription();
    }

    /**
     * Sets the legend text, the description of the colour holder.
     */
    public void setLabel(String label) {
        colorHolder.setDescription(label);
    }

    public boolean isVisibleInMap() {
        return visibleInMap;
    }

    public void setVisibleInMap(boolean visibleInMap) {
        this.visibleInMap = visibleInMap;
    }

    public boolean isVisibleInLegende() {
        return visibleInLegende;
    }

    public void setVisibleInLegende(boolean visibleInLegende) {
        this.visibleInLegende = visibleInLegende;
    }

    public ColorHolder getColorHolder() {
        return colorHolder;
    }

    /**
     * Adds the painting, replacing an element with the same id in its place. A painting without a
     * holder leaves the stand-in until one with a holder comes, and paints in the layer's colour.
     */
    public synchronized void add(PaintInfo paintInfo) {
        if (holderFromFirstElement && paintInfo.getColor() != null) {
            holderFromFirstElement = false;
            colorHolder = paintInfo.getColor();
        }
        if (paintInfo.getColor() != null && paintInfo.getColor() != colorHolder) {
            sameColorForAll = false;
        }
        elements.put(paintInfo.getId(), paintInfo);
        snapshotOutdated = true;
    }

    /**
     * @return the removed element, null if none had the id
     */
    public synchronized PaintInfo remove(long id) {
        PaintInfo removed = elements.remove(id);
        if (removed != null) {
            snapshotOutdated = true;
        }
        return removed;
    }

    public synchronized void clear() {
        elements.clear();
        sameColorForAll = true;
        snapshotOutdated = true;
    }

    public synchronized boolean isEmpty() {
        return elements.isEmpty();
    }

    /**
     * @return the elements in the order they were added, as an array that later changes leave
     * untouched
     */
    public synchronized PaintInfo[] getElements() {
        flush();
        return snapshot;
    }

    /**
     * Brings the array of getElements up to date with the elements added and removed since.
     */
    public synchronized void flush() {
        if (snapshotOutdated) {
            snapshot = elements.values().toArray(new PaintInfo[elements.size()]);
            snapshotOutdated = false;
        }
    }

    /**
     * @return false once an element has been added with a holder other than the layer's, until
     * the layer is cleared
     */
    public boolean isSameColorForAll() {
        return sameColorForAll;
    }
}
