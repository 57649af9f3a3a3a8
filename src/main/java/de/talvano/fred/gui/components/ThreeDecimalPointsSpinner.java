/*
 * Wraps a JSpinner whose model reads and writes this object's value field instead of
 * SpinnerNumberModel's own state. The editor's text field is given the ThreeDecimalFormatter, so
 * typed text becomes an int, and the arrows step by the chosen PointsInterval. fillValue sets the
 * value from outside, and getThreeDecimalPoints reads it back.
 */
package de.talvano.fred.gui.components;

import de.talvano.common.PointsInterval;

import java.text.ParseException;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeListener;

/**
 * Spinner für Punkte mit drei Nachkommastellen, intern als int gespeichert.
 */
public final class ThreeDecimalPointsSpinner {

	private JSpinner spinner;
	private ThreeDecimalModel model;
	private JFormattedTextField jtf;
	/**
	 * The step is PointsInterval.ONE until init supplies another.
	 */
	private PointsInterval interval = PointsInterval.ONE;
	private int value;

	private ThreeDecimalFormatter formatter = new ThreeDecimalFormatter();

	public ThreeDecimalPointsSpinner() {
		model = new ThreeDecimalModel();
		spinner = new JSpinner(model);
		spinner.setEditor(new JSpinner.NumberEditor(spinner));
		jtf = ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField();
		// This replaces the NumberEditor's own formatting, so the field shows and parses text
		// through ThreeDecimalFormatter.
		jtf.setFormatterFactory(new JFormattedTextField.AbstractFormatterFactory() {
			@Override
			public JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField arg0) {
				return formatter;
			}
		});
		jtf.setColumns(4);
	}

	public final JComponent getComponent() {
		return spinner;
	}

	public final void init(PointsInterval pointsInterval) {
		interval = pointsInterval;
	}

	public final void fillValue(int value) {
		this.value = value;
		jtf.setValue(value);
	}

	public final int getThreeDecimalPoints() {
		return value;
	}

	public final void addChangeListener(ChangeListener changeListener) {
		spinner.addChangeListener(changeListener);
	}

	public final void commitEdit() throws ParseException {
		spinner.commitEdit();
	}

	/**
	 * Modell, das den Wert des umgebenden Spinners liest und schreibt und in Schritten des Intervalls zählt.
	 */
	final class ThreeDecimalModel extends SpinnerNumberModel {

		@Override
		public final Object getValue() {
			// The model has no value of its own; it reads the outer field, so fillValue and the
			// spinner always agree.
			return getThreeDecimalPoints();
		}

		@Override
		public final void setValue(Object newValue) {
			// The cast expects an Integer, which is what the formatter and the step methods
			// produce.
			int value = (Integer) newValue;
			fillValue(value);
			fireStateChanged();
		}

		@Override
		public final Object getNextValue() {
			// Capped at 100000: a value of 99800 with an interval value of 500 gives 100300, which
			// becomes 100000.
			int r = getThreeDecimalPoints() + interval.value;
			if (r > 100000) {
				r = 100000;
			}
			return r;
		}

		@Override
		public final Object getPreviousValue() {
			int r = getThreeDecimalPoints() - interval.value;
			// The floor is one step, not zero: with an interval value of 500, stepping down from
			// 500 gives 0, which is raised back to 500.
			if (r < interval.value) {
				r = interval.value;
			}
			return r;
		}

		@Override
		public final Number getNumber() {
			return getThreeDecimalPoints();
		}
	}

	public final void setEnabled(boolean enabled) {
		spinner.setEnabled(enabled);
	}
}
