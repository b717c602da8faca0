/*
 * Maps a numeric value onto a colour between the fill colour at minValue and the outline colour at
 * maxValue, using a precomputed table. setColors builds the table by linear interpolation, and the
 * setColor and setFillColor overrides rebuild it whenever either end colour changes. calcColors
 * builds a two-part table through a centre colour instead. Lookups use the value's fraction of the
 * range, so min and max can change without rebuilding the table.
 */
package com.quavorio.rgis.view;

import java.awt.Color;

public class GradientColorHolder extends DoubleColorHolder {

	protected Color[] colorsGradient;
	protected double minValue;
	protected double maxValue;
	protected double centerValue;
	protected Color centerColor;
	protected int maxNumberOfColors;

	public GradientColorHolder(double minValue, double maxValue,
			Color colorInner, Color colorOuter, int maxNumberOfColors,
			String description) {
		// The parent takes the outer colour as outline and the inner colour as fill, so the
		// gradient runs from fill at minValue to outline at maxValue.
		super(colorOuter, colorInner, description);
		this.minValue = minValue;
		this.maxValue = maxValue;
		setColors(colorInner, colorOuter, maxNumberOfColors);
	}

	public GradientColorHolder(double minValue, double centerValue,
			double maxValue, Color colorInner, Color centerColor,
			Color colorOuter, int maxNumberOfColors, String description) {
		super(colorOuter, colorInner, description);
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.centerColor = centerColor;
		this.centerValue = centerValue;
		setColors(colorInner, colorOuter, maxNumberOfColors);
	}

	public Color getGradientColor(int index) {
		return colorsGradient[index];
	}

	/**
	 * Values at or below minValue get the fill colour, and values at or above maxValue get the
	 * outline. If min equals max, these two tests catch every value before any division. Otherwise
	 * index = floor((value − min)·length/(max − min)); with min 0, max 100, 50 entries and value
	 * 37, that gives floor(18.5) = 18, and since value < max the index stays below the length.
	 */
	public Color getGradientColor(double value) {
		if (value <= minValue) {
			return fillColor;
		} else if (value >= maxValue) {
			return color;
		}
		return colorsGradient[(int) ((value - minValue)
				* colorsGradient.length / (maxValue - minValue))];
	}

	/**
	 * @return the minValue
	 */
	public double getMinValue() {
		return minValue;
	}

	/**
	 * @param minValue
	 *            the minValue to set
	 */
	public void setMinValue(double minValue) {
		this.minValue = minValue;
		
	}

	/**
	 * @return the maxValue
	 */
	public double getMaxValue() {
		return maxValue;
	}

	/**
	 * @param maxValue
	 *            the maxValue to set
	 */
	public void setMaxValue(double maxValue) {
		this.maxValue = maxValue;
	}

	@Override
	public void setColor(Color color) {
		super.setColor(color);
		// Rebuilds with the step cap last given to setColors.
		setColors(fillColor, this.color, maxNumberOfColors);
	}

	@Override
	public void setFillColor(Color colorInner) {
		super.setFillColor(colorInner);
		setColors(fillColor, this.color, maxNumberOfColors);
	}

	public void setColors(Color colorInner, Color colorOuter,
			int maxNumberOfColors) {
		// The fields are assigned directly; calling setFillColor or setColor here would re-enter
		// this method through the overrides.
		this.fillColor = colorInner;
		this.color = colorOuter;
		this.maxNumberOfColors = maxNumberOfColors;
		int dr, dg, db, da, colordifferences;
		dr = colorOuter.getRed() - colorInner.getRed();
		dg = colorOuter.getGreen() - colorInner.getGreen();
		db = colorOuter.getBlue() - colorInner.getBlue();
		da = colorOuter.getAlpha() - colorInner.getAlpha();
		colordifferences = Math.max(
				Math.max(Math.max(Math.abs(da), Math.abs(dr)), Math.abs(dg)),
				Math.abs(db));
		// One step per unit of the largest channel difference, capped by maxNumberOfColors.
		// Identical colours give one step, that colour.
		colorsGradient = new Color[Math.max(1, Math.min(colordifferences,
				maxNumberOfColors))];
		for (int i = 0; i < colorsGradient.length; i++) {
			// f = i/length never reaches 1, so the last entry stops short of colorOuter. Black to
			// red with a cap of 10 gives 10 entries, and entry 3 has f = 0.3 and red (int) 76.5 =
			// 76.
			double f = (double) i / colorsGradient.length;
			colorsGradient[i] = new Color(
					(int) (colorInner.getRed() + f * dr),
					(int) (colorInner.getGreen() + f * dg),
					(int) (colorInner.getBlue() + f * db),
					(int) (colorInner.getAlpha() + f * da));
		}
	}

	public Color[] getColorsGradient() {
		return colorsGradient;
	}

	public void calcColors(Color colorInner, Color colorCenter,
			Color colorOuter, int maxNumberOfColors) {
		this.fillColor = colorInner;
		this.color = colorOuter;
		this.centerColor = colorCenter;
		// With no centre colour this falls back to the plain two-colour table.
		if (centerColor == null) {
			setColors(colorInner, colorOuter, maxNumberOfColors);
		} else {
			// first half of gradient
			int dr1, dg1, db1, da1, colordifferences1;
			dr1 = colorCenter.getRed() - colorInner.getRed();
			dg1 = colorCenter.getGreen() - colorInner.getGreen();
			db1 = colorCenter.getBlue() - colorInner.getBlue();
			da1 = colorCenter.getAlpha() - colorInner.getAlpha();

			// second half of gradient
			int dr2, dg2, db2, da2, colordifferences2;
			dr2 = colorOuter.getRed() - colorCenter.getRed();
			dg2 = colorOuter.getGreen() - colorCenter.getGreen();
			db2 = colorOuter.getBlue() - colorCenter.getBlue();
			da2 = colorOuter.getAlpha() - colorCenter.getAlpha();

			colordifferences1 = Math.max(
					Math.max(Math.max(Math.abs(da1), Math.abs(dr1)),
							Math.abs(dg1)), Math.abs(db1));

			colordifferences2 = Math.max(
					Math.max(Math.max(Math.abs(da2), Math.abs(dr2)),
							Math.abs(dg2)), Math.abs(db2));
			// Each half is capped on its own, so the table can hold twice maxNumberOfColors, and a
			// half whose two colours are identical gets no entries.
			int length1 = Math.min(colordifferences1, maxNumberOfColors);
			int length2 = Math.min(colordifferences2, maxNumberOfColors);
			colorsGradient = new Color[length1 + length2];

			for (int i = 0; i < length1; i++) {
				// Dividing by length + 1 keeps each half short of its end colour; for length 4, f
				// runs 0, 0.2, 0.4, 0.6.
				double f = (double) i / (length1 + 1);
				colorsGradient[i] = new Color(
						(int) (colorInner.getRed() + f * dr1),
						(int) (colorInner.getGreen() + f * dg1),
						(int) (colorInner.getBlue() + f * db1),
						(int) (colorInner.getAlpha() + f * da1));
			}
			for (int i = 0; i < length2; i++) {
				double f = (double) i / (length2 + 1);
				colorsGradient[length1 + i] = new Color(
						(int) (colorCenter.getRed() + f * dr2),
						(int) (colorCenter.getGreen() + f * dg2),
						(int) (colorCenter.getBlue() + f * db2),
						(int) (colorCenter.getAlpha() + f * da2));
			}
		}
	}
}
