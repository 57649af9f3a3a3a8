package de.talvano.common.gui;

/**
 * A listener, who is informed, when the dialog was canceled
 * 
 */
public interface DialogCanceledListener {

	/**
	 * The dialog was canceled and is invisible
	 */
	void canceled();
}
