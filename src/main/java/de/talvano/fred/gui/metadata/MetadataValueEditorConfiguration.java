/*
 * Describes how a metadata value editor is set up. It covers which Swing listeners to attach for
 * change, caret and item events, plus flags for long text in small fields, adding values to
 * bounded strings, showing the take box and ignoring the editable flag. The anonymous instance
 * built in begin$ returns null for every listener and false for every flag.
 */
package de.talvano.fred.gui.metadata;

import java.awt.event.ItemListener;

import javax.swing.event.CaretListener;
import javax.swing.event.ChangeListener;

public interface MetadataValueEditorConfiguration {

	/**
	 * Evaluated once when the interface is initialised. It runs begin$, which creates that
	 * instance and then yields true.
	 */
	static final boolean begin$ = begin$();

	static boolean begin$() {

		new MetadataValueEditorConfiguration() {

			@Override
			public final ChangeListener createChangeListener() {
				return null;
			}

			@Override
			public final CaretListener createCaretListener() {
				return null;
			}

			@Override
			public final ItemListener createItemListener() {
				return null;
			}

			@Override
			public final boolean longTextInSmallField() {
				return false;
			}

			@Override
			public final boolean allowAddForBoundedStrings() {
				return false;
			}

			@Override
			public final boolean showTakeBox() {
				return false;
			}

			@Override
			public final boolean ignoreEditable() {
				return false;
			}
		};

		return true;
	}

	/**
	 * A null result stands for "no listener", as the instance in begin$ shows.
	 */
	public abstract javax.swing.event.ChangeListener createChangeListener();

	public abstract javax.swing.event.CaretListener createCaretListener();

	public abstract java.awt.event.ItemListener createItemListener();

	public abstract boolean longTextInSmallField();

	public abstract boolean allowAddForBoundedStrings();

	public abstract boolean showTakeBox();

	public abstract boolean ignoreEditable();
}
