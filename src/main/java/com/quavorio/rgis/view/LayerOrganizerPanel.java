/*
 * Builds a Swing panel listing the map viewer's layers, one row per layer, with the layer painted
 * last in the top row. Each row lets the user toggle map and legend visibility, rename the layer,
 * pick its colors and move it in the paint order. refreshLayerList discards and rebuilds every row
 * from the viewer's live layer list. The row listeners write straight into the Layer, its color
 * holder or that list, then ask the viewer to recompute and repaint. Moves reinsert the layer in
 * the viewer's list, rebuild the rows and move the mouse pointer so it stays on the moved row.
 */
package com.quavorio.rgis.view;

import com.quavorio.rgis.view.shapes.Layer;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Rows are rebuilt as a whole rather than patched, so each row's state lives only in the listeners
 * and labels created for it.
 */
public class LayerOrganizerPanel extends JPanel {

    /**
     * The viewer whose getLayers list this panel both reads and reorders in place; each edit is
     * followed by calls back into it to redraw.
     */
    MapViewer viewer;
    /**
     * Holds one row per layer inside the scroll pane; refreshLayerList empties and refills it.
     */
    JPanel listPanel;
    JFrame framePaintInfoView;

    public LayerOrganizerPanel(MapViewer viewer) {
        setLayout(new BorderLayout());
        // These captions describe the row order that refreshLayerList produces by reversing the
        // layer list.
        add(new JLabel("TOP -- last painted"), BorderLayout.NORTH);
        add(new JLabel("BOTTOM -- first painted"), BorderLayout.SOUTH);
        this.viewer = viewer;
        listPanel = new JPanel();
        add(new JScrollPane(listPanel), BorderLayout.CENTER);
        // listPanel must already be in the scroll pane before this first build, because
        // refreshLayerList clears it and sets its layout.
        refreshLayerList();
        
        
        framePaintInfoView =new JFrame("PaintInfo");
        // Closing the window only hides it, so the same frame can be shown again without being
        // rebuilt.
        framePaintInfoView.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        
    }

    /**
     * Rebuilds every row from the viewer's current layer list. It runs on construction, after a
     * rename and after each move. Other code can call it after changing the viewer's layers.
     */
    public final void refreshLayerList() {
        // With no layers the grid gets zero rows, which GridLayout reads as "as many as needed"
        // when there is one column, so an empty list gives an empty panel.
        final int nb_elements = viewer.getLayers().size();
        listPanel.removeAll();
        listPanel.setLayout(new GridLayout(nb_elements, 1));

        // Reversing a copy leaves the viewer's own list, and so the paint order, untouched; layers
        // [A, B, C] show as rows C, B, A.
        ArrayList<Layer> layers = new ArrayList<>(viewer.getLayers());
        Collections.reverse(layers);
        // Display row index: 0 is the top row, which holds the list's last element. It only picks
        // button captions; the move listeners look the index up again at click time.
        int position = 0;
        for (final Layer layer : layers) {

            JPanel panel = new JPanel(new BorderLayout());
            JPanel panelLeft = new JPanel(new BorderLayout());
            // Both checkboxes start from the layer's current flags; the blank text keeps them
            // small, with tooltips naming their role.
            JCheckBox checkVisible = new JCheckBox("   ", layer.isVisibleInMap());
            checkVisible.setToolTipText("Visible in map");
            JCheckBox checkVisibleLegend = new JCheckBox("   ", layer.isVisibleInLegende());
            checkVisibleLegend.setToolTipText("Show legend entry");
            // The caption is fixed; the layer's current label appears only as the default text in
            // the rename dialog.
            JButton buttonLayerName = new JButton("''");
            buttonLayerName.setToolTipText("Rename layer");

            checkVisible.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    layer.setVisibleInMap(checkVisible.isSelected());
                    // Hiding or showing a layer changes both legend and map. So the legend is
                    // recomputed with the viewer's Graphics cast to Graphics2D, and the shapes are
                    // recalculated and the map flagged before the repaint.
                    viewer.recomputeLegend((Graphics2D) viewer.getGraphics());
                    viewer.recalculateShapes();
                    viewer.needMapUpdate();
                    viewer.repaint();
                }
            });

            checkVisibleLegend.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    layer.setVisibleInLegende(checkVisibleLegend.isSelected());
                    // Only the legend changes here, so shape recalculation and needMapUpdate are
                    // not called.
                    viewer.recomputeLegend((Graphics2D) viewer.getGraphics());
                    viewer.repaint();
                }
            });

            buttonLayerName.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    String newname = JOptionPane.showInputDialog(listPanel, "New display name for layer", layer.getLabel());
                    // showInputDialog returns null on Cancel; a null or unchanged name skips the
                    // redraw and the row rebuild.
                    if (newname != null && !newname.equals(layer.getLabel())) {
                        layer.setLabel(newname);
                        viewer.recomputeLegend((Graphics2D) viewer.getGraphics());
                        viewer.recalculateShapes();
                        viewer.needMapUpdate();
                        viewer.repaint();
                        refreshLayerList();
                    }
                }
            });

            //===================================
            //Color
            final JLabel labelOuterColor = new JLabel(layer.getColorHolder().getDescription() + " (" + layer.getName() + ")");
            // A JLabel paints its background only when opaque, so without this the color swatch
            // would not show.
            labelOuterColor.setOpaque(true);

            // The swatch shows getTilingColor, while the chooser below starts from getColor; both
            // come from the layer's color holder.
            Color c = layer.getColorHolder().getTilingColor();
            labelOuterColor.setBackground(c);
            // Weighted brightness on a 0–255 scale. For pure blue (0,0,255) it is
            // sqrt(0.114·65025) ≈ 86, giving white text. For pure red it is sqrt(0.3·65025) ≈ 140,
            // giving black text.
            double brightness = Math.sqrt(0.3 * c.getRed() * c.getRed() + 0.587 * c.getGreen() * c.getGreen() + 0.114 * c.getBlue() * c.getBlue());
            if (brightness < 130) {
                labelOuterColor.setForeground(Color.WHITE);
            } else {
                labelOuterColor.setForeground(Color.BLACK);
            }

            labelOuterColor.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent me) {

                    // Captured before any live preview, so Cancel can put the layer back exactly
                    // as it was.
                    final Color originalColor = layer.getColorHolder().getColor();
                    final JColorChooser colorChooser = new JColorChooser(layer.getColorHolder().getColor());
                    ColorSelectionModel model = colorChooser.getSelectionModel();
                    // Live preview: each selection in the chooser is written to the layer at once
                    // and the map redrawn, while the swatch label stays unchanged.
                    model.addChangeListener(new ChangeListener() {

                        @Override
                        public void stateChanged(ChangeEvent evt) {
                            ColorSelectionModel model = (ColorSelectionModel) evt.getSource();
                            layer.getColorHolder().setColor(model.getSelectedColor());
                            viewer.recalculateShapes();
                            viewer.repaint();
                        }
                    });
                    colorChooser.setVisible(true);
                    // The modal dialog calls the first listener on OK and the second on Cancel.
                    JDialog dialog = JColorChooser.createDialog(LayerOrganizerPanel.this, "Choose a Color", true, colorChooser, new ActionListener() {

                        @Override
                        public void actionPerformed(ActionEvent ae) {
                            // OK re-applies the chooser's final color. It refreshes the swatch and
                            // its text contrast only here, since the previews changed the layer
                            // but not the label.
                            layer.getColorHolder().setColor(colorChooser.getColor());
                            Color c = layer.getColorHolder().getTilingColor();
                            labelOuterColor.setBackground(c);
                            double brightness = Math.sqrt(0.3 * c.getRed() * c.getRed() + 0.587 * c.getGreen() * c.getGreen() + 0.114 * c.getBlue() * c.getBlue());
                            if (brightness < 130) {
                                labelOuterColor.setForeground(Color.WHITE);
                            } else {
                                labelOuterColor.setForeground(Color.BLACK);
                            }
                            viewer.recalculateShapes();
                            viewer.repaint();
                        }
                    }, new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent ae) {
                            // Cancel restores the captured color; the swatch needs no reset
                            // because previews never touched it.
                            layer.getColorHolder().setColor(originalColor);
                            viewer.recalculateShapes();
                            viewer.repaint();
                        }
                    });
                    // The dialog is modal, so this call blocks until OK or Cancel closes it.
                    dialog.setVisible(true);
                }
            }
            );

            JPanel panelColor = new JPanel();

            //Setup for layers with separate outer and inner (fill) colors
            if (layer.getColorHolder() instanceof DoubleColorHolder) {
                // Layers with a DoubleColorHolder get two swatches side by side. The outer color
                // shows the description, and the fill color is labelled with the layer key.
                panelColor.setLayout(new GridLayout(1, 2));
                panelColor.add(labelOuterColor);
                // Overwrites the text set above, dropping the layer name in parentheses.
                labelOuterColor.setText(layer.getColorHolder().getDescription());
                final JLabel labelInnerColor = new JLabel("(" + layer.getKey() + ")");
                labelInnerColor.setOpaque(true);
                final DoubleColorHolder dch = (DoubleColorHolder) layer.getColorHolder();
                // As with the outer swatch, the label shows getFillColorTiling while the chooser
                // below starts from getFillColor.
                c = dch.getFillColorTiling();
                labelInnerColor.setBackground(c);
                brightness = Math.sqrt(0.3 * c.getRed() * c.getRed() + 0.587 * c.getGreen() * c.getGreen() + 0.114 * c.getBlue() * c.getBlue());
                if (brightness < 130) {
                    labelInnerColor.setForeground(Color.WHITE);
                } else {
                    labelInnerColor.setForeground(Color.BLACK);
                }

                // Same preview, OK and Cancel pattern as the outer swatch, applied to the holder's
                // fill color.
                labelInnerColor.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent me) {

                        final Color originalColor = dch.getFillColor();
                        final JColorChooser colorChooser = new JColorChooser(originalColor);
                        ColorSelectionModel model = colorChooser.getSelectionModel();
                        model.addChangeListener(new ChangeListener() {

                            @Override
                            public void stateChanged(ChangeEvent evt) {
                                ColorSelectionModel model = (ColorSelectionModel) evt.getSource();
                                dch.setFillColor(model.getSelectedColor());
                                viewer.recalculateShapes();
                                viewer.repaint();
                            }
                        });
                        colorChooser.setVisible(true);
                        JDialog dialog = JColorChooser.createDialog(LayerOrganizerPanel.this, "Choose Inner Color", true, colorChooser, new ActionListener() {

                            @Override
                            public void actionPerformed(ActionEvent ae) {
                                dch.setFillColor(colorChooser.getColor());
                                Color c = dch.getFillColorTiling();
                                labelInnerColor.setBackground(c);
                                double brightness = Math.sqrt(0.3 * c.getRed() * c.getRed() + 0.587 * c.getGreen() * c.getGreen() + 0.114 * c.getBlue() * c.getBlue());
                                if (brightness < 130) {
                                    labelInnerColor.setForeground(Color.WHITE);
                                } else {
                                    labelInnerColor.setForeground(Color.BLACK);
                                }
                                viewer.recalculateShapes();
                                viewer.repaint();
                            }
                        }, new ActionListener() {

                            @Override
                            public void actionPerformed(ActionEvent ae) {
                                dch.setFillColor(originalColor);
                                viewer.recalculateShapes();
                                viewer.repaint();
                            }
                        });
                        dialog.setVisible(true);
                    }
                }
                );
                panelColor.add(labelInnerColor);
            } else {
                // A single-color layer has one swatch filling the whole center.
                panelColor.setLayout(new BorderLayout());
                panelColor.add(labelOuterColor, BorderLayout.CENTER);
            }
            //===================================
            //Up/Down
            JPanel panelOrder = new JPanel(new GridLayout(2, 1));
            JButton buttonUP = new JButton("UP");
            final JButton buttonDown = new JButton("DOWN");
            // The top row's UP wraps the layer to the bottom of the paint order, so its caption
            // says where it goes.
            if (position == 0) {
                buttonUP.setText("BOTTOM");
            }
            // The bottom row's DOWN wraps the layer to the top.
            if (position == viewer.getLayers().size() - 1) {
                buttonDown.setText("TOP");
            }

            // GridLayout ignores these constraints and places components by add order, so UP sits
            // above DOWN.
            panelOrder.add(buttonUP, BorderLayout.NORTH);
            panelOrder.add(buttonDown, BorderLayout.SOUTH);
            panel.add(panelOrder, BorderLayout.EAST);

            buttonUP.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    try {
                        // The index is searched by identity in the live list, since earlier moves
                        // may have shifted it since this row was built.
                        int position = -1;
                        for (int i = 0; i < viewer.getLayers().size(); i++) {
                            if (viewer.getLayers().get(i) == layer) {
                                position = i;
                                break;
                            }
                        }

                        // The last element is painted last and shown in the top row; UP there
                        // wraps it to index 0, the bottom row.
                        if (position == viewer.getLayers().size() - 1) {
                            viewer.getLayers().remove(position);
                            viewer.getLayers().add(0, layer);
                            Point p = MouseInfo.getPointerInfo().getLocation();
                            Robot r = new Robot();
                            // Moves the pointer down by size−1 rows, taking a row as two button
                            // heights. With 4 layers and 20-pixel buttons, that is 20·2·3 = 120
                            // pixels, landing on the bottom row.
                            r.mouseMove((int) p.getX(), (int) (p.getY() + buttonDown.getHeight() * 2 * (viewer.getLayers().size() - 1)));
                        } else {
                            viewer.getLayers().remove(position);
                            // After the remove, the later elements shift left. So with [A, B, C],
                            // moving B gives [A, C] then [A, C, B], and B is now painted last.
                            viewer.getLayers().add(position + 1, layer);
                            Point p = MouseInfo.getPointerInfo().getLocation();
                            Robot r = new Robot();
                            // The moved layer's row is now one row higher, so the pointer goes up
                            // two button heights.
                            r.mouseMove((int) p.getX(), (int) (p.getY() - buttonDown.getHeight() * 2));
                        }
                    } catch (AWTException ex) {
                        // new Robot() throws AWTException when the platform does not allow
                        // low-level input control; the error is only logged.
                        Logger.getLogger(LayerOrganizerPanel.class.getName()).log(Level.SEVERE, null, ex);
                    } finally {
                        // The list is reordered before the pointer moves, so this runs even when
                        // no Robot can be made.
                        viewer.recalculateShapes();
                        viewer.needMapUpdate();
                        viewer.repaint();
                        refreshLayerList();
                        listPanel.repaint();
                    }
                }
            });
            buttonDown.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    try {
                        int position = -1;
                        for (int i = 0; i < viewer.getLayers().size(); i++) {
                            if (viewer.getLayers().get(i) == layer) {
                                position = i;
                                break;
                            }
                        }

                        // Index 0 is painted first and shown in the bottom row; DOWN there wraps
                        // it to the end of the list, the top row.
                        if (position == 0) {
                            viewer.getLayers().remove(position);
                            viewer.getLayers().add(layer);
                            Point p = MouseInfo.getPointerInfo().getLocation();
                            Robot r = new Robot();
                            // Moves the pointer up by size−1 rows to reach the top row, mirroring
                            // the UP wrap.
                            r.mouseMove((int) p.getX(), (int) (p.getY() - buttonDown.getHeight() * 2 * (viewer.getLayers().size() - 1)));
                        } else {
                            viewer.getLayers().remove(position);
                            // With [A, B, C], moving B gives [A, C] then [B, A, C], so B is
                            // painted first and shown one row lower.
                            viewer.getLayers().add(position - 1, layer);
                            Point p = MouseInfo.getPointerInfo().getLocation();
                            Robot r = new Robot();
                            // The row is now one row lower, so the pointer goes down two button
                            // heights.
                            r.mouseMove((int) p.getX(), (int) (p.getY() + buttonDown.getHeight() * 2));
                        }
                    } catch (AWTException ex) {
                        Logger.getLogger(LayerOrganizerPanel.class.getName()).log(Level.SEVERE, null, ex);
                    } finally {
                        // The list is reordered before the pointer moves, so this runs even when
                        // no Robot can be made.
                        viewer.recalculateShapes();
                        viewer.needMapUpdate();
                        viewer.repaint();
                        refreshLayerList();
                        listPanel.repaint();
                    }
                }
            });

            panelLeft.add(checkVisible, BorderLayout.WEST);
            panelLeft.add(checkVisibleLegend, BorderLayout.CENTER);
            panelLeft.add(buttonLayerName, BorderLayout.EAST);
            panel.add(panelLeft, BorderLayout.WEST);

            panel.add(panelColor, BorderLayout.CENTER);
            listPanel.add(panel);

            // Advances the display row index that decides the next row's captions.
            position++;
        }
        // Needed after removeAll and add, so the grid is laid out again with the new rows.
        listPanel.revalidate();
        listPanel.repaint();
    }
    
}
