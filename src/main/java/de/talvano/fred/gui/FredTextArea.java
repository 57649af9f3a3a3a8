/*
 * Text area that shows a grey italic hint while it holds no content. The hint is put in when
 * setText gets empty input, when focus is lost, and when a hint is set on an empty area. It is
 * removed when focus is gained, and getText returns an empty string while it shows.
 */
package de.talvano.fred.gui;

import de.talvano.common.Stuff;
import de.talvano.fred.FredMain;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextArea;

/**
 * Angepasste Textarea
 */
	 public final class FredTextArea extends JTextArea {
	private String filloutHint; // hilfetext

	public FredTextArea(int rows, int columns) {
		super(rows, columns);
		init();
	}

	public FredTextArea(String text) {
		super(text);
		init();
	}

	public FredTextArea(String msg, int rows, int columns) {
		super(msg, rows, columns);
		init();
	}

	@Override
	public final String getText() {
		final String result = super.getText();

		// Text equal to the hint reads as empty, even when the user typed it.
		if (result.equals(filloutHint))
			return "";
		return result;
	}

	@Override
	public final void setText(String content) {
		if (Stuff.isEmptyString(content, true) || content.equals(filloutHint)) {
			clearFilloutHint();
			showFilloutHint();
		} else {
			clearFilloutHint();
			super.setText(content);
		}

		// Moves the caret back to the start after every setText.
		setCaretPosition(0);
	}

	public final void setFilloutHint(String hint) {
		setToolTipText(hint);
		filloutHint = hint;

		if (Stuff.isEmptyString(getText(), true) && !Stuff.isEmptyString(filloutHint, true)) {
			showFilloutHint();
		}
	}

	private void clearFilloutHint() {
		super.setText("");
		setFont(getFont().deriveFont(Font.PLAIN));
		setForeground(Color.BLACK);
	}

	private void showFilloutHint() {
		if (filloutHint != null) {
			super.setText(filloutHint);
			setFont(getFont().deriveFont(Font.ITALIC));
			setForeground(Color.GRAY);
		}
	}

	private void init() {
		setWrapStyleWord(true);
		setLineWrap(true);
		setFont(FredMain.FONT_DEFAULT);

		addFocusListener(new FocusListener() {
	@Override
		public final void focusGained(FocusEvent e) {
				// super.getText is needed here because the overridden getText returns an empty
				// string while the hint shows.
				if (FredTextArea.super.getText().equals(filloutHint))
					clearFilloutHint();
			}

	@Override
		public final void focusLost(FocusEvent e) {
				if (Stuff.isEmptyString(getText(), true) && !Stuff.isEmptyString(filloutHint, true)) {
					showFilloutHint();
				}

			}
		});

		setCaretPosition(0);
	}
}
