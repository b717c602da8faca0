/*
 * A window with three tabs for arranging map layers, legend entries and overlays, all built on the
 * same MapViewer. A tab's list is refreshed each time that tab becomes selected, and the show
 * methods select a tab and refresh it directly. Closing only hides the frame, so the same panels
 * and their state are reused when it is shown again.
 */
package com.quavorio.rgis.view;

import java.awt.BorderLayout;
import java.awt.HeadlessException;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class LayerFrame extends JFrame {

    private final JTabbedPane tabs = new JTabbedPane();
    private final LayerOrganizerPanel layers;
    private final LegendeOrganizerPanel legend;
    private final WMSLayerOrganizer overlays;

    public LayerFrame(MapViewer mapviewer) throws HeadlessException {
        super("Layer Ordering");
        this.layers = new LayerOrganizerPanel(mapviewer);
        tabs.add("Layer", layers);
        this.legend = new LegendeOrganizerPanel(mapviewer);
        tabs.add("Legend", legend);
        this.overlays = new WMSLayerOrganizer(mapviewer);
        tabs.add("Overlay", overlays);
        this.setLayout(new BorderLayout());
        this.add(tabs, BorderLayout.CENTER);
        this.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        tabs.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent ce) {
                // Indices follow the order the tabs were added: 0 layers, 1 legend, 2 overlays.
                if (tabs.getSelectedIndex() == 0) {
                    layers.refreshLayerList();
                } else if (tabs.getSelectedIndex() == 1) {
                    legend.refreshLayerList();
                } else if (tabs.getSelectedIndex() == 2) {
                    overlays.refreshLayerList();
                }
            }
        });
    }

    public LayerOrganizerPanel getLayers() {
        return layers;
    }

    public LegendeOrganizerPanel getLegend() {
        return legend;
    }

    public void showLayers() {
        tabs.setSelectedIndex(0);
        // Selecting the tab that is already selected fires no change event, so this refresh covers
        // that case; when the tab does change, the list is refreshed twice.
        layers.refreshLayerList();
    }

    public void showLegend() {
        tabs.setSelectedIndex(1);
        legend.refreshLayerList();
    }

    public void showOverlays() {
        tabs.setSelectedIndex(2);
        overlays.refreshLayerList();
    }

}
