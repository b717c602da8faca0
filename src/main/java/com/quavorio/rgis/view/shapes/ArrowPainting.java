package com.quavorio.rgis.view.shapes;

import com.quavorio.rgis.view.ColorHolder;

import org.locationtech.jts.geom.Geometry;

/**
 * Manage the way arrows are painted: a line whose arrowhead shows at every zoom.
 */
public class ArrowPainting extends LinePainting {

    public ArrowPainting(long id, Geometry geometry, ColorHolder color) {
        super(id, geometry, color);
        // Zoom levels start at 0, so every zoom draws the arrowhead.
        arrowheadvisibleFromZoom = 0;
    }
}
