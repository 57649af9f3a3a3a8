/*
 * Base for editors of one metadata value, pairing a name label with an optional "take" check box.
 * When the check box is shown, its state decides both whether the value is taken and whether the
 * subclass's editor component is enabled. When it is hidden, the value is always taken and
 * enabling is left to the subclass. Subclasses supply the editor component, its value, the
 * filter-box setup and the enabling logic.
 */
package de.talvano.fred.gui.metadata;

import de.talvano.fred.gui.FilterConditionBox;

public abstract class MetadataValueEditor {

	private javax.swing.JLabel display;

	private javax.swing.JCheckBox takeBox;

	private boolean showTakeBox;

	protected MetadataValueEditor(String nameArg,
			boolean showTakeBoxArg) {

		this.display = new javax.swing.JLabel(nameArg);

		this.takeBox = new javax.swing.JCheckBox("");
		this.takeBox.setToolTipText("Eigenschaft für alle überschreiben");
		// Each toggle re-applies the enabling, so the editor component follows the check box
		// state.
		this.takeBox.addItemListener(new java.awt.event.ItemListener() {

			@Override
			public final void itemStateChanged(
					java.awt.event.ItemEvent e) {
				updateEditorComponentSelection();
			}
		});

		this.showTakeBox = showTakeBoxArg;
	}

	public final java.awt.Component getLabelComponent() {
		return display;
	}

	public abstract java.awt.Component getEditorComponent();

	/**
	 * Returns true whenever the check box is hidden, so such editors always contribute their
	 * value.
	 */
	final boolean takeValue() {
		if (this.showTakeBox == false) {
			return true;
		} else {
			return takeBox.isSelected();
		}
	}

	public final java.awt.Component getTakeBox() {
		return takeBox;
	}

	/**
	 * The base ignores updateText and only re-applies the check-box-driven enabling.
	 */
	public void update(
			String updateText) {
		updateEditorComponentSelection();
	}

	public abstract String getValue();

	public abstract void setupCondBox(
			FilterConditionBox box);

	/**
	 * Does nothing without a visible check box, leaving the component's enabled state untouched.
	 */
	private void updateEditorComponentSelection() {
		if (showTakeBox == true) {
			setEditorComponentEnabled(takeBox.isSelected());
		}
	}

	protected abstract void setEditorComponentEnabled(
			boolean enable);

	/**
	 * Requests focus for the check box only when it is shown; otherwise does nothing.
	 */
	public void commit() {
		if (this.showTakeBox == true) {
			takeBox.requestFocus();
		}
	}
}
