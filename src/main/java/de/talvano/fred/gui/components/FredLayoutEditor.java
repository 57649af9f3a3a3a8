/*
 * Builds a scrollable form with one row per layout key that a subclass supplies, and moves values
 * between that form and the open exam through the subclass's fetchValue and storeValue.
 * createComponent must run first, because it fills componentForKey, which fillFields,
 * commitValues, clear and getLayoutKeyInFocus look up by key and cast to JCheckBox or
 * JTextComponent. fillFields loads an exam with ignoreCommit set, so checkbox events raised while
 * loading do not write back. commitValues writes every field, and each checkbox toggle calls it at
 * once. Text fields report when they gain focus, so a caller can append text to the last focused
 * one.
 */
package de.talvano.fred.gui.components;

import de.talvano.common.GuiUtils;
import de.talvano.fred.gui.FredTextArea;
import de.talvano.fred.model.Exam;
import de.talvano.fred.model.FredLayoutKey;
import de.talvano.fred.model.FredPool;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;

/**
 * Gemeinsame Basis der Tabs zur Bearbeitung der Layout-Variablen einer Prüfung.
 */
public abstract class FredLayoutEditor {

	private static Logger LOG = Logger.getLogger(FredLayoutEditor.class);

	abstract String fetchValue(FredLayoutKey layoutKey);

	abstract void storeValue(FredLayoutKey layoutKey, String value);

	abstract List<FredLayoutKey> layoutKeys();

	/**
	 * Holds the component that carries each key's value: the JCheckBox for boolean keys, the bare
	 * text area (not its scroll pane) for text-area keys, or the JTextField otherwise.
	 */
	private HashMap<FredLayoutKey, Component> componentForKey = new HashMap<>();

	/**
	 * Zuletzt fokussiertes Textfeld.
	 */
	private JTextComponent currentlyFocusedTextComponent;
	/**
	 * Called with a null event whenever a text field gains focus; it must be non-null, since
	 * focusGained calls it without a check.
	 */
	private ActionListener focusChangendListener;

	/**
	 * Falls true, dann werden Änderungen im Formular nicht gespeichert. Verhindert z.B. das event-Feuern beim dem
	 * reinen Soft-Select von CheckBoxes
	 */
	private boolean ignoreCommit = false;
	/**
	 * Pool that subclasses write changed values into.
	 */
	FredPool openPool;

	/**
	 * Stays null until fillFields runs; until then commitValues stores nothing.
	 */
	Exam openExam;

	public final JComponent createComponent() {
		JPanel p = new JPanel(new GridBagLayout());
		// gridwidth REMAINDER ends the row after the input, while RELATIVE below makes the label
		// the next-to-last cell, so each key gets exactly one label/input row; weightx 4 against 1
		// gives the input column four times the label column's share of spare width.
		GridBagConstraints it = new GridBagConstraints(); // input-thinggy
		it.insets = new Insets(5, 5, 5, 5);
		it.anchor = GridBagConstraints.NORTHWEST;
		it.gridwidth = GridBagConstraints.REMAINDER;
		it.weightx = 4.0;
		GridBagConstraints lt = new GridBagConstraints(); // Label-thinggy
		lt.insets = new Insets(5, 5, 5, 5);
		lt.anchor = GridBagConstraints.NORTHEAST;
		lt.gridwidth = GridBagConstraints.RELATIVE;
		lt.weightx = 1.0;
		for (final FredLayoutKey key : layoutKeys()) {
			JLabel l = new JLabel(key.getDisplayName());
			JComponent inputComponent;
			Component storedComponent;
			if (key.isBoolean()) {
				storedComponent = inputComponent = new JCheckBox(key.getDisplayName());
				// Die CheckBox trägt den Namen selbst, daher leeres Label
				l = new JLabel("");
				((JCheckBox) inputComponent).addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent arg0) {
						commitValues();
					}
				});
			} else if (key.isTextArea()) {
				FredTextArea ta = new FredTextArea(3, 60);
				inputComponent = GuiUtils.createScrollPane(ta);
				((JScrollPane) inputComponent).setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
				// The scroll pane goes into the layout, but the text area itself is stored, so the
				// JTextComponent casts and the identity match in getLayoutKeyInFocus find it.
				storedComponent = ta;
				setupTextComponentFocus(ta);
			} else {
				JTextField tf = new JTextField(60);
				storedComponent = inputComponent = tf;
				setupTextComponentFocus(tf);
			}
			p.add(l, lt);
			p.add(inputComponent, it);
			componentForKey.put(key, storedComponent);
		}
		JScrollPane sb = GuiUtils.createScrollPane(p);
		sb.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		// Shows the default values, which needs componentForKey to be filled for every key first;
		// openExam is still null here, so checkbox events cannot store anything.
		clear();
		return sb;
	}

	/**
	 * Füllt die Felder mit den Layout-Werten der Prüfung, bzw. mit den Vorgabewerten, falls die Prüfung keine hat.
	 */
	public final void fillFields(Exam openExam) {
		// setSelected below fires itemStateChanged and so commitValues; the flag keeps those calls
		// from storing a half-loaded form.
		ignoreCommit = true;
		this.openExam = openExam;
		// An exam without layout values gets the defaults displayed; nothing is stored until a
		// later commit.
		if (!openExam.hasLayoutValues()) {
			clear();
		} else {
			for (FredLayoutKey key : layoutKeys()) {
				if (key.isBoolean()) {
					JCheckBox cb = (JCheckBox) componentForKey.get(key);
					// The stored string is turned into a boolean here, and commitValues writes it
					// back as "t" or "f".
					cb.setSelected(FredLayoutKey.booleanValue(fetchValue(key)));
				} else {
					JTextComponent tc = (JTextComponent) componentForKey.get(key);
					tc.setText(fetchValue(key));
				}
			}

		}
		ignoreCommit = false;
	}

	public final void commitValues() {
		// Passes every key, changed or not; the subclasses' storeValue skips values equal to the
		// stored one.
		if (openExam != null && !ignoreCommit) {
			for (FredLayoutKey key : layoutKeys()) {
				if (key.isBoolean()) {
					JCheckBox cb = (JCheckBox) componentForKey.get(key);
					storeValue(key, cb.isSelected() ? "t" : "f");
				} else {
					JTextComponent tc = (JTextComponent) componentForKey.get(key);
					storeValue(key, tc.getText());
				}
			}
		}
	}

	/**
	 * Merkt sich das fokussierte Textfeld und benachrichtigt den focusChangendListener.
	 */
	private void setupTextComponentFocus(final JTextComponent tc) {
		tc.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent arg0) {
			}

			@Override
			public void focusGained(FocusEvent arg0) {
				// Only text components are tracked and the field is never reset, so after the
				// first focus it keeps pointing at the last text field even when focus moves to a
				// checkbox.
				currentlyFocusedTextComponent = tc;
				focusChangendListener.actionPerformed(null);
			}
		});
	}

	/**
	 * @return Ob ein Textfeld den Fokus hatte
	 */
	public final boolean hasActiveTextComponent() {
		return currentlyFocusedTextComponent != null;
	}

	/**
	 * Hängt den Text an das fokussierte Textfeld an.
	 */
	public final void pasteIntoCurrentTextComponent(String choice) {
		if (hasActiveTextComponent()) {
			// Appends at the end, whatever the caret position: text "Title" with choice "X"
			// becomes "TitleX". Nothing is committed here.
			currentlyFocusedTextComponent.setText(currentlyFocusedTextComponent.getText() + choice);
		}
	}

	/**
	 * Setzt alle Felder auf die Vorgabewerte zurück.
	 */
	public final void clear() {
		for (FredLayoutKey key : layoutKeys()) {
			if (key.isBoolean()) {
				JCheckBox cb = (JCheckBox) componentForKey.get(key);
				// ignoreCommit is not set here, so outside fillFields a checkbox that changes
				// calls commitValues, which stores the defaults if an exam is open.
				cb.setSelected(FredLayoutKey.booleanValue(key.getDefaultValue()));
			} else {
				JTextComponent tc = (JTextComponent) componentForKey.get(key);
				tc.setText(key.getDefaultValue());
			}
		}
	}

	/**
	 * Sucht das lokale {@link FredLayoutKey}, das zum Feld mit dem Focus korrespondiert.
	 *
	 * @return Falls kein Textfeld fokussiert ist, wird <code>null</code> geliefert.
	 */
	public final FredLayoutKey getLayoutKeyInFocus() {
		if (hasActiveTextComponent()) {
			for (Map.Entry<FredLayoutKey, Component> e : componentForKey.entrySet()) {
				// Uses reference comparison in a linear scan; this works because the stored
				// component for text areas is the area itself.
				if (currentlyFocusedTextComponent == e.getValue()) {
					return e.getKey();
				}
			}
		}
		return null;
	}

	/**
	 * The listener and pool are kept for later; no components exist until createComponent is
	 * called.
	 */
	protected FredLayoutEditor(FredPool openPool, ActionListener focusChangendListener) {
		this.focusChangendListener = focusChangendListener;
		this.openPool = openPool;
	}
}
