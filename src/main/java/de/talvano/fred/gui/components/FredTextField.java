/*
 * Text field that shows a gray italic hint while it holds no real text. The hint is kept as the
 * field's actual text, so getText maps it back to an empty string and setText shows it for empty
 * input. Gaining focus removes the hint so the user can type; losing focus while empty puts it
 * back.
 */
package de.talvano.fred.gui.components;

import de.talvano.common.Stuff;
import de.talvano.fred.FredMain;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

import org.apache.log4j.Logger;

/**
 * Textfeld, das bei leerem Inhalt einen Ausfüll-Hinweis in Grau und kursiv anzeigt.
 */
public class FredTextField extends JTextField {

	private static Logger LOG = Logger.getLogger(FredTextField.class);

	private String filloutHint;

	public FredTextField(int length) {
		super(length);
		init();
	}

	public FredTextField(String defaultValue, int length) {
		super(defaultValue, length);
		init();

	}

	public final void setFilloutHint(String filloutHintRawText) {
		this.setToolTipText(filloutHintRawText);
		this.filloutHint = filloutHintRawText;
		// The hint appears only when the field is empty and the hint itself is not empty; the
		// tooltip is set in either case.
		if (Stuff.isEmptyString(getText(), true) && !Stuff.isEmptyString(filloutHintRawText, true)) {
			showFilloutHint();
		}
	}

	@Override
	public String getText() {
		String s = super.getText();
		// Text that exactly equals the hint reads as empty, even if the user typed it.
		if (s.equals(filloutHint)) {
			return "";
		} else {
			return s;
		}
	}

	@Override
	public void setText(String s) {
		// Setting the hint text itself is treated the same as setting empty text.
		if (Stuff.isEmptyString(s, true) || s.equals(filloutHint)) {
			showFilloutHint();
		} else {
			clearFilloutHint();
			super.setText(s);
		}
	}

	private void init() {
		setFont(FredMain.FONT_DEFAULT);
		addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent arg0) {
				if (Stuff.isEmptyString(getText(), true) && !Stuff.isEmptyString(filloutHint, true)) {
					showFilloutHint();
				}
			}

			@Override
			public void focusGained(FocusEvent arg0) {
				// super.getText is needed because the overridden getText returns "" while the hint
				// is showing.
				if (FredTextField.super.getText().equals(filloutHint)) {
					clearFilloutHint();
				}
			}
		});
	}

	/**
	 * Leert das Feld und setzt Schrift und Farbe auf normal zurück.
	 */
	private void clearFilloutHint() {
		super.setText("");
		// Derived from the current font, so only the italic style set by showFilloutHint is
		// undone.
		setFont(getFont().deriveFont(Font.PLAIN));
		setForeground(Color.BLACK);
	}

	private void showFilloutHint() {
		if (filloutHint != null) {
			super.setText(filloutHint);
			setFont(getFont().deriveFont(Font.ITALIC));
			setForeground(Color.GRAY);
		} else {
			// Ohne Hinweis wird das Feld nur geleert
			super.setText("");
		}
	}
}
