/*
 * Holds an outline colour, kept by the parent class, together with a fill colour. From the fill it
 * derives an opaque tiling copy: a fill with alpha below 255 gets the same RGB at full opacity.
 * Changing the fill through setFillColor notifies the registered ColorListeners.
 */
package com.quavorio.rgis.view;

import com.quavorio.rgis.view.filter.views.ColorListener;

import java.awt.Color;

public class DoubleColorHolder extends ColorHolder {

	protected Color fillColor;
	protected Color fillColorTiling;

	public DoubleColorHolder() {
		super(Color.MAGENTA);
		setFillColor(Color.magenta);
	}

	public DoubleColorHolder(Color colorOuter, Color colorInner,
			String description) {
		super(colorOuter, description);
		this.fillColor = colorInner;
		// Color(r, g, b) has alpha 255, so a fill of (0, 0, 255, 128) gives a tiling colour of (0,
		// 0, 255, 255); a null colorInner fails here on getAlpha.
		if (colorInner.getAlpha() < 255) {
			fillColorTiling = new Color(colorInner.getRed(),
					colorInner.getGreen(), colorInner.getBlue()); // fill color
																	// without
																	// transparency
		} else {
			fillColorTiling = colorInner; // if fillcolor is not transparent
											// keep it
		}
	}

	public DoubleColorHolder(ColorHolder colorHolder) {
		// Takes the wrapped holder's colour and description for the outline and uses white as the
		// fill.
		this(colorHolder.getColor(), Color.WHITE, colorHolder.getDescription());
	}

	public Color getFillColor() {
		return fillColor;
	}

	public Color getFillColorTiling() {
		return fillColorTiling;
	}

	public void setFillColor(Color colorInner) {
		this.fillColor = colorInner;
		if (colorInner.getAlpha() < 255) {
			fillColorTiling = new Color(colorInner.getRed(),
					colorInner.getGreen(), colorInner.getBlue()); // fill color
																	// without
																	// transparency
		} else {
			fillColorTiling = colorInner; // if fillcolor is not transparent
											// keep it
		}
		// Listeners run only after both fill fields are set, so a listener reading
		// getFillColorTiling sees the new value.
		if (listener != null) {
			for (ColorListener l : listener) {
				l.changedColor();
			}
		}
	}

}
