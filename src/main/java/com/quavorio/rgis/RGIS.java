package com.quavorio.rgis;

import com.quavorio.rgis.control.StartParameter;
import com.quavorio.rgis.view.LayerFrame;
import com.quavorio.rgis.view.MapViewer;
import com.quavorio.rgis.view.filter.PipelineWindow;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The start: the main window with the map, the layer window on its Layers tab and the pipeline
 * window. The optional first argument is the tile cache folder.
 */
public class RGIS {

    public static void main(String[] args) {
        if (args.length > 0) {
            StartParameter.TILE_CACHE = new File(args[0]);
        }
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                MapViewer mapViewer = new MapViewer();
                JFrame frame = new JFrame("RGIS");
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.add(mapViewer);
                frame.setSize(1000, 700);
                frame.setVisible(true);

                LayerFrame layerFrame = new LayerFrame(mapViewer);
                layerFrame.setSize(450, 400);
                layerFrame.setLocation(1000, 0);
                layerFrame.setVisible(true);
                layerFrame.showLayers();

                PipelineWindow pipelineWindow = new PipelineWindow(mapViewer);
                pipelineWindow.setSize(800, 400);
                pipelineWindow.setLocation(0, 700);
                pipelineWindow.setVisible(true);
            }
        });
    }
}
