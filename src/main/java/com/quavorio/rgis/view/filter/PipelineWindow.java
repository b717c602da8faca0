package com.quavorio.rgis.view.filter;

import com.quavorio.rgis.view.MapViewer;
import com.quavorio.rgis.view.filter.views.AreaShapeView;
import com.quavorio.rgis.view.filter.views.ArrowShapeView;
import com.quavorio.rgis.view.filter.views.ContainerView;
import com.quavorio.rgis.view.filter.views.LineShapeView;
import com.quavorio.rgis.view.filter.views.ShapeView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

/**
 * Window of the pipeline: ViewFrames side by side, and a tool bar that adds views. An output is
 * connected by clicking its out button, then the in button of the frame that should read it.
 */
public class PipelineWindow extends JFrame {

    private static final int GAP = 5;

    private final MapViewer mapViewer;
    /**
     * No layout manager: ViewFrames size themselves, and arrangeFrames places them.
     */
    private final JPanel panelFrames = new JPanel(null);
    /**
     * Frame and output index chosen by the last clickedOut, null when none is waiting.
     */
    private ViewFrame outFrame;
    private int outIndex;

    public PipelineWindow(MapViewer mapViewer) {
        super("Pipeline");
        this.mapViewer = mapViewer;

        JToolBar toolBar = new JToolBar();
        // Each button puts a new view of its kind, made for its new frame, into the window.
        ActionListener addView = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                ViewFrame vf = new ViewFrame(PipelineWindow.this);
                switch (ae.getActionCommand()) {
                    case "Container":
                        vf.setView(new ContainerView(vf));
                        break;
                    case "Line":
                        vf.setView(new LineShapeView(vf));
                        break;
                    case "Arrow":
                        vf.setView(new ArrowShapeView(vf));
                        break;
                    default:
                        vf.setView(new AreaShapeView(mapViewer, vf));
                }
                addViewFrame(vf);
            }
        };
        for (String name : new String[] {"Container", "Line", "Arrow", "Area"}) {
            JButton button = new JButton(name);
            button.addActionListener(addView);
            toolBar.add(button);
        }

        getContentPane().add(toolBar, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(panelFrames), BorderLayout.CENTER);
        setSize(1000, 300);
    }

    /**
     * Puts a frame whose view is already set after the last one. A ShapeView gets the map.
     */
    public void addViewFrame(ViewFrame frame) {
        if (frame.getView() instanceof ShapeView) {
            ((ShapeView<?>) frame.getView()).setMapViewer(mapViewer);
        }
        panelFrames.add(frame);
        arrangeFrames();
    }

    /**
     * Keeps the chosen output for the next clickedIn and marks its frame.
     */
    public void clickedOut(ViewFrame frame, int index) {
        if (outFrame != null) {
            outFrame.isFocussed(false);
            outFrame.repaint();
        }
        outFrame = frame;
        outIndex = index;
        frame.isFocussed(true);
        frame.repaint();
    }

    /**
     * Connects the kept output to the frame's view and calculates it. Without a kept output
     * nothing happens, nor when the frame's view is that output's view or one of its sources: the
     * loop would make the views ask each other for their output without end.
     */
    public void clickedIn(ViewFrame frame) {
        if (outFrame == null) {
            return;
        }
        for (Object v = outFrame.getView(); v instanceof InputContainer; v = ((InputContainer) v).getSource()) {
            if (v == frame.getView()) {
                return;
            }
        }
        InputContainer input = (InputContainer) frame.getView();
        input.setInputContainer((HasOutput) outFrame.getView(), outIndex);
        input.calculateAsLeaves();
        outFrame.isFocussed(false);
        outFrame.repaint();
        outFrame = null;
    }

    /**
     * Takes the frame out of the window; the frames after it move up. A kept output of the frame
     * is dropped.
     */
    public void removeFrame(ViewFrame frame) {
        if (outFrame == frame) {
            outFrame = null;
        }
        panelFrames.remove(frame);
        arrangeFrames();
    }

    /**
     * Places the frames left to right in the order they were added and sizes the panel for the
     * scroll pane.
     */
    private void arrangeFrames() {
        int x = GAP;
        int height = 0;
        for (Component c : panelFrames.getComponents()) {
            c.setLocation(x, GAP);
            x += c.getWidth() + GAP;
            height = Math.max(height, c.getHeight());
        }
        panelFrames.setPreferredSize(new Dimension(x, height + GAP + GAP));
        panelFrames.revalidate();
        panelFrames.repaint();
    }
}
