package de.talvano.common.gui;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * Convenience class for GridBagConstraints. Use it for GridBagLayouts, when a textfield with a
 * label is set.
 * 
 */
public final class ColumnCons {

	/**
	 * Each method returns the same shared instance on every call. CELL leaves the row open
	 * (RELATIVE); LAST_CELL ends it (REMAINDER).
	 */
	private static GridBagConstraints CELL;
	private static GridBagConstraints LAST_CELL;

	static {

		final Insets INSETS = new Insets(2, 4, 2, 4);

		CELL = new GridBagConstraints();
		CELL.insets = INSETS;
		CELL.anchor = GridBagConstraints.WEST;
		CELL.gridwidth = GridBagConstraints.RELATIVE;

		LAST_CELL = new GridBagConstraints();
		LAST_CELL.insets = INSETS;
		LAST_CELL.gridwidth = GridBagConstraints.REMAINDER;
		LAST_CELL.anchor = GridBagConstraints.WEST;
	}

	/** Used for all components except the last in a line */
	public static GridBagConstraints firstColumn() {
		return CELL;
	}

	/** used for the last component in a line */
	public static GridBagConstraints lastColumn() {
		return LAST_CELL;
	}
}
