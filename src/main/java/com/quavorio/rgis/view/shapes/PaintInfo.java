package com.quavorio.rgis.view.shapes;

import com.quavorio.rgis.view.ColorHolder;
import com.quavorio.rgis.view.DoubleColorHolder;
import com.quavorio.rgis.view.MapViewer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;

/**
 * This object manage the way shapes are painted.
 */
public abstract class PaintInfo<C extends ColorHolder> {

    public static ColorHolder chDefault = new DoubleColorHolder(Color.magenta, Color.magenta, "Default");

    protected long id;
    C color;

    protected boolean isPainted = true;
    protected double refLatitude, refLongitude;
    /**
     * this is the Pointer used to move the Shape. The shape will be translated by the difference between the old and the
     * new refPoint.x/y
     */
    protected double refPointX, refPointY;
    protected Shape outlineShape;
    
    /**
     * this is used for spreading rendering colors evenly over the shape. 
     */
    protected int gradientColorIndex = 0;


    public PaintInfo(long id, C color, BasicStroke bs) {
        this.id = id;
        this.color = color;
        // A null colour is replaced by the shared default instance. Every PaintInfo created
        // without a colour holds the same object.
        if (this.color == null) {
            this.color = (C) chDefault;
        }
        // The stroke is set on the holder itself. Any other painting that shares that holder,
        // including the default, picks up the same stroke.
        this.color.setStroke(bs);
    }

    public PaintInfo(long id, C color) {
        this.id = id;
        this.color = color;
        if (this.color == null) {
            this.color = (C) chDefault;
        }
    }

    public long getId() {
        return id;
    }

    public C getColor() {
        return color;
    }

    public void setColor(C color) {
        this.color = color;
    }


    public abstract boolean needPainting(float minLat, float minLong, float maxLat, float maxLong);

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 43 * hash + (int) (this.id ^ (this.id >>> 32));
        return hash;
    }

    /**
     * Only id is compared, as in hashCode above. The subclasses here override both methods and
     * use id alone too.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final PaintInfo other = (PaintInfo) obj;
        if (this.id != other.id) {
            return false;
        }
        return true;
    }

    /**
     * Create or translate the shape for painting.
     * @param refX
     * @param refY
     * @param zoom
     * @param mapViewer
     */
    public abstract void updateShape(double refX, double refY, int zoom, MapViewer mapViewer);

    /**
     * This is the paint method. It returns true if the paint was successful.
     *
     * @param g2
     * @return returns if it was successful to paint
     */
    public abstract boolean paint(Graphics2D g2);

    public double getRefLatitude() {
        return refLatitude;
    }

    public double getRefLongitude() {
        return refLongitude;
    }


    public Shape getOutlineShape() {
        return outlineShape;
    }

    public boolean isPainted() {
        return isPainted;
    }

    /**
     * Takes int, so a caller can only set whole-pixel reference points.
     */
    public void setRefPointX(int refPointX) {
        this.refPointX = refPointX;
    }

    public void setRefPointY(int refPointY) {
        this.refPointY = refPointY;
    }

    public int getGradientColorIndex() {
        return gradientColorIndex;
    }

    public void setGradientColorIndex(int gradientColorIndex) {
        this.gradientColorIndex = gradientColorIndex;
    }




}
