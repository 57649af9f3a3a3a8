/*
 * Serves as the base for dialogs drawn in the application's background colour. A subclass supplies
 * a RoundedWindow whose content becomes the dialog body with an inset border. The inherited button
 * bar is recoloured through fredifyButtons, and its OK and Cancel buttons are made non-opaque.
 * init colours the content pane before handing over to the superclass.
 */
package de.talvano.fred.gui;

import de.talvano.common.gui.AbstractDialog;
import de.talvano.fred.FredMain;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

public abstract class FredDialog extends AbstractDialog{
protected FredDialog(final String title, final Frame owner) throws HeadlessException {
	super(title,owner);
}

protected FredDialog(final String title, final Frame owner, final boolean modal) throws HeadlessException {
	super(title,owner,modal);
}

protected FredDialog(final String title, final Dialog owner, final boolean modal) throws HeadlessException {
	super(title,owner,modal);
}	

@Override
protected final JComponent createContent() {		
	final JComponent ret = getRoundedWindow().getContent();
	// Insets are 12 pixels top, left and right and 8 at the bottom.
	ret.setBorder(BorderFactory.createEmptyBorder(12, 12, 8, 12));
	return ret;	
}

protected abstract RoundedWindow getRoundedWindow();

@Override
protected final Color getBackgroundColor() {
	return FredMain.BACKGROUND;
}

@Override
protected final JComponent createButtons() {
	final JComponent ret = fredifyButtons((super.createButtons()));
	// Non-opaque buttons let the bar's background colour show behind them.
	okButton.setOpaque(false);
	cancelButton.setOpaque(false);
	return ret;
}



/**
 * Public and static so other button panels can get the same background and 4-pixel bottom gap.
 */
public static JComponent fredifyButtons(final JComponent component) {
	component.setBackground(FredMain.BACKGROUND);
	component.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));
	return component;
}

@Override
protected void init() {
	final Container contentPane = getContentPane();
	contentPane.setBackground(FredMain.BACKGROUND);	
	super.init();
}
}
