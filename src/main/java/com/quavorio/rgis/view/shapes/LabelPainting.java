package com.quavorio.rgis.view.shapes;

import com.quavorio.rgis.model.GeoPosition2D;
import com.quavorio.rgis.view.DoubleColorHolder;
import com.quavorio.rgis.view.MapViewer;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * Manage the way labels are painted: lines of text in a box whose top left corner sits at the
 * position. The box is filled with the fill colour; text and border take the colour.
 */
public class LabelPainting extends PaintInfo<DoubleColorHolder> {

    protected static final int PADDING = 3;

    protected String[] lines;
    protected Font font = MapViewer.standardFont11pt;
    /**
     * The box in panel pixels, null until updateShape has run.
     */
    protected Rectangle2D.Double box;
    protected int lineHeight;
    protected int ascent;

    public LabelPainting(long id, DoubleColorHolder color, GeoPosition2D position, String... lines) {
        super(id, color);
        this.refLatitude = position.getLatitude();
        this.refLongitude = position.getLongitude();
        this.lines = lines;
    }

    /**
     * Here refX and refY are the label's screen position. The box is measured with the metrics
     * of the font, so no Graphics is needed.
     */
    @Override
    public void updateShape(double refX, double refY, int zoom, MapViewer mapViewer) {
        refPointX = refX;
        refPointY = refY;
        FontMetrics fm = mapViewer.getFontMetrics(font);
        lineHeight = fm.getHeight();
        ascent = fm.getAscent();
        int width = 0;
        for (String line : lines) {
            width = Math.max(width, fm.stringWidth(line));
        }
        box = new Rectangle2D.Double(refX, refY, width + 2 * PADDING, lines.length * lineHeight + 2 * PADDING);
        outlineShape = box;
    }

    @Override
    public boolean paint(Graphics2D g2) {
        if (!isPainted) {
            return false;
        }
        if (box == null) {
            return false;
        }
        g2.setColor(color.getFillColor());
        g2.fill(box);
        g2.setColor(color.getColor());
        g2.setStroke(color.getStroke());
        g2.draw(box);
        g2.setFont(font);
        for (int i = 0; i < lines.length; i++) {
            g2.drawString(lines[i], (float) (box.x + PADDING), (float) (box.y + PADDING + ascent + i * lineHeight));
        }
        return true;
    }

    /**
     * The bounds are inclusive, as for NodePainting.
     */
    @Override
    public boolean needPainting(float minLat, float minLong, float maxLat, float maxLong) {
        if (minLat > refLatitude || maxLat < refLatitude || minLong > refLongitude || maxLong < refLongitude) {
            this.isPainted = false;
            return false;
        }
        this.isPainted = true;
        return true;
    }
}
