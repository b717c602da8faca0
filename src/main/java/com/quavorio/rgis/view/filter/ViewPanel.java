/*
 * Base class for the views placed inside a ViewFrame. It keeps the owning frame, gives each
 * instance an id from a static counter, and leaves the display name and the calculation reset to
 * subclasses.
 */
package com.quavorio.rgis.view.filter;

import java.awt.LayoutManager;

import javax.swing.JPanel;

public abstract class ViewPanel extends JPanel {
    private static int idcounter = 0;

    /**
     * Ids count up from 0 in construction order, shared across all subclasses.
     */
    protected int id = idcounter++;

    protected final ViewFrame frame;

    public ViewPanel(ViewFrame frame, LayoutManager lm) {
        super(lm);
        this.frame = frame;
    }

    public ViewPanel(ViewFrame frame) {
        this.frame = frame;
    }

    public int getID() {
        return id;
    }

    public abstract String getComponentName();

    @Override
    public String toString() {
        // Swing's default renderers use toString, so lists showing a ViewPanel display this name.
        return getComponentName();
    }
    
    public abstract void resetCalculation();

    public ViewFrame getViewFrame() {
        return frame;
    }
}
