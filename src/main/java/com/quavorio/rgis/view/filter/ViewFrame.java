/*
 * Wraps a ViewPanel in a box for the pipeline window. The box has a title bar (minimize toggle,
 * editable name, delete button), a row of connector buttons, and the view itself. setView must be
 * called after construction. It adds an In button when the view is an InputContainer and one Out
 * button per output container when it is a HasOutput, and each button forwards its clicks to the
 * PipelineWindow. Minimizing hides the view and shrinks the box, but a focused frame stays
 * expanded.
 */
package com.quavorio.rgis.view.filter;

import com.quavorio.rgis.model.OSMContainer;
import com.quavorio.rgis.view.filter.views.ShapeView;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

public class ViewFrame extends JPanel {

    JButton buttonIn;
    OutButton[] buttonOut;
    JButton buttonDelete;
    JButton buttonMinMaximize;
    /**
     * minimized is the user's choice; showMinimized is what is displayed, and it stays false while
     * the frame has focus.
     */
    private boolean minimized = false, showMinimized = false;
    ViewPanel view;
    public JTextField textName = new JTextField();
    PipelineWindow frame;
    /**
     * Size of the last expanded layout; minimizing keeps its width.
     */
    private Dimension minDim;
    private boolean focus;

    private TitledBorder border;

    private JPanel panelBottom;

    public ViewFrame(PipelineWindow frame) {
        super(new BorderLayout());
        this.frame = frame;
        // Placeholder border. setView replaces it with one titled by the view's name, and
        // isFocussed recolours whichever border is current.
        border = new TitledBorder("");
    }

    public void setView(ViewPanel component) {
        this.view = component;
        this.add(component, BorderLayout.SOUTH);
        panelBottom = new JPanel(new BorderLayout());
        this.add(panelBottom, BorderLayout.CENTER);

        if (component instanceof InputContainer) {
            buttonIn = new JButton("-> In");
            panelBottom.add(buttonIn, BorderLayout.WEST);
            buttonIn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    frame.clickedIn(ViewFrame.this);
                }
            });
        }
        if (component instanceof HasOutput) {
            final HasOutput outp = (HasOutput) component;
            // One grid row per output container. The label array must be at least as long as the
            // container array, because labels are read by the same index.
            final JPanel panelOutButtons = new JPanel(new GridLayout(outp.getOutputContainer().length, 1));
            panelBottom.add(panelOutButtons, BorderLayout.EAST);
            buttonOut = new OutButton[outp.getOutputContainer().length];
            int i = 0;
            for (OSMContainer outputContainer : outp.getOutputContainer()) {
                // The index is stored in the button so the listener can tell the window which
                // output was clicked.
                final OutButton outButton = new OutButton(outp.getOutputContainerLabel()[i], i);
                buttonOut[i] = outButton;
                panelOutButtons.add(outButton);
                outButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        frame.clickedOut(ViewFrame.this, outButton.getIndex());
                    }
                });
                i++;
            }
        }

        final JPanel panelTop = new JPanel(new BorderLayout());
        // Uses the view's current width, so the view should already be sized when setView is
        // called.
        panelTop.setPreferredSize(new Dimension(component.getWidth(), 15));
        this.add(panelTop, BorderLayout.NORTH);

        buttonMinMaximize = new JButton() {
            @Override
            protected void paintComponent(Graphics graphics) {
                super.paintComponent(graphics);
                Graphics2D g2 = (Graphics2D) graphics;
                g2.setColor(Color.BLACK);
                g2.setStroke(new BasicStroke(3));
                // Draws a square when minimized and a bottom line when expanded.
                if (minimized) {
                    g2.drawRect(3, 3, getWidth() - 7, getHeight() - 7);
                } else {
                    g2.drawLine(3, getHeight() - 4, getWidth() - 2, getHeight() - 4);
                }
            }
        };
        buttonDelete = new JButton("") {
            @Override
            protected void paintComponent(Graphics graphics) {
                super.paintComponent(graphics);
                Graphics2D g2 = (Graphics2D) graphics;
                g2.setColor(Color.BLACK);
                g2.setStroke(new BasicStroke(3));
                // Two corner-to-corner diagonals draw a cross.
                g2.drawLine(0, 0, getWidth(), getHeight());
                g2.drawLine(0, getHeight(), getWidth(), 0);
            }
        };
        panelTop.add(buttonMinMaximize, BorderLayout.WEST);
        panelTop.add(textName, BorderLayout.CENTER);
        panelTop.add(buttonDelete, BorderLayout.EAST);

        buttonMinMaximize.setSize(15, 15);
        buttonMinMaximize.setPreferredSize(new Dimension(15, 15));
        textName.setPreferredSize(new Dimension(200, 20));
        buttonDelete.setSize(15, 15);
        buttonDelete.setPreferredSize(new Dimension(15, 15));
        buttonDelete.setLocation(component.getWidth() - 15, -1);
        buttonDelete.setToolTipText("Delete");

        buttonDelete.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                // A ShapeView is destroyed before its frame is removed from the window.
                if (view != null && view instanceof ShapeView) {
                    ((ShapeView) view).destroy();
                }
                frame.removeFrame(ViewFrame.this);
                ViewFrame.this.revalidate();
            }
        });
        buttonMinMaximize.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                // Toggling sets both flags, but setShowMinimized still keeps a focused frame
                // expanded.
                minimized = !minimized;
                showMinimized = minimized;
                setShowMinimized(showMinimized);
            }
        });
        // First estimate only; updateSize recomputes minDim whenever the frame is shown expanded.
        minDim = new Dimension(view.getWidth() + 10, view.getSize().height + 30 + 40);
        updateSize();
        border = new TitledBorder(component.getComponentName());
        setBorder(border);
        revalidate();
        repaint();

    }

    /**
     * Expanded height is the view's preferred height plus 40 plus the connector row; minimized
     * height leaves out the view. With a 200 px view and a 25 px connector row, that gives 265 px
     * expanded and 65 px minimized.
     */
    public void updateSize() {
        if (view == null) {
            return;
        }
        if (showMinimized) {
            setSize(minDim.width, 40 + panelBottom.getPreferredSize().height);
        } else {
            minDim = new Dimension(view.getWidth() + 10, view.getPreferredSize().height + 40 + panelBottom.getPreferredSize().height);
            setSize(minDim.width, minDim.height);
        }
    }

    public ViewPanel getView() {
        return view;
    }

    public void setNameLabel(String name) {
        textName.setText(name);
    }

    public void minimize(boolean mini) {
        minimized = mini;
        setShowMinimized(mini);
    }

    public void setShowMinimized(boolean mini) {
        // The frame is shown minimized only when mini and minimized are both true and it lacks
        // focus. For example, a frame that is minimized and focused gives false here, so the view
        // is added back.
        showMinimized = mini & minimized && !focus;
        if (!showMinimized) {
            add(view, BorderLayout.SOUTH);
        } else {
            remove(view);
        }
        updateSize();
        revalidate();
    }

    public boolean isMinimized() {
        return minimized;
    }

    /**
     * Only recolours the border and does not call setShowMinimized. The focus rule takes effect on
     * the next minimize change.
     */
    public void isFocussed(boolean hasFocus) {
        focus = hasFocus;
        if (hasFocus) {
            border.setBorder(new LineBorder(Color.RED));
        } else {
            border.setBorder(new LineBorder(Color.lightGray));
        }
    }

    /**
     * Out button that remembers the index of the output container it stands for.
     */
    public class OutButton extends JButton {

        int index;

        public OutButton(String string, int index) {
            super(string);
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

    }
}
