/*
 * Edits a DoubleColorHolder through a three-row panel: a line-width field, an outline-colour
 * button and a fill-colour button. Each button opens a modal colour chooser, and every selection
 * in it is written into the holder at once and redrawn on the MapViewer as a preview. OK keeps the
 * choice and recolours the button; Cancel restores the colour held when the dialog opened.
 * Pressing Enter in the width field stores a new round stroke on the holder. The panel registers
 * as the holder's ColorListener, so its swatches follow colour changes made elsewhere.
 */
package com.quavorio.rgis.view;

import com.quavorio.rgis.view.filter.views.ColorListener;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DoubleColorholderView extends JPanel implements ColorListener {

	JButton buttonFarbe;
	JButton buttonFillColor;
	JFormattedTextField textLineWidth;

	final DoubleColorHolder colorholder;
	final MapViewer mapViewer;

	public DoubleColorholderView(final MapViewer mapviewer,
			final DoubleColorHolder ch) {
		// Three rows of label/control pairs; the grid fills row by row, so each label must be
		// added just before its control.
		super(new GridLayout(3, 2));
		this.mapViewer = mapviewer;
		this.colorholder = ch;
		// The holder keeps this view as a listener and calls changedColor when its colours change.
		this.colorholder.addColorListener(this);
		add(new JLabel("Width:"));
		// The Float initial value makes the field's formatter produce Float values, which the cast
		// in the width listener relies on.
		textLineWidth = new JFormattedTextField(new Float(1));
		textLineWidth.setText("1");
		add(textLineWidth);

		add(new JLabel("Outline"));
		// Erstelle eine Button zum Auswählen der Farbe
		buttonFarbe = new JButton("...");
		buttonFarbe.setOpaque(true);
		buttonFarbe.setBackground(colorholder.getTilingColor()); // Ändere die
																	// Farbe des
																	// Buttons
		add(buttonFarbe);
		buttonFillColor = new JButton("...");
		buttonFillColor.setOpaque(true);
		// Uses the opaque tiling copy, so a translucent fill still shows as a solid swatch.
		buttonFillColor.setBackground(colorholder.getFillColorTiling()); // Ändere
																			// die
																			// Farbe
																			// des
																			// Buttons
		add(new JLabel("Filling"));
		add(buttonFillColor);

		// Füge einen ActionListener hinzu
		buttonFarbe.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// Captured before any preview changes the holder, so Cancel can undo every live
				// change made while the dialog was open.
				final Color originalColor = colorholder.getColor(); // Speichere
																	// die
																	// ursprüngliche
																	// Farbe
				final JColorChooser colorChooser = new JColorChooser(
						colorholder.getColor());

				// Füge einen ChangeListener hinzu, um die Farbänderung zu
				// verfolgen
				ColorSelectionModel model = colorChooser.getSelectionModel();
				// Each selection change is pushed into the holder and the map's shapes are
				// recalculated, giving a live preview before OK is pressed.
				model.addChangeListener(new ChangeListener() {

					@Override
					public void stateChanged(ChangeEvent evt) {
						ColorSelectionModel model = (ColorSelectionModel) evt
								.getSource();
						colorholder.setColor(model.getSelectedColor());
						if (mapViewer != null) {
							mapViewer.recalculateShapes();
							mapViewer.repaint(); // Karte mit der neuen Farbe
												// neu zeichnen
						}
					}
				});

				colorChooser.setVisible(true);
				// The dialog is modal, so dialog.setVisible(true) below blocks until OK or Cancel
				// runs one of the two listeners.
				final JDialog dialog = JColorChooser.createDialog(
						DoubleColorholderView.this, // Der übergeordnete
													// Container
						"Choose a Color", // Der Titel des Dialogs
						true, // Modalität des Dialogs
						colorChooser, // Der JColorChooser
						new ActionListener() { // OK-ActionListener
							public void actionPerformed(ActionEvent ae) {
								// Übernehme die gewählte Farbe
								colorholder.setColor(colorChooser.getColor());

								// Shapes are recalculated after the colour is set, so the map
								// redraws with the chosen outline.
								mapViewer.recalculateShapes();
								mapViewer.repaint();
								Color c = colorholder.getTilingColor();
								DoubleColorholderView.this.buttonFarbe
										.setBackground(c);
								// Weighted brightness, about 0 to 255. Pure red (255, 0, 0) gives
								// sqrt(0.3·65025) ≈ 139.7, so black text; pure blue gives
								// sqrt(0.114·65025) ≈ 86.1, so white text.
								double brightness = Math.sqrt(0.3 * c.getRed()
										* c.getRed() + 0.587 * c.getGreen()
										* c.getGreen() + 0.114 * c.getBlue()
										* c.getBlue());
								// Setze die Schriftfarbe, wenn die
								// Helligkeitswert unter 130 liegt
								if (brightness < 130) {
									DoubleColorholderView.this.buttonFarbe
											.setForeground(java.awt.Color.WHITE);
								} else {
									DoubleColorholderView.this.buttonFarbe
											.setForeground(java.awt.Color.BLACK);
								}
								mapViewer.repaint();
							}
						}, new ActionListener() {
							// reset Color
							public void actionPerformed(ActionEvent e) {
								// Restores the colour saved when the dialog opened, undoing all
								// previews.
								colorholder.setColor(originalColor);
								mapViewer.recalculateShapes();
								mapViewer.repaint();
							}
						});
				dialog.setVisible(true);
			}
		});
		buttonFillColor.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// Saved for the Cancel listener, as for the outline button.
				final Color originalColor = colorholder.getFillColor(); // Speichere
																		// die
																		// ursprüngliche
																		// Farbe
				final JColorChooser colorChooser = new JColorChooser(
						colorholder.getFillColor());

				// Füge einen ChangeListener hinzu, um die Farbänderung zu
				// verfolgen
				ColorSelectionModel model = colorChooser.getSelectionModel();
				// setFillColor notifies listeners, so during the preview changedColor also
				// refreshes this panel's swatches.
				model.addChangeListener(new ChangeListener() {

					@Override
					public void stateChanged(ChangeEvent evt) {
						ColorSelectionModel model = (ColorSelectionModel) evt
								.getSource();
						colorholder.setFillColor(model.getSelectedColor());
						if (mapViewer != null) {
							mapViewer.recalculateShapes();
							mapViewer.repaint(); // Karte mit der neuen Farbe
												// neu zeichnen
						}
					}
				});

				colorChooser.setVisible(true);
				final JDialog dialog = JColorChooser.createDialog(
						DoubleColorholderView.this, // Der übergeordnete
													// Container
						"Choose a Color", // Der Titel des Dialogs
						true, // Modalität des Dialogs
						colorChooser, // Der JColorChooser
						new ActionListener() { // OK-ActionListener
							public void actionPerformed(ActionEvent ae) {
								// Übernehme die gewählte Farbe
								colorholder.setFillColor(colorChooser
										.getColor());

								mapViewer.recalculateShapes();
								mapViewer.repaint();
								// The contrast is judged on the opaque copy, since that is what
								// the button shows.
								Color c = colorholder.getFillColorTiling();
								DoubleColorholderView.this.buttonFillColor
										.setBackground(c);
								double brightness = Math.sqrt(0.3 * c.getRed()
										* c.getRed() + 0.587 * c.getGreen()
										* c.getGreen() + 0.114 * c.getBlue()
										* c.getBlue());
								// Setze die Schriftfarbe, wenn die
								// Helligkeitswert unter 130 liegt
								if (brightness < 130) {
									DoubleColorholderView.this.buttonFillColor
											.setForeground(java.awt.Color.WHITE);
								} else {
									DoubleColorholderView.this.buttonFillColor
											.setForeground(java.awt.Color.BLACK);
								}
								mapViewer.repaint();
							}
						}, new ActionListener() {
							// reset Color
							public void actionPerformed(ActionEvent e) {
								colorholder.setFillColor(originalColor);
								mapViewer.recalculateShapes();
								mapViewer.repaint();
							}
						});
				dialog.setVisible(true);

			}
		});

		// Fires on Enter and reads the field's value object rather than its raw text.
		textLineWidth.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ae) {
				float lineWidth = (Float) textLineWidth.getValue();
				// The stroke has round caps and joins, with the entered width in user-space units.
				colorholder.setStroke(new BasicStroke(lineWidth,
						java.awt.BasicStroke.CAP_ROUND,
						java.awt.BasicStroke.JOIN_ROUND)); // Erstelle einen
															// neuen BasicStroke
															// mit der gewünschten
															// Breite
			}
		});

	}

	@Override
	public String toString() {
		return super.toString();
	}

	/**
	 * Refreshes only the backgrounds; button text colours change only in the OK handlers.
	 */
	@Override
	public void changedColor() {
		buttonFarbe.setBackground(colorholder.getTilingColor());
		buttonFillColor.setBackground(colorholder.getFillColorTiling());
	}

}
