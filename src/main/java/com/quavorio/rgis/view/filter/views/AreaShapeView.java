/*
 * Draws the ways and relations of a source container as filled areas on the map viewer, and offers
 * controls for outline color, fill color and line width. The constructor builds the customization
 * panel, the preview panel and the two color dialogs, and all of them read and write one shared
 * colorholder. Because the view registers itself with that holder, the holder can call back
 * changedColor. updateView rebuilds the layer stored under layerKey and does nothing until
 * mapViewer and sourceContainer are both set. Width typed into the field reaches the map through
 * updateView, while color choices reach it through recalculateShapes or needMapUpdate followed by
 * repaint.
 */
package com.quavorio.rgis.view.filter.views;

import com.quavorio.rgis.model.OSMRelation;
import com.quavorio.rgis.model.Way;
import com.quavorio.rgis.view.DoubleColorHolder;
import com.quavorio.rgis.view.MapViewer;
import com.quavorio.rgis.view.filter.ViewFrame;
import com.quavorio.rgis.view.shapes.AreaPainting;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiPolygon;

public class AreaShapeView extends ShapeView<DoubleColorHolder> {

    /**
     * Shows the fill color as its background and opens the fill color dialog when clicked.
     */
    JButton buttonFillColor;
    /**
     * Shows the outline color as its background and opens the outline color dialog when clicked.
     */
    JButton buttonFarbe;
    /**
     * Holds the outline width; it is read as a Float when Enter is pressed.
     */
    JFormattedTextField textLineWidth;

    public AreaShapeView(MapViewer mapviewer, ViewFrame frame) {
        super(frame, 3);
        // clearLayer and addPaintInfoToLayer in updateView both use this key, so a rebuild only
        // touches the layer filed under it.
        setLayerKey("AS" + id);
        colorholder = new DoubleColorHolder();
        // With this view registered, the holder can call changedColor, which keeps both buttons
        // and the preview in step when colors are set from elsewhere.
        colorholder.addColorListener(this);
        //panel at right
        panelCustomization.add(new JLabel("Width:"));
        // Built with a Float value, so getValue returns a Float that the width listener unboxes
        // with a float cast.
        textLineWidth = new JFormattedTextField(1f);
        textLineWidth.setText("1");
        panelCustomization.add(textLineWidth);

        panelCustomization.add(new JLabel("Outline"));

        buttonFarbe = new JButton("...");
        buttonFarbe.setOpaque(true);
        buttonFarbe.setBackground(colorholder.getTilingColor());
        panelCustomization.add(buttonFarbe);
        buttonFillColor = new JButton("...");
        buttonFillColor.setOpaque(true);
        buttonFillColor.setBackground(colorholder.getFillColorTiling());
        panelCustomization.add(new JLabel("Filling"));
        panelCustomization.add(buttonFillColor);
        buttonFarbe.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                final Color originalColor = colorholder.getColor();
                //erst die originale aufbewahren, um bei cancel diese wieder herzustellen

                final JColorChooser colorChooser = new JColorChooser(colorholder.getColor());
                //dann eigenen ColorChooser erzeugen und eine ChangeLstener zur vorschau einfügen.

                ColorSelectionModel model = colorChooser.getSelectionModel();
                // Live preview: every selection change inside the chooser is written to the holder
                // and the map is reshaped at once, before OK or Cancel is pressed.
                ChangeListener changeListener = new ChangeListener() {

                    @Override
                    public void stateChanged(ChangeEvent evt) {
                        ColorSelectionModel model = (ColorSelectionModel) evt.getSource();
                        colorholder.setColor(model.getSelectedColor());

                        // Without an attached viewer only the holder is updated.
                        if (mapViewer != null) {
                            mapViewer.recalculateShapes();
                            mapViewer.repaint();
                        }
                    }
                };
                model.addChangeListener(changeListener);
                colorChooser.setVisible(true);
                // createDialog wires its OK and Cancel buttons to the two listeners passed below;
                // the dialog is modal, so setVisible at the end blocks until it closes.
                JDialog dialog = JColorChooser.createDialog(AreaShapeView.this,
                        "Choose a Color",
                        true, //modal
                        colorChooser,
                        new ActionListener() { //OK button listener
                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        // OK stores the chooser's final color, then paints the button with the
                        // holder's tiling color rather than the raw chosen color.
                        colorholder.setColor(colorChooser.getColor());
                        mapViewer.recalculateShapes();
                        mapViewer.repaint();
                        Color c = colorholder.getTilingColor();
                        buttonFarbe.setBackground(c);
                        // Weighted brightness decides the button's text color, for example pure
                        // blue (0,0,255) gives sqrt(0.114*65025), about 86, so white text, while
                        // yellow (255,255,0) gives about 240, so black text.
                        double brightness = Math.sqrt(0.3 * c.getRed() * c.getRed() + 0.587 * c.getGreen() * c.getGreen() + 0.114 * c.getBlue() * c.getBlue());
                        if (brightness < 130) {
                            buttonFarbe.setForeground(Color.WHITE);
                        } else {
                            buttonFarbe.setForeground(Color.BLACK);
                        }
                        mapViewer.repaint();
                    }
                },
                        new ActionListener() { //cancel button listener
                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        // Cancel undoes the live preview by putting back the color saved before
                        // the dialog opened.
                        colorholder.setColor(originalColor);
                        mapViewer.recalculateShapes();
                        mapViewer.repaint();
                    }
                });
                dialog.setVisible(true);
            }
        });

        // Follows the same flow as the outline button but for the fill color; here the map is
        // refreshed through needMapUpdate instead of recalculateShapes, and the preview panel is
        // repainted too.
        buttonFillColor.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                final Color originalColor = colorholder.getFillColor();
                //erst die originale aufbewahren, um bei cancel diese wieder herzustellen

                final JColorChooser colorChooser = new JColorChooser(colorholder.getFillColor());
                //dann eigenen ColorChooser erzeugen und eine ChangeLstener zur vorschau einfügen.

                ColorSelectionModel model = colorChooser.getSelectionModel();
                ChangeListener changeListener = new ChangeListener() {

                    @Override
                    public void stateChanged(ChangeEvent evt) {
                        ColorSelectionModel model = (ColorSelectionModel) evt.getSource();
                        colorholder.setFillColor(model.getSelectedColor());

                        if (mapViewer != null) {
                            mapViewer.needMapUpdate();
                            mapViewer.repaint();
                        }
                        panelPreview.repaint();
                    }
                };
                model.addChangeListener(changeListener);
                colorChooser.setVisible(true);
                JDialog dialog = JColorChooser.createDialog(AreaShapeView.this,
                        "Choose a Color",
                        true, //modal
                        colorChooser,
                        new ActionListener() { //OK button listener
                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        colorholder.setFillColor(colorChooser.getColor());
                        mapViewer.repaint();
                        Color c = colorholder.getFillColorTiling();
                        buttonFillColor.setBackground(c);
                        // Same brightness test: white (255,255,255) gives 255 and black text,
                        // while dark gray (60,60,60) gives 60 and white text.
                        double brightness = Math.sqrt(0.3 * c.getRed() * c.getRed() + 0.587 * c.getGreen() * c.getGreen() + 0.114 * c.getBlue() * c.getBlue());
                        if (brightness < 130) {
                            buttonFillColor.setForeground(Color.WHITE);
                        } else {
                            buttonFillColor.setForeground(Color.BLACK);
                        }
                        mapViewer.needMapUpdate();
                        mapViewer.repaint();
                        panelPreview.repaint();
                    }
                },
                        new ActionListener() { //cancel button listener
                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        // Restores the fill color saved before the dialog opened, which undoes
                        // every live change made while it was open.
                        colorholder.setFillColor(originalColor);
                        mapViewer.needMapUpdate();
                        mapViewer.repaint();
                        panelPreview.repaint();
                    }
                });
                dialog.setVisible(true);
            }
        });
        // The preview draws a sample rectangle filled with the fill color and outlined with the
        // outline color and stroke taken from the shared holder.
        setPanelPreview(new JPanel(new BorderLayout()) {

            @Override
            protected void paintComponent(Graphics graphics
            ) {
                super.paintComponent(graphics);
                Graphics2D g2 = (Graphics2D) graphics;
                Stroke s = g2.getStroke();
                // The check comes after the stroke is saved but before anything is drawn, so a
                // missing holder leaves the panel blank.
                if (colorholder == null) {
                    return;
                }
                g2.setColor(colorholder.getFillColor());
                // The box covers the middle half of the width and sits half a line width in from
                // the top and the bottom, so the stroke is not clipped. For example, width 200,
                // height 60 and line width 4 give x=50, y=2, w=100, h=54.
                Rectangle rect = new Rectangle(panelPreview.getWidth() / 4, (int) (colorholder.getStroke().getLineWidth() / 2), panelPreview.getWidth() / 2, panelPreview.getHeight() - 2 - 2 * (int) (colorholder.getStroke().getLineWidth() / 2));
                g2.fill(rect);
                g2.setColor(colorholder.getColor());
                g2.setStroke(colorholder.getStroke());
                g2.draw(rect);
                // Restoring the saved stroke and setting black leaves the Graphics in a known
                // state for any painting that follows.
                g2.setStroke(s);
                g2.setColor(Color.black);
            }
        });
        panelPreview.repaint();

        // Fires when Enter is pressed in the width field; the new stroke keeps round caps and
        // joins, and updateView rebuilds the layer so the map picks it up.
        textLineWidth.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae
            ) {
                float lineWidth = (float) textLineWidth.getValue();
                colorholder.setStroke(new BasicStroke(lineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                panelPreview.repaint();
                updateView();
            }
        });
    }

    @Override
    public void updateView() {
        // Until both the viewer and the source container are set, the call does nothing and any
        // old layer stays as it was.
        if (mapViewer == null || sourceContainer == null) {
            return;
        }
        // Clearing first makes each call replace the layer rather than add duplicate paintings.
        mapViewer.clearLayer(layerKey);
        for (Way way : sourceContainer.getWays().values()) {
            // The type is checked on the projected geometry while the parts come from the WGS84
            // geometry, so both must hold the same parts in the same order.
            if (way.getGeometry() instanceof MultiPolygon) {
                //one painting per part of the multipolygon
                AreaPainting ap = new AreaPainting(way.getID(),colorholder, way.getGeometryWGS84().getGeometryN(0));
                mapViewer.addPaintInfoToLayer(layerKey, ap);
                if (way.getGeometry().getNumGeometries() > 1) {
                    for (int i = 1; i < way.getGeometry().getNumGeometries(); i++) {
                        // Extra parts get derived ids: way 42 with three parts yields 42, 100042
                        // and 200042.
                        ap = new AreaPainting(way.getID() + 100000L * i,colorholder, way.getGeometryWGS84().getGeometryN(i));
                        mapViewer.addPaintInfoToLayer(layerKey, ap);
                    }
                }
            } else {
                AreaPainting ap = new AreaPainting(way.getID(),colorholder, way.getGeometryWGS84());
                mapViewer.addPaintInfoToLayer(layerKey, ap);
            }
        }
        // Each relation becomes at most one polygon built from its closed outer and inner member
        // ways; members that are not ways, or not closed, are ignored.
        for (OSMRelation relation : sourceContainer.getRelations().values()) {
            try {
                Geometry outer = null;
                LinkedList<Geometry> inner = new LinkedList<>();
                //outer-outer is required, inner just optional.
                for (int i = 0; i < relation.getNumberOfMembers(); i++) {
                    OSMRelation.RelationMember member = relation.getMemberWithRole(i);
                    // Each closed outer way replaces the value held so far, so when there are
                    // several outer members the last closed one is kept.
                    if (member.role.equals("outer")) {
                        if (member.object instanceof Way) {
                            Way way = (Way) member.object;
                            if (way.isClosed()) {
                                outer = way.getGeometryWGS84();
                            }
                        }
                    } else if (member.role.equals("inner")) {
                        if (member.object instanceof Way) {
                            Way way = (Way) member.object;
                            if (way.isClosed()) {
                                inner.add(way.getGeometryWGS84());
                            }
                        }
                    }
                }
                // A relation with no closed outer way is skipped; with no inner ways the outer
                // geometry is painted unchanged.
                if (outer != null) {
                    //relation could be constructed:
                    Geometry polygon = outer;
                    if (!inner.isEmpty()) {
                        //multiple inner holes:
                        GeometryFactory gf = new GeometryFactory();
                        LinearRing[] holes = new LinearRing[inner.size()];
                        for (int i = 0; i < inner.size(); i++) {
                            // Each inner way's coordinates become a hole ring; coordinates that
                            // JTS rejects as a ring throw, and the catch below handles it.
                            holes[i] = gf.createLinearRing(inner.get(i).getCoordinates());
                        }
                        polygon = gf.createPolygon(gf.createLinearRing(outer.getCoordinates()), holes);
                    }
                    AreaPainting ap = new AreaPainting(relation.getID(),colorholder, polygon);
                    mapViewer.addPaintInfoToLayer(layerKey, ap);
                }
            } catch (Exception e) {
                // Catching per relation means one broken relation is only logged while the others
                // are still painted.
                e.printStackTrace();
            }
        }
        // Shapes are recalculated once after the whole layer is filled, not once per painting.
        mapViewer.recalculateShapes();
        mapViewer.repaint();
        mapViewer.addListener(this);
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public String getComponentName() {
        return "Area Shapes " + getID();
    }

    /**
     * Nothing is cached between updates, because updateView always rebuilds from the source
     * container.
     */
    @Override
    public void resetCalculation() {
        //nothing to do here
    }

    @Override
    public void setLineColor(Color color) {
        // After super has handled the color, the button is refreshed from the holder's tiling
        // color rather than from the argument.
        super.setLineColor(color);

        buttonFarbe.setBackground(colorholder.getTilingColor());
    }

    @Override
    public void setFillColor(Color color) {
        // Unlike the dialog path, this writes straight to the holder and does not itself repaint
        // the map.
        colorholder.setFillColor(color);

        buttonFillColor.setBackground(colorholder.getFillColorTiling());
    }

    @Override
    public void changedColor() {
        // Reached through the holder registration made in the constructor; it refreshes only the
        // buttons and the preview, not the map.
        buttonFarbe.setBackground(colorholder.getTilingColor());
        buttonFillColor.setBackground(colorholder.getFillColorTiling());
        panelPreview.repaint();
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
        // setValue does not fire the field's action listener, so the layer is not rebuilt here and
        // only a repaint follows.
        textLineWidth.setValue(strokeWidth);
        colorholder.setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        mapViewer.repaint();
    }

}
