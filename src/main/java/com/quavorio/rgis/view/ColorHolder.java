package com.quavorio.rgis.view;

import com.quavorio.rgis.view.filter.views.ColorListener;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.ArrayList;

/**
 * The colour, stroke and legend description shared by the paintings of a layer. Listeners are
 * told on every colour change.
 */
public class ColorHolder {

    protected Color color;
    protected ArrayList<ColorListener> listener = new ArrayList<ColorListener>(1);
    private String description;
    private BasicStroke stroke = new BasicStroke(1);

    public ColorHolder(Color color) {
        this.color = color;
    }

    public ColorHolder(Color color, String description) {
        this.color = color;
        this.description = description;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
        for (ColorListener l : listener) {
            l.changedColor();
        }
    }

    /**
     * @return the colour with alpha forced to 255, computed when asked, since subclasses write
     * color directly
     */
    public Color getTilingColor() {
        return new Color(color.getRed(), color.getGreen(), color.getBlue());
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public BasicStroke getStroke() {
        return stroke;
    }

    public void setStroke(BasicStroke stroke) {
        this.stroke = stroke;
    }

    /**
     * @return the stroke the legend draws this holder's symbol with
     */
    public BasicStroke getLegendeStroke() {
        return stroke;
    }

    public void addColorListener(ColorListener colorListener) {
        listener.add(colorListener);
    }
}
