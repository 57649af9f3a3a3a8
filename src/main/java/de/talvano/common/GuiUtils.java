/*
 * Static helpers for Swing user interfaces: sizing and centering windows across multiple screens,
 * building small components, and showing error, confirmation and information dialogs. A static
 * initializer picks the platform command-key mask and registers a bundled font before any helper
 * runs. The window helpers chain together: moveToOwnersScreen calls centerOnScreen, which uses
 * getScreenBounds to prefer the owner's screen, while ensureFitsIntoMaximumDimension clamps
 * against getMaxSize. The help buttons share currentHelpDialog, so each new help popup replaces
 * the one opened before it.
 */
package de.talvano.common;

import de.talvano.common.actions.ActionRunner;
import de.talvano.common.actions.StatusCollector;
import de.talvano.common.actions.StatusMessage;
import de.talvano.common.actions.StatusMessageType;
import de.talvano.common.gui.UsageInstructionProvider;
import de.talvano.common.gui.dialogs.ShowInfoDialog;
import de.talvano.common.images.ImageLoader;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

import net.miginfocom.layout.CC;

import org.apache.log4j.Logger;

public class GuiUtils {
	private static final Logger LOG = Logger.getLogger(GuiUtils.class);

	/**
	 * Built lazily by antiAliasHints() and then returned as the same shared map to every caller.
	 */
	private static HashMap<RenderingHints.Key, Object> RENDER_HINTS;

	/**
	 * Vertical divisor used by centerOnScreen; 2 places the window midway between the top and
	 * bottom of the screen.
	 */
	private static double DIVISOR = 2;

	public static final Font FONT_DEFAULT = new Font("SansSerif", Font.PLAIN, 12);

	public static final Font FONT_ITALIC = new Font("SansSerif", Font.ITALIC, 12);

	public static final Font FONT_BOLD = new Font("SansSerif", Font.BOLD, 12);

	public static final Font FONT_HUGE = new Font("SansSerif", Font.PLAIN, 18);

	/**
	 * Set once in the static block: the meta mask on Mac and the control mask elsewhere.
	 */
	public static int COMMAND_KEY_MASK;

	/**
	 * Text area sizes with a fixed width of 350 and heights of 150, 50 and 100.
	 */
	public static final Dimension TEXTAREA_SIZE_W = new Dimension(350, 150);

	public static final Dimension TEXTAREA_SIZE_W_SMALL = new Dimension(350, 50);

	public static final Dimension TEXTAREA_SIZE_W_MIDDLE = new Dimension(350, 100);

	public static final Cursor CURSOR_HAND = new Cursor(Cursor.HAND_CURSOR);

	public static final Cursor CURSOR_DEFAULT = new Cursor(Cursor.DEFAULT_CURSOR);

	static {
		if (OS.mac()) {
			COMMAND_KEY_MASK = ActionEvent.META_MASK;
		} else {
			COMMAND_KEY_MASK = ActionEvent.CTRL_MASK;
		}

		try {
			// The font resource is resolved relative to the package of Stuff; if it is missing the
			// stream is null and registration is skipped without logging.
			InputStream is = Stuff.class.getResourceAsStream("DejaVuSans.ttf"); //$NON-NLS-1$
			if (is != null) {
				Font ttf = Font.createFont(Font.TRUETYPE_FONT, is);
				// The font is registered at the size of FONT_DEFAULT (12), so later font lookups
				// can find it by name.
				GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(ttf.deriveFont(Font.PLAIN, (float) FONT_DEFAULT.getSize()));
				is.close();
			}
		}
		catch (FontFormatException e) {
			LOG.error("", e);
		}
		catch (IOException e) {
			LOG.error("", e);
		}
	}

	/**
	 * Usable screen area for the component's current screen: the screen bounds minus the taskbar
	 * and menu bar insets.
	 */
	public static Dimension getMaxSize(Component comp) {
		GraphicsConfiguration gc;
		Rectangle bounds = (gc = comp.getGraphicsConfiguration()).getBounds();
		Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);

		int sw;
		// A negative width can only come from insets that are larger than the screen; with several
		// screens it is added to the screen width, e.g. width 1920 and insets of 2000 give -80,
		// then 1840.
		if ((sw = bounds.width - insets.left - insets.right) < 0 && 1 < GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices().length) {
			sw = bounds.width + sw;
		}

		return new Dimension(sw, bounds.height - insets.top - insets.bottom);
	}

	/**
	 * Shrinks the component in two passes: first to its explicit maximum size if one is set, then
	 * to the usable screen area. Only the axes that are too large are reduced.
	 */
	public static void ensureFitsIntoMaximumDimension(Component comp) {
		Dimension newSize, oldSize = comp.getSize();

		if (comp.isMaximumSizeSet()) {
			Dimension maxSize = comp.getMaximumSize();

			// compareDimension is positive when either the height or the width exceeds; e.g.
			// 800x600 against a maximum of 700x900 gives 1 and a new size of 700x600.
			if (0 < compareDimension(oldSize, maxSize)) {
				int w = Math.min(maxSize.width, oldSize.width), h = Math.min(maxSize.height, oldSize.height);

				newSize = new Dimension(w, h);

				if (LOG.isDebugEnabled()) {
					LOG.debug(new StringBuilder("Changing dialog size from ").append(comp.getSize()).append(" to ").append(newSize).toString());
				}
				comp.setSize(newSize);
			}
		}

		Dimension maxSize = getMaxSize(comp);
		if (0 < compareDimension((oldSize = comp.getSize()), maxSize)) {
			int w = Math.min(maxSize.width, oldSize.width), h = Math.min(maxSize.height, oldSize.height);

			newSize = new Dimension(w, h);
			if (LOG.isDebugEnabled()) {
				LOG.debug(new StringBuilder("Changing dialog size from ").append(comp.getSize()).append(" to ").append(newSize).toString());
			}
			comp.setSize(newSize);
		}
	}

	/**
	 * Recenters the window only when its owner is showing on a different screen device; in that
	 * case centerOnScreen uses the owner's screen bounds.
	 */
	public static void moveToOwnersScreen(Window window) {
		Window parent;
		if ((parent = window.getOwner()) == null || !parent.isShowing()) {
			return;
		}
		GraphicsConfiguration gcParent, gcWindow;
		if ((gcParent = parent.getGraphicsConfiguration()) == null) {
			return;
		}

		gcWindow = window.getGraphicsConfiguration();
		GraphicsDevice deviceParent;

		if ((deviceParent = gcParent.getDevice()) != null
				&&
				!deviceParent.equals(gcWindow.getDevice()))
		{
			centerOnScreen(window);
		}
	}

	/**
	 * Clamps the window to the screen size, then centers it. E.g. on a screen at x=1920 with width
	 * 1920, an 800-wide window gets x = 1920 + 560 = 2480.
	 */
	public static void centerOnScreen(Window window) {
		Rectangle sBounds = getScreenBounds(window);
		Dimension wSize = window.getSize(), sSize = sBounds.getSize();

		if (sSize.height < wSize.height) {
			wSize.height = sSize.height;
		}

		if (sSize.width < wSize.width) {
			wSize.width = sSize.width;
		}

		window.setSize(wSize);
		window.setLocation(
				sBounds.x + (sSize.width - wSize.width) / 2,
				sBounds.y + (int) ((sSize.height - wSize.height) / DIVISOR + 0 * sSize.height));
	}

	/**
	 * Returns the bounds of the window's own screen, or those of the owner's screen when the owner
	 * is showing on another device.
	 */
	private static Rectangle getScreenBounds(Window window) {
		Window parentWindow = window.getOwner();
		GraphicsConfiguration gcParent = null;

		if (parentWindow != null && parentWindow.isShowing()) {
			gcParent = parentWindow.getGraphicsConfiguration();
		}

		GraphicsConfiguration gcWindow = window.getGraphicsConfiguration(), gc = gcWindow;

		Rectangle sBounds = gcWindow.getBounds();
		GraphicsDevice deviceParent;

		if (gcParent != null
				&&
				(deviceParent = gcParent.getDevice()) != null
				&&
				!deviceParent.equals(gc.getDevice()))
		{
			sBounds = gcParent.getBounds();
		}

		Rectangle bounds = sBounds;

		return bounds;
	}

	/**
	 * Screen bounds minus insets for the device that contains the point. E.g. bounds 0,0,1920,1080
	 * with a top inset of 25 give y 25 and height 1055.
	 */
	public static Rectangle getSafeScreenBounds(Point pos) {
		Point point = pos;

		Rectangle bounds = getGraphicsDeviceAt(point).getDefaultConfiguration().getBounds();

		point = pos;

		Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(getGraphicsDeviceAt(point).getDefaultConfiguration());
		bounds.x += insets.left;
		bounds.y += insets.top;
		bounds.width -= insets.left + insets.right;
		bounds.height -= insets.top + insets.bottom;
		return bounds;
	}

	/**
	 * Returns the first screen device whose default bounds contain the point, or the default
	 * screen when none does.
	 */
	private static GraphicsDevice getGraphicsDeviceAt(Point pos) {
		GraphicsDevice device;
		GraphicsEnvironment ge;
		ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		device = null;
		for (GraphicsDevice graphicsDevice : ge.getScreenDevices()) {
			GraphicsDevice gd = graphicsDevice;

			if (gd.getDefaultConfiguration().getBounds().contains(pos)) {
				device = gd;
				break;
			}
		}

		if (device == null) {
			device = ge.getDefaultScreenDevice();
		}
		return device;
	}

	/**
	 * Lays the given components out in a horizontal box, left aligned, with a gap between them.
	 */
	public static Box hBoxL(Component... comps) {
		// With alignment 2, three components become: comp, strut, comp, strut, comp, glue. No
		// strut follows the last component.
		Component[] items;
		Box box = Box.createHorizontalBox();

		// 1: glue before (right aligned), 2: glue after (left aligned), 3: glue on both sides
		int alignment = 2;

		if (alignment == 1 || alignment == 3) {
			box.add(Box.createHorizontalGlue());
		}
		items = comps;

		int gap = 10;

		for (int i = 0; i < items.length; i++) {
			box.add(items[i]);
			if (i < items.length - 1) {
				box.add(Box.createHorizontalStrut(gap));
			}
		}

		if (alignment == 2
				||
				alignment == 3)
		{
			box.add(Box.createHorizontalGlue());
		}
		return box;
	}

	/**
	 * Synchronized so that concurrent first calls build the map only once.
	 */
	public static synchronized HashMap<RenderingHints.Key, Object> antiAliasHints() {
		if (RENDER_HINTS == null) {
			RENDER_HINTS = new HashMap<RenderingHints.Key, Object>();
			RENDER_HINTS.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			RENDER_HINTS.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_DEFAULT);
			RENDER_HINTS.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			RENDER_HINTS.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);
		}
		return RENDER_HINTS;
	}

	public static void antiAliasHints(Graphics g) {
		if (!(g instanceof Graphics2D)) {
			return;
		}

		((Graphics2D) g).setRenderingHints(antiAliasHints());
	}

	public static void showErrorPopup(String message) {
		JOptionPane.showMessageDialog(WindowsRegistry.getFrame(), message, Intl.intl("generic.er.title"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
	}

	/**
	 * <p>
	 * Creates a new html editor pane.
	 * </p>
	 * 
	 * @param html
	 * @return
	 */
	public static JEditorPane createHtmlEditorPane(String html) {
		JEditorPane hEP;
		Document doc;
		// The style rule is added only when the pane produced an HTMLDocument; it sets the body to
		// the family and size of FONT_DEFAULT.
		if ((doc = (hEP = new JEditorPane("text/html",html)).getDocument()) instanceof HTMLDocument) { //$NON-NLS-1$
			StyleSheet ss;
			(ss = ((HTMLDocument) doc).getStyleSheet()).addRule("body {font-family: " + FONT_DEFAULT.getFamily() + "; font-size: " + FONT_DEFAULT.getSize() + ";}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return hEP;
	}

	/**
	 * <p>
	 * Shows up an informations <code>JDialog</code>.
	 * </p>
	 * 
	 * @param title
	 * @param text
	 * @param modal
	 * @param frame
	 * @return {@link ShowInfoDialog}
	 */
	public static ShowInfoDialog showInformationPopUp(String title, String text, boolean modal, Frame frame) {
		// A non-modal dialog is set to non-modal, sized and shown at once. A modal one is handed
		// to ActionRunner.execute.
		Frame finalFrame = frame
		;
		ShowInfoDialog sid;
		ensureFitsIntoMaximumDimension((sid = new ShowInfoDialog(text, title, finalFrame, modal)));

		if (!modal) {
			sid.setModal(false);
			sid.fixSizeAndPosition();
		}

		if (!modal) {
			sid.setVisible(true);
		} else {
			ActionRunner.execute(sid);
		}
		return sid;
	}

	/**
	 * <p>
	 * Shows up a non-modal informations <code>JDialog</code>.
	 * </p>
	 * 
	 * @param title
	 * @param text
	 * @param modal
	 * @param frame
	 * @param dimension
	 * @return {@link ShowInfoDialog}
	 */
	public static ShowInfoDialog showInformationPopUp(String title, String text, boolean modal, Frame frame, Dimension dimension) {
		// The dialog is created non-modal and shown right away, regardless of the modal and
		// dimension arguments.
		ShowInfoDialog sid = new ShowInfoDialog(text, title, frame, false);
		sid.setModal(false);

		sid.fixSizeAndPosition();
		sid.setVisible(true);
		return sid;
	}

	/**
	 * Last help dialog opened by any help button; a new click cancels it before opening another.
	 */
	static ShowInfoDialog currentHelpDialog;

	public static JButton createHelpButton(final String title, final String text, String imageName) {
		if (text == null) {
			// Returns null when there is no help text, so callers must handle a missing button.
			return null;
		}
		UsageInstructionProvider uip = new UsageInstructionProvider() {
			@Override
			public String usageInstruction() {
				return text;
			}
		};
		ImageIcon icon;
		JButton button;
		Dimension size;
		String dialogTitle = title;
		UsageInstructionProvider provider = uip;
		String img = imageName;
		if (OS.mac()) {
			button = new JButton();
			// On Mac the native help button style is used with no icon; elsewhere the icon is
			// loaded and the button is fixed to the icon size plus 2 by 4.
			button.putClientProperty("JButton.buttonType", "help");
		} else {
			icon = ImageLoader.getImageIcon(img);
			button = new JButton(icon);
			size = new Dimension(icon.getIconWidth() + 2, icon.getIconHeight() + 4);
			button.setPreferredSize(size);
			button.setMaximumSize(size);
			button.setMinimumSize(size);
		}
		button.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				String usageInstruction = provider.usageInstruction();
				if (currentHelpDialog != null) {
					currentHelpDialog.cancelDialog();
				}
				Component parent;
				// Walks up the parent chain to the nearest Dialog or Frame, stopping at the root
				// when neither is found.
				for (parent = button; !(parent instanceof Dialog) && !(parent instanceof Frame) && parent.getParent() != null; parent = parent.getParent()) {
				}

				if (parent instanceof Frame) {
					currentHelpDialog = showInformationPopUp(dialogTitle, usageInstruction, false, (Frame) parent, new Dimension(300, 500));
				} else if (parent instanceof Dialog) {
					currentHelpDialog = showInformationPopUp(dialogTitle, usageInstruction, false, (Dialog) parent, new Dimension(300, 500));
				} else {
					// With no window ancestor, a fresh JFrame serves as the owner.
					currentHelpDialog = showInformationPopUp(dialogTitle, usageInstruction, false, new JFrame(), new Dimension(300, 500));
				}
			}
		});
		button.setToolTipText(dialogTitle);
		return button;
	}

	public static JButton createHelpButton(final String title, final String text) {
		return createHelpButton(title, text, "hilfe.png");

	}

	public static boolean isInExpertMode() {
		return false;
	}

	/**
	 * <p>
	 * Shows up a modal informations <code>JDialog</code>.
	 * </p>
	 * 
	 * @param title
	 * @param text
	 * @param modal
	 * @param owner
	 * @return {@link ShowInfoDialog}
	 */
	public static ShowInfoDialog showInformationPopUp(String title, String text, boolean modal, Dialog owner) {
		ShowInfoDialog sid;
		// The dialog is always created modal and handed to ActionRunner.execute.
		ActionRunner.execute((sid = new ShowInfoDialog(text, title, owner, true)));
		return sid;
	}

	public static ShowInfoDialog showInformationPopUp(String title, String text, boolean modal, Dialog owner, Dimension dimension) {
		ShowInfoDialog sid = new ShowInfoDialog(text, title, owner, false);
		sid.setModal(false);

		sid.fixSizeAndPosition();
		sid.setVisible(true);
		return sid;
	}

	/**
	 * Positive if either side of d0 is larger, so a mixed case like taller but narrower counts as
	 * larger; height is checked before width.
	 */
	private static int compareDimension(Dimension d0, Dimension d1) {
		if (d0.height > d1.height) {
			return 1;
		}

		if (d0.width > d1.width) {
			return 1;
		}

		if (d0.height < d1.height) {
			return -1;
		}

		if (d0.width < d1.width) {
			return -1;
		}

		return 0;
	}

	/**
	 * @param title
	 * @param message
	 * @return <b>true</b>, if confirmed otherwise <b>false</b>
	 */
	public static boolean askForConfirmation(String title, String message) {
		// Only an explicit Yes returns true; No or closing the dialog gives false.
		if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(WindowsRegistry.getFrame(),
				message,
				title,
				JOptionPane.YES_NO_OPTION))
		{
			return true;
		}
		return false;
	}

	/**
	 * <p>
	 * Scrolls the given component to its top left corner.
	 * </p>
	 * 
	 * @param c
	 */
	public static void scrollAreaToTopLeft(JTextComponent c) {
		// The caret is moved first so that the text component does not scroll back to an old caret
		// position.
		c.setCaretPosition(0);
		c.scrollRectToVisible(new Rectangle(0, 0, 0, 0));
	}

	public static JScrollPane createScrollPane(Component view) {
		return createScrollPane(view, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	}

	/**
	 * @param vsbPolicy
	 * @param hsbPolicy
	 * @return
	 */
	public static JScrollPane createScrollPane(int vsbPolicy, int hsbPolicy) {
		// Passes a null view; the viewport content has to be set later.
		return createScrollPane(null, vsbPolicy, hsbPolicy);
	}

	/**
	 * <p>
	 * Creates a scroll pane.
	 * </p>
	 * 
	 * @param view
	 * @param vsbPolicy
	 * @param hsbPolicy
	 * @return
	 */
	public static JScrollPane createScrollPane(Component view, int vsbPolicy, int hsbPolicy) {
		JScrollPane scroll;
		(scroll = new JScrollPane(view, vsbPolicy, hsbPolicy)).getVerticalScrollBar().setBlockIncrement(100);
		scroll.getVerticalScrollBar().setUnitIncrement(10);

		return scroll;
	}

	/**
	 * <p>
	 * Adds a centered title row to the given mig panel.
	 * </p>
	 * 
	 * @param panel
	 * @param title
	 * @param beCentered
	 * 
	 * @return The new label.
	 */
	public static JLabel addTitleRowToMig(JPanel panel, String title, boolean beCentered) {
		JLabel label;
		(label = new JLabel(title)).setFont(FONT_BOLD);
		// The label gets an unrelated-size gap above, spans all columns, and starts and ends its
		// own row, so the next component begins a new line.
		panel.add(label,
				new CC().gapTop("unrel").alignX("center").spanX().newline().wrap());

		return label;
	}

	/**
	 * <p>
	 * Adds digits only listener.
	 * </p>
	 * 
	 * @param defaultModel
	 * @param beCentered
	 * @return The given document.
	 */
	public static Document addOnlyDigitsListener(final Document defaultModel, boolean beCentered) {
		// Only digits are allowed; an empty string matches, and a minus sign is rejected.
		final Pattern pattern = Pattern.compile("[0-9]*");
		final String message = "In dieses Feld dürfen nur Ganzzahlen eingegeben werden.";

		defaultModel.addUndoableEditListener(new UndoableEditListener() {

			@Override
			public void undoableEditHappened(final UndoableEditEvent e) {
				String text;
				try {
					int length;
					// An empty document is always valid, so the check is skipped.
					if ((length = defaultModel.getLength()) == 0) {
						return;
					}
					text = defaultModel.getText(0, length);
				}
				catch (BadLocationException ble) {
					return; // NOP
				}

				if (!pattern.matcher(text).matches()) {
					// The offending edit has already been applied, so it is undone: typing "a"
					// after "12" gives "12a", which fails and reverts to "12". An error status is
					// then posted.
					e.getEdit().undo();
					StatusMessage statusMessage;
					StatusCollector.receiveStatus((statusMessage = new StatusMessage(StatusMessageType.ERROR, message)));
				}

			}
		});

		return defaultModel;
	}

	/**
	 * <p>
	 * Adds the specified key listener to the given component and all components which are contained by it.
	 * </p>
	 * 
	 * @param component
	 * @param keyListener
	 */
	public static void addKeyListenerToComponent(Component component, KeyListener keyListener) {
		addKeyListenerToComponents(Arrays.asList(component), keyListener);
	}

	/**
	 * @param components
	 * @param keyListener
	 */
	private static void addKeyListenerToComponents(final List<Component> components, KeyListener keyListener) {
		List<Component> subComponents = components;
		while (true) {
			List<Component> allSubComponents = new ArrayList<Component>(0);

			for (Component component : subComponents) {
				component.addKeyListener(keyListener);
				if (!(component instanceof Container)) {
					continue;
				}
				allSubComponents.addAll(Arrays.asList(((Container) component).getComponents()));
			}

			if (allSubComponents.isEmpty()) {
				break;
			}

			subComponents = allSubComponents;
		}
	}

	/**
	 * <p>
	 * Shows up an error popup.
	 * </p>
	 * 
	 * @param title
	 *            Title of the popup.
	 * @param message
	 *            Message.
	 */
	public static void showErrorPopup(String title, String message) {
		// A missing or blank message is replaced by a fixed fallback text, and a null title by the
		// localized generic error title.
		if (Stuff.isEmptyString(message, true)) {
			message = "Unbekannter Fehler"; //$NON-NLS-1$
		}

		if (title == null) {
			title = Intl.intl("generic.er.title"); //$NON-NLS-1$
		}
		// HTML or messages over 120 characters go to the scrollable information dialog; shorter
		// plain text uses a standard error message box.
		if (message.startsWith("<html>") || message.length() > 120) { //$NON-NLS-1$
			GuiUtils.showInformationPopUp(title, message, true, WindowsRegistry.getFrame());
		} else {
			JOptionPane.showMessageDialog(WindowsRegistry.getFrame(), message, title, JOptionPane.ERROR_MESSAGE);
		}
	}
}
