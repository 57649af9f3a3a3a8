/*
 * Builds a three-column table of external libraries: a bold header row, then per entry its name, a
 * clickable link that opens the browser and a clickable licence label. Rows follow the iteration
 * order of the given collection. Clicking a licence shows its text in a message box, inside a
 * scrolled text area when the text is long. Callers take the finished panel from getComponent.
 */
package de.talvano.common.gui;

import de.talvano.common.ExternalBib;
import de.talvano.common.GuiUtils;
import de.talvano.common.Intl;
import de.talvano.common.Stuff;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

import net.miginfocom.layout.LC;

public final class ExternalBibList {

	final class LicenceLabel extends JLabel {

		/**
		 * The helptext becomes the tooltip; the label text itself is the same localized word for
		 * every entry.
		 */
		public LicenceLabel(String helptext, final ExternalBib extBib) {
			super(Intl.intl("aboutdiaexternallib.bt.licence"));
			setToolTipText(helptext);
			setForeground(COLOR_LINK);

			addMouseListener(new MouseAdapter() {

				// Hand cursor on entry and default cursor on exit mark the label as clickable.
				@Override
				public final void mouseExited(MouseEvent e) {
					super.mouseExited(e);

					setCursor(Cursor.getDefaultCursor());
					repaint();
				}

				@Override
				public final void mouseEntered(MouseEvent e) {
					super.mouseEntered(e);

					setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					repaint();
				}

				@Override
				public final void mouseClicked(MouseEvent e) {
					Object msg;
					String licenceStr = extBib.getLicenceString();
					// Texts over 200 characters are wrapped in a scrolled text area of 700 by 350
					// pixels so the box stays a fixed size; shorter ones are shown as plain text.
					if (licenceStr.length() > 200) {
						JScrollPane scrollPane = GuiUtils.createScrollPane(new JTextArea(licenceStr),
								ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
								ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
						scrollPane.setPreferredSize(new Dimension(700, 250 + 100));
						msg = scrollPane;
					} else {
						msg = licenceStr;
					}
					JOptionPane.showMessageDialog(LicenceLabel.this, msg, extBib.getName(), JOptionPane.INFORMATION_MESSAGE);
				}
			});
		}
	}

	final class LinkLabel extends JLabel {

		public LinkLabel(final String link) {
			super(link);
			setBorder(null);
			setForeground(COLOR_LINK);

			addMouseListener(new MouseAdapter() {

				@Override
				public final void mouseExited(MouseEvent e) {
					super.mouseExited(e);

					setCursor(Cursor.getDefaultCursor());
					repaint();
				}

				@Override
				public final void mouseEntered(MouseEvent e) {
					super.mouseEntered(e);

					setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					repaint();
				}

				@Override
				public final void mouseClicked(MouseEvent e) {
					// The whole label text is the address passed to the browser.
					Stuff.tryToLaunchBrowser(link);
				}
			});
		}
	}

	private static final Color COLOR_LINK = new Color(27, 124, 233);

	private ZensusPanel content;

	public ExternalBibList(Collection<ExternalBib> list) {

		// wrapAfter(3) starts a new row after every third component, so each entry must add
		// exactly three labels to keep the columns aligned.
		this.content = new ZensusPanel(new LC().wrapAfter(3).insetsAll("0"));
		content.setOpaque(false);

		this.content.add(createLabel(Intl.intl("aboutdiaexternallib.name")));
		this.content.add(createLabel(Intl.intl("aboutdiaexternallib.link")));
		this.content.add(createLabel(Intl.intl("aboutdiaexternallib.licence")));

		for (ExternalBib extBib : list) {
			this.content.add(new JLabel(extBib.getName()));

			this.content.add(new LinkLabel(extBib.getUrl()));

			this.content.add(new LicenceLabel(Intl.intl("aboutdiaexternallib.tt.licencebutton", extBib.getName()), extBib));
		}
	}

	private static JLabel createLabel(String title) {
		JLabel licenceTitle = new JLabel(title);
		licenceTitle.setFont(GuiUtils.FONT_BOLD);
		return licenceTitle;
	}

	public final JComponent getComponent() {
		return this.content;
	}
}
