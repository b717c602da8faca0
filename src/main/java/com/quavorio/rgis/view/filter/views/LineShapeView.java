/*
 * Paints the ways of the connected source container as lines on one map layer, styled by a
 * ColorHolder whose colour, line width and legend text are edited in three label/control rows. The
 * constructor builds those controls and a preview. A colour choice goes through setLineColor,
 * while Enter in the width or legend field calls updateView. updateView clears the layer, makes
 * sure the source output is prepared, rebuilds the stroke from the width field and adds one
 * LinePainting per way under the layer key. changedColor keeps the colour button and preview in
 * step with the holder.
 */
package com.quavorio.rgis.view.filter.views;

import com.quavorio.rgis.model.Way;
import com.quavorio.rgis.view.ColorHolder;
import com.quavorio.rgis.view.filter.LoopException;
import com.quavorio.rgis.view.filter.ViewFrame;
import com.quavorio.rgis.view.shapes.LinePainting;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Draws every way of the source container as a line, with the width and legend text set in the
 * view.
 */
public class LineShapeView extends ShapeView<ColorHolder> {

    /**
     * Holds a Float: updateView casts getValue() to float.
     */
    protected JFormattedTextField textLineWidth;
    protected JTextField textLegendeName;
    JButton buttonFarbe;

    public LineShapeView(ViewFrame frame) {
        // Three grid rows, one each for width, colour and legend; ShapeView sets the view height
        // to 25 * 3 = 75 pixels.
        super(frame, 3);
        // The key ties the layer to this view: with id 4 it is "LS4", and selectLocationID ignores
        // clicks on any other layer.
        setLayerKey("LS" + id);
        colorholder = new ColorHolder(Color.BLUE);
        // Registering this view as listener is what lets changedColor refresh the button and
        // preview.
        colorholder.addColorListener(this);

        panelCustomization.add(new JLabel("Width:"));
        textLineWidth = new JFormattedTextField(1f);
        panelCustomization.add(textLineWidth);

        panelCustomization.add(new JLabel("Color"));
        buttonFarbe = new JButton("...");
        buttonFarbe.setOpaque(true);
        // The button shows the holder's tiling colour, not its plain colour, the same as
        // changedColor does later.
        buttonFarbe.setBackground(colorholder.getTilingColor());
        panelCustomization.add(buttonFarbe);

        panelCustomization.add(new JLabel("Legend:"));
        // The legend text starts as the view's name, e.g. "Line Shapes 4".
        textLegendeName = new JTextField(getComponentName());
        panelCustomization.add(textLegendeName);

        buttonFarbe.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                // null when the dialog is cancelled.
                Color color = JColorChooser.showDialog(LineShapeView.this, "Choose a Color", colorholder.getColor());
                if (color != null) {
                    setLineColor(color);
                }
            }
        });
        // Enter in either field paints the layer again with the new width or legend text.
        ActionListener update = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                updateView();
            }
        };
        textLineWidth.addActionListener(update);
        textLegendeName.addActionListener(update);

        setPanelPreview(new JPanel(new BorderLayout()) {

            @Override
            protected void paintComponent(Graphics graphics) {
                super.paintComponent(graphics);
                Graphics2D g2 = (Graphics2D) graphics;
                Stroke s = g2.getStroke();
                // A horizontal line across the middle half of the panel.
                g2.setColor(colorholder.getColor());
                g2.setStroke(colorholder.getStroke());
                // With a 200 by 40 panel the line runs from x 50 to x 150 at y 20.
                g2.drawLine(getWidth() / 4, getHeight() / 2, getWidth() * 3 / 4, getHeight() / 2);
                // The old stroke is put back so later painting with this Graphics is not drawn
                // with the line's width.
                g2.setStroke(s);
                g2.setColor(Color.black);
            }
        });
    }

    @Override
    public void updateView() {
        // PipelineWindow sets the map only when the frame is added, so before that there is no
        // layer to paint into.
        if (mapViewer == null) {
            return;
        }
        // The layer is cleared first, so no stale lines remain even when the source is missing.
        mapViewer.clearLayer(layerKey);
        if (sourceView == null || sourceContainer == null) {
            return;
        }
        // A LoopException from preparing is only logged; the second check then stops painting from
        // an unfilled container.
        if (!sourceView.outputContainerFilled()) {
            try {
                sourceView.prepareOutputContainer();
            } catch (LoopException ex) {
                Logger.getLogger(LineShapeView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if (!sourceView.outputContainerFilled()) {
            return;
        }

        colorholder.setDescription(textLegendeName.getText());
        // The stroke is rebuilt from the field on each update, so a new width shows only after
        // updateView runs.
        float lineWidth = (float) textLineWidth.getValue();
        colorholder.setStroke(new BasicStroke(lineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        panelPreview.repaint();
        for (Way way : sourceContainer.getWays().values()) {
            LinePainting lp = new LinePainting(way.getID(), way.getGeometryWGS84(), colorholder);
            mapViewer.addPaintInfoToLayer(layerKey, lp);
        }
        // Recomputing also refreshes the legend, which shows the description set above.
        mapViewer.recalculateShapes();
        mapViewer.repaint();
        mapViewer.addListener(this);
    }

    @Override
    public void changedColor() {
        buttonFarbe.setBackground(colorholder.getTilingColor());
        panelPreview.repaint();
    }

    @Override
    public String getComponentName() {
        return "Line Shapes " + getID();
    }

    /**
     * This view keeps no output of its own, so a reset has nothing to drop.
     */
    @Override
    public void resetCalculation() {
        //nothing to do here
    }
}
