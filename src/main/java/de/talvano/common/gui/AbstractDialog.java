/*
 * Base class for dialogs whose subclasses supply the content panel, the submit check and the field
 * reset. A subclass calls init() once to lay out the content, optionally inside a vertical-only
 * scroll pane, above a centered OK/cancel button bar, and to wire Enter, Escape and the window
 * close button. Each setVisible(true) first calls resetFields; the first showing also sizes and
 * centers the dialog. OK, Enter or a close without cancel permission go through doSubmit, while
 * cancel, Escape or a permitted close go through cancelDialog, and the matching listener is told
 * only after the dialog is hidden.
 */
package de.talvano.common.gui;

import de.talvano.common.GuiUtils;
import de.talvano.common.Intl;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

/**
 * Abstract extension of a JDialog. Provides methods for useful default initialization. Relies on
 * MigLayout for layout creation.
 * 
 */
@SuppressWarnings("serial")
public abstract class AbstractDialog extends JDialog {

	private static final Logger LOG = Logger.getLogger(AbstractDialog.class);

	/**
	 * Applied by fixSizeAndPosition only when no minimum size was set before, so a subclass can
	 * set its own before the first showing.
	 */
	private static final Dimension MINIMUM_SIZE = new Dimension(300, 100);

	/**
	 * Only one listener of each kind is kept; a later setter call replaces the earlier one.
	 */
	private DialogSubmitListener subListener;
	private DialogCanceledListener dialogCanceledListener;

	/**
	 * Assigned by createButtons; a subclass that overrides createButtons without assigning them
	 * leaves them null, which init and setVisible check for.
	 */
	protected JButton cancelButton, okButton;
	private AbstractAction cancelAction;
	/**
	 * Created only by init when useScrollPane returns true; otherwise the scrolling toggles do
	 * nothing.
	 */
	private JScrollPane scrollPane;
	/**
	 * True until the first setVisible(true), so the full size-and-center step runs once and later
	 * showings only shrink to fit.
	 */
	private boolean first = true;

	protected AbstractDialog(String title, Frame owner) throws HeadlessException {
		this(title, owner, true);
	}

	protected AbstractDialog(String title, Frame owner, boolean modal) throws HeadlessException {
		super(owner, title, modal);
	}

	protected AbstractDialog(String title, Dialog owner, boolean modal) throws HeadlessException {
		super(owner, title, modal);
	}

	protected void cancelDialog() {

		// The dialog is hidden before the listener runs, so the listener always sees it invisible.
		setVisible(false);

		if (this.dialogCanceledListener != null) {

			// inform the listener
			dialogCanceledListener.canceled();
		}
	}

	@Override
	public void pack() {

		// Packs right away, then packs again on the event thread after the events already queued,
		// and finally shrinks the dialog to its maximum dimension; exceptions from either pack are
		// logged, not thrown.
		try {
			super.pack();
		} catch (Exception e) {
			LOG.error(e);
		}

		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public final void run() {

				try {
					AbstractDialog.super.pack();
				} catch (Exception e) {
					LOG.error(e);
				}
				GuiUtils.ensureFitsIntoMaximumDimension(AbstractDialog.this);
			}
		});
	}

	/** @return true, if submission was successful, otherwise false */
	protected abstract boolean submitDialog();

	protected JComponent createButtons() {

		// The empty growing labels on both sides push the buttons to the center of the bar.
		final ZensusPanel bottom = new ZensusPanel(new LC().alignX("center").pack("pref:push", ""));
		bottom.setOpaque(false);
		bottom.setBackground(Color.WHITE);

		bottom.add(new JLabel(), new CC().growX().pushX());

		// The cancel button is created even when it is not added, so cancelButton is non-null
		// after this method.
		this.cancelButton = new JButton();
		this.cancelButton.setText(getCancelButtonText());
		this.cancelButton.addActionListener(new ActionListener() {

			@Override
			public final void actionPerformed(ActionEvent e) {
				cancelDialog();
			}
		});

		this.okButton = new JButton();
		this.okButton.setText(Intl.intl("dia.bt.ok"));
		this.okButton.addActionListener(new ActionListener() {

			@Override
			public final void actionPerformed(ActionEvent e) {
				doSubmit();
			}
		});

		bottom.add(okButton, new CC().tag("ok"));
		// Shown only when both hooks agree, so a dialog can allow cancelling by Escape or the
		// close button but hide the button.
		if (allowCancel() && showCancelButton()) {
			bottom.add(cancelButton, new CC().tag("cancel"));
		}
		bottom.add(new JLabel(), new CC().growX().pushX());

		return bottom;
	}

	protected String getCancelButtonText() {
		return Intl.intl("dia.bt.cancel");
	}

	protected abstract JComponent createContent();

	/**
	 * When false, closing the window submits instead of cancelling, Escape is not bound and the
	 * cancel button is left out.
	 */
	protected boolean allowCancel() {
		return true;
	}

	protected boolean showCancelButton() {
		return true;
	}

	/** call this method to (create and) initialize the content and the buttons */
	protected void init() {

		// Meant to be called once; a second call would add the components and listeners again.
		final Container contentPane = getContentPane();

		if (getBackgroundColor() != null) {

			getRootPane().setBackground(getBackgroundColor());

			setBackground(getBackgroundColor());

			contentPane.setBackground(getBackgroundColor());
		}

		contentPane.setLayout(new MigLayout(new LC().insetsAll("0")));

		// Buttons are built before the content, so createContent may already use okButton and
		// cancelButton.
		final JComponent buttonBar = createButtons();
		final JComponent content = createContent();

		if (useScrollPane()) {
			// With no horizontal scrollbar the content is squeezed to the dialog width unless
			// enableHorizontalScrolling(true) is called later.
			this.scrollPane = GuiUtils.createScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			this.scrollPane.setViewportView(content);
			scrollPane.setBorder(null);

			if (getBackgroundColor() != null) {
				// The scroll pane is made transparent and the content opaque so the background
				// color shows through the whole viewport.
				scrollPane.setOpaque(false);
				content.setOpaque(true);
				content.setBackground(getBackgroundColor());
			}

			// minWidth 10 lets the scroll pane shrink below the content's preferred width.
			contentPane.add(scrollPane, new CC().grow().push().minWidth("10"));
		} else {
			contentPane.add(content, new CC().grow().push());
		}

		if (buttonBar != null) {
			// The bar goes on its own row at fixed preferred height, so all extra height goes to
			// the content row.
			contentPane.add(buttonBar, new CC().newline().height("pref!").growX().pushX());
		}

		if (this.okButton != null) {
			// Enter anywhere in the dialog presses OK and so runs doSubmit.
			getRootPane().setDefaultButton(this.okButton);
		}

		// closing is handled by the window listener below
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		// A failed submit here leaves the dialog open, because doSubmit only hides it on success.
		addWindowListener(new WindowAdapter() {

			@Override
			public final void windowClosing(WindowEvent e) {
				if (allowCancel()) {
					cancelDialog();
				} else {
					doSubmit();
				}
			}
		});

		Container buttonField = contentPane;

		// Escape cancels the dialog
		if (allowCancel()) {
			GuiUtils.addKeyListenerToComponent(buttonField, new KeyAdapter() {

				@Override
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {

						// Goes through the cached escape action, so Escape behaves exactly like
						// the cancel button.
						getEscapeAction().actionPerformed(null);
					}
				}
			});
		}
	}

	/**
	 * Color to issue a background color for the complete dialog. Default is <code>null</code>.
	 */
	protected Color getBackgroundColor() {
		return null;
	}

	protected final void enableHorizontalScrolling(boolean enable) {
		if (this.scrollPane != null) {
			this.scrollPane.setHorizontalScrollBarPolicy(enable ? ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
					: ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		}
	}

	protected final void enableVerticalScrolling(boolean enable) {
		if (this.scrollPane != null) {
			this.scrollPane.setVerticalScrollBarPolicy(enable ? ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
					: ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		}
	}

	public boolean useScrollPane() {
		return true;
	}

	/**
	 * Applies the default minimum and maximum size if none is set, packs the dialog and centers it
	 * on the screen.
	 */
	public void fixSizeAndPosition() {
		if (!isMinimumSizeSet()) {
			setMinimumSize(MINIMUM_SIZE);
		}

		if (!isMaximumSizeSet()) {
			// The maximum size comes from GuiUtils for this dialog and is kept if a subclass
			// already set one.
			setMaximumSize(GuiUtils.getMaxSize(this));
		}

		// Calls JDialog.pack directly, skipping this class's override and its deferred second
		// pass.
		super.pack();
		GuiUtils.ensureFitsIntoMaximumDimension(this);
		GuiUtils.centerOnScreen(this);
	}

	protected final Action getEscapeAction() {

		// Created lazily and cached, so each call returns the same instance.
		if (this.cancelAction == null) {
			this.cancelAction = new AbstractAction() {

				@Override
				public final void actionPerformed(ActionEvent e) {
					cancelDialog();
				}
			};
		}

		return this.cancelAction;
	}

	protected void doSubmit() {

		LOG.debug("Submitting");

		// A false result keeps the dialog visible and notifies no one, so the subclass must report
		// the problem itself.
		if (submitDialog()) {

			LOG.debug("Submitting2");

			setVisible(false);

			if (subListener != null) {

				subListener.submitted();
			}
		}
	}

	public final void setSubListener(DialogSubmitListener l) {
		this.subListener = l;
	}

	public final void setCancelListener(DialogCanceledListener l) {
		this.dialogCanceledListener = l;
	}

	@Override
	public void setVisible(boolean visible) {

		// resetFields runs before every showing, so values entered earlier do not reappear.
		if (visible) {

			resetFields();

			if (first) {
				fixSizeAndPosition();
				first = false;
			} else {
				GuiUtils.ensureFitsIntoMaximumDimension(this);
			}

			if (this.okButton != null) {
				this.okButton.requestFocusInWindow();
			}
		}

		// be always just on the correct screen
		GuiUtils.moveToOwnersScreen(this);

		super.setVisible(visible);
	}

	/**
	 * Called each time before the dialog is shown; resets the fields of the dialog.
	 */
	protected abstract void resetFields();

	public final DialogCanceledListener getDialogCanceledListener() {
		return dialogCanceledListener;
	}

	@Override
	public void setBounds(int x, int y, int w, int h) {

		LOG.debug(new StringBuilder("IN").append(" x: ").append(x).append(" y: ").append(y).append(" w: ").append(w)
				.append(" h: ").append(h).toString());

		// Each edge is clamped into the safe area of the screen at the requested point. Example
		// with safe area 0,0,1920x1040: a request at x=1800, y=100 with 400x300 keeps the size,
		// and since 1800+400 exceeds 1920, x becomes 1520; a request 2000 wide is cut to 1920 and
		// moved to x=0.
		Rectangle safeBounds = GuiUtils.getSafeScreenBounds(new Point(x, y));
		LOG.debug("SAFE " + safeBounds);

		// adjust to safe area
		if (w > safeBounds.width) {
			w = safeBounds.width;
			x = safeBounds.x;
		}
		if (h > safeBounds.height) {
			h = safeBounds.height;
			y = safeBounds.y;
		}
		if (x < safeBounds.x) {
			x = safeBounds.x;
		}
		if (y < safeBounds.y) {
			y = safeBounds.y;
		}
		if (x + w > safeBounds.x + safeBounds.width) {
			x = safeBounds.x + safeBounds.width - w;
		}
		if (y + h > safeBounds.y + safeBounds.height) {
			y = safeBounds.y + safeBounds.height - h;
		}

		LOG.debug(new StringBuilder("OUT").append(" x: ").append(x).append(" y: ").append(y).append(" w: ").append(w)
				.append(" h: ").append(h).toString());

		super.setBounds(x, y, w, h);
	}
}
