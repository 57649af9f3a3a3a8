/*
 * Dialog with one large text area: setContent puts text in and getText reads it back. submitDialog
 * always accepts and resetFields does nothing, so the text stays in place.
 */
package de.talvano.fred.gui.components;

import de.talvano.common.GuiUtils;
import de.talvano.common.WindowsRegistry;
import de.talvano.common.gui.AbstractDialog;
import de.talvano.fred.gui.FredTextArea;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public final class LargeTextInputDialog extends AbstractDialog {

	private FredTextArea textArea = new FredTextArea(20, 80);

	public LargeTextInputDialog(String dialogTitle) {
		super(dialogTitle, WindowsRegistry.getFrame());
		init();
	}

	@Override
	protected final void resetFields() {
	}

	public final void setContent(String text) {
		textArea.setText(text);
	}

	@Override
	protected final JComponent createContent() {
		// wrapAfter(1) gives a single column; the width and height strings give the bounds of
		// 400:800 and 400:700.
		JPanel p = new JPanel(new MigLayout(new LC().wrapAfter(1)
		 .width("400:800")
		 .height("400:700")));
		
		// grow and push let the scroll pane take all the space the dialog offers.
		p.add(GuiUtils.createScrollPane(textArea), new CC().grow().push());
		return p;
	}

	@Override
	protected final boolean submitDialog() {
		return true;
	}

	public final String getText() {
		return textArea.getText();
	}
}
