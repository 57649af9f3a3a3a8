package de.talvano.common.gui;

/**
 * A listener, who is informed, when the dialog was submitted
 * 
 */
public interface DialogSubmitListener {

	/**
	 * The dialog was submitted and is invisible
	 */
	void submitted();
}
