/*
 * Builds a Swing side panel for the map viewer's WMS overlay layers. It has a slider for the
 * overall overlay alpha at the top, one legend tab per layer in the middle, and an ordering list
 * at the bottom. Each row of the list edits one layer's visibility, alpha and position directly in
 * the viewer's own layer list, then asks the viewer to update and repaint. refreshLayerList
 * rebuilds every row and tab from that list. Both move handlers call it again, so the rows mirror
 * the current order, with the last-painted layer shown first.
 */
package com.quavorio.rgis.view;

import com.quavorio.rgis.view.shapes.layer.wms.OverlayLayer;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class WMSLayerOrganizer extends JPanel{
    MapViewer viewer;
    /**
     * Holds one row per layer; its GridLayout row count is reset to the layer count on each
     * refresh.
     */
    JPanel listPanel;
    JTabbedPane tabs = new JTabbedPane();
    
    JPanel panelOrder;
    /**
     * The titled border is kept in a field so the slider listener can retitle it in place. The
     * panel is repainted because changing a border title does not redraw it by itself.
     */
    JPanel panelSlider;
    TitledBorder borderSlider;
    JSlider sliderAlpha;
    public WMSLayerOrganizer(MapViewer viewer) {
        tabs.setBorder(new TitledBorder("Legende"));
        panelOrder = new JPanel(new BorderLayout());
        panelOrder.setBorder(new TitledBorder("Ordering"));
        setLayout(new BorderLayout());
        panelOrder.add(new JLabel("TOP -- last painted"), BorderLayout.NORTH);
        panelOrder.add(new JLabel("BOTTOM -- first painted"), BorderLayout.SOUTH);
        this.viewer = viewer;
        listPanel = new JPanel();
        panelOrder.add(new JScrollPane(listPanel),BorderLayout.CENTER);
        add(panelOrder,BorderLayout.SOUTH);
        add(tabs,BorderLayout.CENTER);
        panelSlider = new JPanel(new BorderLayout());
        // Alpha is shown as a whole percent truncated by the int cast: 0.5 shows 50%, 0.337 shows
        // 33%.
        borderSlider = new TitledBorder("Overlay alpha = "+(int)(viewer.getBackGroundOverlayAlpha()*100)+"%");
        panelSlider.setBorder(borderSlider);
        sliderAlpha = new JSlider(JSlider.HORIZONTAL);
        // With the default minimum of 0, the slider runs 0..100, one step per percent.
        sliderAlpha.setMaximum(100);
        sliderAlpha.setValue((int) (viewer.getBackGroundOverlayAlpha() *100));
        panelSlider.add(sliderAlpha,BorderLayout.NORTH);
        add(panelSlider,BorderLayout.NORTH);
        sliderAlpha.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent ce) {
                // Dividing by 100f maps the slider back to a 0..1 float, so 50 gives 0.5.
                // needMapUpdate is set before repaint is requested, so the flag is already in
                // place when painting runs.
                viewer.setBackGroundOverlayAlpha(sliderAlpha.getValue()/100.f);
                borderSlider.setTitle("Overlay alpha = "+(int)(viewer.getBackGroundOverlayAlpha()*100)+"%");
                panelSlider.repaint();
                viewer.needMapUpdate();
                viewer.repaint();
            }
        });
        // viewer.getWMSLayers() must already return a list here, because the first rebuild reads
        // its size.
        refreshLayerList();
    }
    /**
     * Rebuilds all rows and tabs from scratch, and each row's listeners capture their layer and
     * the reversed snapshot made here. The selected tab is remembered by component name and
     * reselected afterwards. If two layers share a name, the later one in display order ends up
     * selected. The method is final because the constructor calls it.
     */
    public final void refreshLayerList(){
        int nb_elements = viewer.getWMSLayers().size();
        listPanel.removeAll();
        listPanel.setLayout(new GridLayout(nb_elements, 1));
        String selectedName = "";
        if(tabs.getSelectedComponent()!=null){
            selectedName = tabs.getSelectedComponent().getName();
        }
        tabs.removeAll();
        // Copies the list and then reverses the copy, so the viewer's own order is untouched. With
        // viewer layers [A, B, C], the rows show C, B, A.
        final ArrayList<OverlayLayer> layers = new ArrayList<OverlayLayer>(viewer.getWMSLayers());
        Collections.reverse(layers);
        // This is the display row: row 0 is viewer index size-1.
        int position = 0;
        for(final OverlayLayer layer:layers){
            JPanel panel = new JPanel(new BorderLayout());
            JPanel panelLeft = new JPanel(new BorderLayout());
            JCheckBox checkVisible = new JCheckBox("Show", layer.isVisible());
            
            checkVisible.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent ae) {
                    layer.setVisible(checkVisible.isSelected());
                    viewer.recomputeLegend();
                    viewer.needToAdjustBackgroundOverlay();
                    viewer.repaint();
                }
            });
            final JLabel label = new JLabel(layer.getName()+" ("+(int)(layer.getAlpha()*100)+"%)");
            final JSlider bar = new JSlider(JSlider.HORIZONTAL);
            bar.setMaximum(100);
            bar.setValue((int) (100*layer.getAlpha() ));
            bar.addChangeListener(new ChangeListener(){
                public void stateChanged(ChangeEvent ce){
                    layer.setAlpha(bar.getValue()/100.f);
                    viewer.needToAdjustBackgroundOverlay();
                    viewer.repaint();
                    label.setText(layer.getName()+" ("+(int)(layer.getAlpha()*100)+"%)");
                }
            });
            // This local panel shadows the field of the same name. GridLayout ignores the
            // BorderLayout constraints below, so UP sits above DOWN in the order they are added.
            JPanel panelOrder = new JPanel(new GridLayout(2,1));
            final JButton buttonUP = new JButton("UP");
            final JButton buttonDown = new JButton("DOWN");
            // UP on the top row wraps the layer to the bottom, and DOWN on the bottom row wraps it
            // to the top. Those two buttons are relabelled with where the layer will land.
            if(position==0){
                buttonUP.setText("BOTTOM");
            }
            if(position==viewer.getWMSLayers().size()-1){
                buttonDown.setText("TOP");
            }
            panelOrder.add(buttonUP, BorderLayout.NORTH);
            panelOrder.add(buttonDown, BorderLayout.SOUTH);
            panel.add(panelOrder, BorderLayout.EAST);
            
            buttonUP.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent ae) {
                    try {
                        // layers is the snapshot from the refresh that built this row. Returning
                        // here still runs the finally block, so the rows are rebuilt even when
                        // nothing moves.
                        if (layers.size() < 2) {
                            return;
                        }
                        // The layer is looked up by identity in the live list, because its display
                        // row is not its viewer index.
                        int position = -1;
                        for (int i = 0; i < viewer.getWMSLayers().size(); i++) {
                            if (viewer.getWMSLayers().get(i) == layer) {
                                position = i;
                                break;
                            }
                        }
                        if (position == viewer.getWMSLayers().size() - 1) {
                            //already on top: wrap around to the bottom
                            viewer.getWMSLayers().remove(position);
                            viewer.getWMSLayers().add(0, layer);
                            // The pointer is moved so it stays over the moved entry after the rows
                            // are rebuilt. One row is two button heights. With 20 px buttons and
                            // getWMSLayers().size() of 4, it moves 20*2*3 = 120 px down.
                            Point p = MouseInfo.getPointerInfo().getLocation();
                            // Robot can throw AWTException, which is logged below. The list has
                            // already been reordered by then, and the rows are rebuilt anyway.
                            Robot r = new Robot();
                            r.mouseMove((int) p.getX(), (int) (p.getY() + buttonDown.getHeight() * 2 * (viewer.getWMSLayers().size() - 1)));
                        } else {
                            //move one step up and keep the cursor on the moved entry
                            viewer.getWMSLayers().remove(position);
                            // Raising the index moves the layer one row up in the reversed
                            // display. For example, with 4 layers, index 1 (row 2) goes to index 2
                            // (row 1), so the pointer goes up one row, which is two button
                            // heights.
                            viewer.getWMSLayers().add(position + 1, layer);
                            Point p = MouseInfo.getPointerInfo().getLocation();
                            Robot r = new Robot();
                            r.mouseMove((int) p.getX(), (int) (p.getY() - buttonDown.getHeight() * 2));
                        }
                    } catch (AWTException ex) {
                        Logger.getLogger(WMSLayerOrganizer.class.getName()).log(Level.SEVERE, null, ex);
                    } finally {
                        // These steps run whether or not the move or the Robot call succeeded. The
                        // viewer and the rows therefore reflect the list as it stands after the
                        // click.
                        viewer.needToAdjustBackgroundOverlay();
                        viewer.repaint();
                        refreshLayerList();
                        listPanel.repaint();
                    }

                }
            });
            buttonDown.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent ae) {
                    // Unlike in the UP handler, this return comes before the try, so no refresh
                    // happens when there are fewer than two layers.
                    if(layers.size()<2){
                        return;
                    }
                    try {
                        int position = -1;
                        for (int i = 0; i < viewer.getWMSLayers().size(); i++) {
                            if (viewer.getWMSLayers().get(i) == layer) {
                                position = i;
                                break;
                            }
                        }
                        if (position == 0) {
                            //already at the bottom: wrap around to the top
                            viewer.getWMSLayers().remove(position);
                            // add without an index appends, so the layer becomes the last painted,
                            // which is the top row. The pointer therefore moves up size-1 rows,
                            // the reverse of UP's wrap.
                            viewer.getWMSLayers().add(layer);
                            Point p = MouseInfo.getPointerInfo().getLocation();
                            Robot r = new Robot();
                            r.mouseMove((int) p.getX(), (int) (p.getY() - buttonDown.getHeight() * 2 * (viewer.getWMSLayers().size() - 1)));
                        } else {
                            //move one step down and keep the cursor on the moved entry
                            viewer.getWMSLayers().remove(position);
                            // Lowering the index moves the layer one row down in the display, and
                            // the pointer follows it down by two button heights.
                            viewer.getWMSLayers().add(position - 1, layer);
                            Point p = MouseInfo.getPointerInfo().getLocation();
                            Robot r = new Robot();
                            r.mouseMove((int) p.getX(), (int) (p.getY() + buttonDown.getHeight() * 2));
                        }
                    } catch (AWTException ex) {
                        Logger.getLogger(WMSLayerOrganizer.class.getName()).log(Level.SEVERE, null, ex);
                    } finally {
                        viewer.needToAdjustBackgroundOverlay();
                        viewer.repaint();
                        refreshLayerList();
                        listPanel.repaint();
                    }

                }
            });
            
            panelLeft.add(checkVisible, BorderLayout.WEST);
            panel.add(panelLeft, BorderLayout.CENTER);
            JPanel panelWest = new JPanel(new BorderLayout());
            label.setVerticalAlignment(JLabel.BOTTOM);
            panelWest.add(label, BorderLayout.NORTH);
            panelWest.add(bar, BorderLayout.CENTER);
            panel.add(panelWest, BorderLayout.WEST);
            panel.setBorder(new LineBorder(Color.white));
            listPanel.add(panel);
            position++;
            // Adds one legend tab per layer in the same top-first order. A layer without a legend
            // image gets an "N/A" label.
            JLabel ilabel;
            if(layer.getLegende()!=null){
                ilabel = new JLabel(new ImageIcon(layer.getLegende()));
            }else{
                ilabel = new JLabel("N/A");
            }
            JScrollPane imagePanel = new JScrollPane(ilabel);
            // The tab title comes from this component name, and the next refresh uses the same
            // name to restore the selection.
            imagePanel.setName(layer.getName());
            tabs.add(imagePanel);
            if(layer.getName().equals(selectedName)){
                tabs.setSelectedIndex(tabs.getComponentCount()-1);
            }
        }
        // Revalidation is needed because rows and tabs were removed and added after the last
        // layout.
        listPanel.revalidate();
        tabs.revalidate();
        listPanel.repaint();
    }
    
    
}
