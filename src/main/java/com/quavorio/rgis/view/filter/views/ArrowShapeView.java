/*
 * Draws each way of the source container as an arrow on the map viewer, reusing the inherited
 * controls for legend name, width and color. updateView clears its own layer, makes sure the
 * upstream view has filled its output, copies the legend text and width into the shared color
 * holder and adds one ArrowPainting for each way.
 */
package com.quavorio.rgis.view.filter.views;

import com.quavorio.rgis.model.Way;
import com.quavorio.rgis.view.filter.LoopException;
import com.quavorio.rgis.view.filter.ViewFrame;
import com.quavorio.rgis.view.shapes.ArrowPainting;

import java.awt.BasicStroke;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ArrowShapeView extends LineShapeView {

    public ArrowShapeView(ViewFrame frame) {
        super(frame);

        // Replaces the layer key, so clearing and adding act on the arrow layer.
        setLayerKey("PS" + id);
    }

    @Override
    public void updateView() {
        if (mapViewer == null) {
            return;
        }
        mapViewer.clearLayer(layerKey);
        // The layer is cleared before this check, so losing the source also removes arrows already
        // drawn.
        if (sourceView == null || sourceContainer == null) {
            return;
        }
        if (!sourceView.outputContainerFilled()) {
            try {
                sourceView.prepareOutputContainer();
            } catch (LoopException ex) {
                Logger.getLogger(LineShapeView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // A LoopException or a failed preparation leaves the output unfilled, and the layer stays
        // empty.
        if (!sourceView.outputContainerFilled()) {
            return;
        }

        colorholder.setDescription(textLegendeName.getText());
        float lineWidth = (float) textLineWidth.getValue();
        colorholder.setStroke(new BasicStroke(lineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (Way way : sourceContainer.getWays().values()) {
            ArrowPainting lp = new ArrowPainting(way.getID(), way.getGeometryWGS84(), colorholder);
            mapViewer.addPaintInfoToLayer(layerKey, lp);
        }
        mapViewer.recalculateShapes();
        mapViewer.repaint();
        mapViewer.addListener(this);
    }

    @Override
    public String getComponentName() {
        return "Arrow Shapes " + getID();
    }
}
