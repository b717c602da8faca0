package com.quavorio.rgis.view.filter.views;

import com.quavorio.rgis.control.LocationIDListener;
import com.quavorio.rgis.model.GeoPosition;
import com.quavorio.rgis.model.Node;
import com.quavorio.rgis.model.OSMContainer;
import com.quavorio.rgis.model.OSMRelation;
import com.quavorio.rgis.model.Tags;
import com.quavorio.rgis.model.Way;
import com.quavorio.rgis.view.ColorHolder;
import com.quavorio.rgis.view.MapViewer;
import com.quavorio.rgis.view.filter.HasOutput;
import com.quavorio.rgis.view.filter.InputContainer;
import com.quavorio.rgis.view.filter.LoopException;
import com.quavorio.rgis.view.filter.ViewFrame;
import com.quavorio.rgis.view.filter.ViewPanel;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;

/**
 * A pipeline stage that paints its source container into one layer of the map. The controls sit
 * in panelCustomization at the right, a preview of the style fills the rest. A click on an element
 * of the layer shows its tags in a label on the map.
 */
public abstract class ShapeView<C extends ColorHolder> extends ViewPanel implements InputContainer, ColorListener, LocationIDListener {

    protected C colorholder;
    protected String layerKey;
    /**
     * Set by the PipelineWindow that holds the view.
     */
    protected MapViewer mapViewer;
    protected HasOutput sourceView;
    protected OSMContainer sourceContainer;
    /**
     * Label/control grid of two columns.
     */
    protected JPanel panelCustomization;
    protected JPanel panelPreview;

    public ShapeView(ViewFrame frame, int rows) {
        super(frame, new BorderLayout());
        panelCustomization = new JPanel(new GridLayout(rows, 2));
        add(panelCustomization, BorderLayout.EAST);
        panelPreview = new JPanel();
        add(panelPreview, BorderLayout.CENTER);
        // ViewFrame takes the width from here and the height from the preferred size.
        setSize(300, 25 * rows);
    }

    /**
     * Paints the source container into the layer.
     */
    public abstract void updateView();

    /**
     * Replaces the preview panel.
     */
    protected void setPanelPreview(JPanel panelPreview) {
        remove(this.panelPreview);
        this.panelPreview = panelPreview;
        add(panelPreview, BorderLayout.CENTER);
        revalidate();
    }

    protected void setLayerKey(String layerKey) {
        this.layerKey = layerKey;
    }

    public void setMapViewer(MapViewer mapViewer) {
        this.mapViewer = mapViewer;
    }

    /**
     * Takes the layer and this listener off the map, for a view that is deleted.
     */
    public void destroy() {
        mapViewer.removeLayer(layerKey);
        mapViewer.removeListener(this);
        // Recomputing the legend drops the removed layer from it.
        mapViewer.recalculateShapes();
        mapViewer.repaint();
    }

    public void setLineColor(Color color) {
        colorholder.setColor(color);
        mapViewer.recalculateShapes();
        mapViewer.repaint();
    }

    /**
     * A plain ColorHolder has no fill colour, so nothing happens here; views with one override
     * this.
     */
    public void setFillColor(Color color) {
    }

    public void setStrokeWidth(float strokeWidth) {
        colorholder.setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        mapViewer.repaint();
    }

    @Override
    public boolean hasInputContainer() {
        return sourceView != null;
    }

    @Override
    public void setInputContainer(HasOutput container, int index) {
        sourceView = container;
        sourceContainer = container.getOutputContainer()[index];
    }

    @Override
    public HasOutput getSource() {
        return sourceView;
    }

    @Override
    public OSMContainer getSourceContainer() {
        return sourceContainer;
    }

    /**
     * Prepares the source when it is not filled yet, then paints.
     */
    @Override
    public void calculateAsLeaves() {
        if (sourceView == null) {
            return;
        }
        if (!sourceView.outputContainerFilled()) {
            try {
                sourceView.prepareOutputContainer();
            } catch (LoopException ex) {
                Logger.getLogger(ShapeView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        updateView();
    }

    /**
     * A selection in this view's layer puts a label with the element's tags at the clicked point.
     * Elements without tags, or ids not in the source (such as extra parts of an area), get none.
     */
    @Override
    public void selectLocationID(Object source, String layerName, long id) {
        if (!layerKey.equals(layerName)) {
            return;
        }
        Tags tags = null;
        Way way = sourceContainer.getWays().get(id);
        OSMRelation relation = sourceContainer.getRelations().get(id);
        Node node = sourceContainer.getNodes().get(id);
        if (way != null) {
            tags = way.getTags();
        } else if (relation != null) {
            tags = relation.getTags();
        } else if (node != null) {
            tags = node.getTags();
        }
        if (tags == null) {
            return;
        }
        // clickPoint holds the latitude in x and the longitude in y.
        GeoPosition position = new GeoPosition(mapViewer.clickPoint.x, mapViewer.clickPoint.y);
        mapViewer.addLabelPainting(mapViewer.LAYER_KEY_LABEL, id, MapViewer.COLORHOLDER_LABEL, position, tags.tagList().toArray(new String[0]));
        mapViewer.repaint();
    }
}
