package com.quavorio.rgis.view;

import com.quavorio.rgis.view.shapes.Layer;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The ordering list of the legend: one row per legend item with its legend text, in the order the
 * legend draws them (top row first), and UP/DOWN buttons that move the item.
 */
public class LegendeOrganizerPanel extends JPanel {

    MapViewer viewer;
    JPanel listPanel;

    public LegendeOrganizerPanel(MapViewer viewer) {
        setLayout(new BorderLayout());
        add(new JLabel("TOP -- first legend row"), BorderLayout.NORTH);
        add(new JLabel("BOTTOM -- last legend row"), BorderLayout.SOUTH);
        this.viewer = viewer;
        listPanel = new JPanel();
        add(new JScrollPane(listPanel), BorderLayout.CENTER);
        refreshLayerList();
    }

    /**
     * Rebuilds every row from the viewer's legend items. It is final because the constructor
     * calls it.
     */
    public final void refreshLayerList() {
        final ArrayList<Layer> items = new ArrayList<Layer>(viewer.getLegendItems());
        listPanel.removeAll();
        listPanel.setLayout(new GridLayout(items.size(), 1));

        int position = 0;
        for (final Layer layer : items) {
            JPanel panel = new JPanel(new BorderLayout());
            panel.add(new JLabel(layer.getColorHolder().getDescription()), BorderLayout.CENTER);

            JPanel panelOrder = new JPanel(new GridLayout(2, 1));
            JButton buttonUP = new JButton("UP");
            JButton buttonDown = new JButton("DOWN");
            // UP on the top row wraps the item to the bottom, DOWN on the last row wraps it to the
            // top.
            if (position == 0) {
                buttonUP.setText("BOTTOM");
            }
            if (position == items.size() - 1) {
                buttonDown.setText("TOP");
            }
            panelOrder.add(buttonUP);
            panelOrder.add(buttonDown);
            panel.add(panelOrder, BorderLayout.EAST);

            buttonUP.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    ArrayList<Layer> legendItems = viewer.getLegendItems();
                    // The index is found by identity at click time, since the list may have
                    // changed since this row was built.
                    int position = legendItems.indexOf(layer);
                    legendItems.remove(position);
                    if (position == 0) {
                        legendItems.add(layer);
                    } else {
                        legendItems.add(position - 1, layer);
                    }
                    viewer.needMapUpdate();
                    viewer.repaint();
                    refreshLayerList();
                }
            });
            buttonDown.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    ArrayList<Layer> legendItems = viewer.getLegendItems();
                    int position = legendItems.indexOf(layer);
                    legendItems.remove(position);
                    if (position == legendItems.size()) {
                        legendItems.add(0, layer);
                    } else {
                        legendItems.add(position + 1, layer);
                    }
                    viewer.needMapUpdate();
                    viewer.repaint();
                    refreshLayerList();
                }
            });

            listPanel.add(panel);
            position++;
        }
        listPanel.revalidate();
        listPanel.repaint();
    }
}
