/*
 * Passes the output of one upstream view straight through and shows how many nodes, ways and
 * relations that output holds. setInputContainer records the upstream view and which of its
 * containers to read. prepareOutputContainer and calculateAsLeaves ask the upstream view to
 * prepare its output, then refresh the text area and the frame's name label. The output methods
 * delegate to the upstream view, so this view keeps no data of its own.
 */
package com.quavorio.rgis.view.filter.views;

import com.quavorio.rgis.model.OSMContainer;
import com.quavorio.rgis.view.filter.HasOutput;
import com.quavorio.rgis.view.filter.InputContainer;
import com.quavorio.rgis.view.filter.LoopException;
import com.quavorio.rgis.view.filter.ViewFrame;
import com.quavorio.rgis.view.filter.ViewPanel;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

/**
 * This class is a sample about how to implement {@link ViewPanel} and
 * {@link HasOutput}. The shown view will just display the content of the source
 * container of the previous {@link ViewPanel} and a connected
 * {@link HasOutput} view. An Export functionality is not implemented yet.
 */
public class ContainerView extends ViewPanel implements HasOutput, InputContainer {

    protected HasOutput sourceView;
    protected JTextArea textInfo = new JTextArea(3, 40);
    protected OSMContainer sourceContainer;

    public ContainerView(ViewFrame frame) {
        super(frame, new BorderLayout());
        setBorder(new TitledBorder("Container Info"));

        add(textInfo, BorderLayout.CENTER);
        textInfo.setEditable(false);
        // With no source yet, this shows the placeholder text and leaves the frame label
        // untouched.
        updateText();
        setSize(180, 60);
    }

    @Override
    public OSMContainer[] getOutputContainer() {
        if (sourceView == null) {
            // With no upstream view, a one-slot array holding null is returned, so callers that
            // read slot 0 get null instead of an exception.
            return new OSMContainer[1];
        }
        return sourceView.getOutputContainer();
    }

    @Override
    public String[] getOutputContainerLabel() {
        return new String[]{"Out->"};
    }

    @Override
    public boolean outputContainerFilled() {
        if (sourceView == null) {
            return false;
        }
        return sourceView.outputContainerFilled();
    }

    /**
     * Left empty because the output belongs to the upstream view and nothing is held here.
     */
    @Override
    public void resetOutputContainer() {
    }

    @Override
    public void prepareOutputContainer() throws LoopException {
        // Preparation is only requested while the upstream output is not yet filled.
        if (sourceView != null
                && !sourceView.outputContainerFilled()) {
            sourceView.prepareOutputContainer();
        }
        updateText();
    }

    protected void updateText() {
        if (sourceView == null || sourceContainer == null) {
            textInfo.setText("No source container");
            return;
        }
        if (!sourceView.outputContainerFilled()) {
            textInfo.setText("Source not yet\nprepared/filled.");
            return;
        }
        textInfo.setText("Nodes:" + sourceContainer.getNodes().size() + "\nWays :" + sourceContainer.getWays().size() + "\nRelations :" + sourceContainer.getRelations().size());
        // The frame label is a compact summary: 5 nodes and 2 ways give "N(5); W(2)", ways alone
        // give "W(2)", relations are never listed and an empty container gives an empty label.
        StringBuffer str = new StringBuffer();
        if (sourceContainer.getNodes().size() > 0) {
            str.append("N(" + sourceContainer.getNodes().size() + ")");
        }
        if (sourceContainer.getWays().size() > 0) {
            if (str.length() > 0) {
                str.append("; ");
            }
            str.append("W(" + sourceContainer.getWays().size() + ")");
        }
        frame.setNameLabel(str.toString());
    }

    @Override
    public boolean hasInputContainer() {
        return sourceView != null;
    }

    @Override
    public void setInputContainer(HasOutput view, int index) {
        sourceView = view;
        // index selects one of the upstream outputs and must lie within the array that
        // getOutputContainer returns.
        sourceContainer = view.getOutputContainer()[index];
    }

    @Override
    public void calculateAsLeaves() {
        if (sourceView == null) {
            return;
        }
        if (sourceView.outputContainerFilled()) {
            //should we be called again??
            //at the moment do nothing.
        }
        // Unlike prepareOutputContainer, this asks for preparation even when the output is already
        // filled; a LoopException is only logged and the text is still refreshed.
        try {
            sourceView.prepareOutputContainer();
        } catch (LoopException ex) {
            Logger.getLogger(ContainerView.class.getName()).log(Level.SEVERE, null, ex);
        }
        updateText();
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
    }

    @Override
    public String getComponentName() {
        return "Container " + getID();
    }

    @Override
    public HasOutput getSource() {
        return sourceView;
    }

    @Override
    public OSMContainer getSourceContainer() {
        return sourceContainer;
    }

    @Override
    public void resetCalculation() {
        // Only the displayed text depends on the upstream data, so refreshing it is all a reset
        // needs.
        updateText();
    }

}
