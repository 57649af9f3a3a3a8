/*
 * Builds the about dialog. It shows the product name and version from user preferences, the
 * licensee, the data directory, an image, the list of third-party libraries and, if there is a log
 * file, its path with a button that opens its folder. A "wechseln" link, shown only for a valid
 * licence whose extra value IL is "t" or in expert mode, opens a popup. From the popup a folder
 * can be chosen or one of up to three recent data directories picked to switch pools.
 * getRoundedWindow creates the labels and the popup, and resetFields later fills the texts and
 * rebuilds the popup entries. ChangePoolActionListener performs the switch and closes the dialog.
 */
package de.talvano.fred.gui;

import de.talvano.common.ExternalBib;
import de.talvano.common.GenericFileLocator;
import de.talvano.common.GuiUtils;
import de.talvano.common.Intl;
import de.talvano.common.Stuff;
import de.talvano.common.UserPreferences;
import de.talvano.common.WindowsRegistry;
import de.talvano.common.gui.ExternalBibList;
import de.talvano.common.gui.ZensusPanel;
import de.talvano.common.images.ImageLoader;
import de.talvano.common.secure.Licence;
import de.talvano.fred.FredMain;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public final class FredAboutDialog extends FredDialog {

	private JLabel licencee;
	private JLabel dataDir;
	private JLabel changeDataDir;
	private JPopupMenu recentlyUsedMenu;
	private JMenuItem changePoolChooseDirMenuItem;
	private static final Color COLOR_LINK = new Color(27, 124, 233);

	public FredAboutDialog(Frame frame) throws HeadlessException {
		super("Über Fred", frame);
		init();
	}

	@Override
	protected final RoundedWindow getRoundedWindow() {
		// verwendete bibliotheken
		// programmversion

		JPanel base = new JPanel(new BorderLayout(5, 5));
		// Five rows: name, version, licensee, data directory and the optional change link.
		JPanel textPart = new JPanel(new GridLayout(5, 1));
		JLabel name = new JLabel(Stuff.ucFirst(UserPreferences
				.getProperty("retoo.product")));
		name.setFont(FredMain.FONT_HUGE);
		String vString = Stuff
				.emptyStringIfNull(UserPreferences
						.getProperty("retoo.version"));
		JLabel version = new JLabel("Version: " + vString);
		version.addMouseListener(new MouseAdapter() {
			@Override
			public final void mouseClicked(MouseEvent e) {
				// Only a double click on the version label shows the detailed registry summary.
				if (e.getClickCount() == 2) {
					// doppelklick, detailinformationen anzeigen
					GuiUtils.showInformationPopUp("Detailinformationen", WindowsRegistry.getSummary(), true, FredAboutDialog.this);
				}
			}
		});
		licencee = new JLabel();
		dataDir = new JLabel();
		changeDataDir = new JLabel("wechseln");
		changeDataDir.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		changeDataDir.setForeground(COLOR_LINK);
		// Declared final so the menu-item listener below can use it. It prompts for a directory.
		final FredFileLocator dirChoice = new FredFileLocator(
				GenericFileLocator.FileLocatorType.SAVE_DIR,
				"data.dir");
		changeDataDir.addMouseListener(new MouseAdapter() {
			@Override
			public final void mouseClicked(MouseEvent e) {
				// The popup opens at the click position inside the label. recentlyUsedMenu is
				// assigned later in this method, before the label can be clicked.
				recentlyUsedMenu.show(changeDataDir, e.getX(), e.getY());
			}
		});
		// zeilen in dialog einfügen
		textPart.add(name);
		textPart.add(version);
		textPart.add(licencee);
		textPart.add(dataDir);
		// wechseln nur bei interner lizenz oder im expertenmodus
		Licence licence = FredMain.getLicence();
		// Calling equalsIgnoreCase on the literal also handles a missing IL value, which then
		// yields false.
		boolean canChange = licence != null && licence.isValid()
				&& "t".equalsIgnoreCase(licence.getExtraValue("IL"));
		if (canChange || FredMain.inExpertMode()) {
			textPart.add(changeDataDir);
		}

		JPanel aboutPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		aboutPanel
				.add(new JLabel(ImageLoader.getImageIcon("fred_about.png")));
		aboutPanel.add(textPart);
		base.add(aboutPanel, "North");
		ExternalBibList usedBibs = new ExternalBibList(ExternalBib.getUsedBibs());
		JPanel p = new JPanel(new MigLayout());  // label, list
		p.add(GuiUtils.hBoxL(new JLabel(
				"Folgende Softwarekomponenten Dritter werden in dieser Software verwendet")), new CC().wrap());
		p.add(GuiUtils.createScrollPane(usedBibs.getComponent()), new CC().grow().push().wrap());
		base.add(p, "Center");
		// unten für das logfile
		final File logfile = WindowsRegistry.getLogfile();
		if (logfile != null) {
			final String dirAbsolutePath = logfile.getParentFile()
					.getAbsolutePath();
			JButton showLogfileDir = new JButton(Intl
					.intl("history.open.logdir"));
			showLogfileDir.addActionListener(new ActionListener() {
				@Override
				public final void actionPerformed(ActionEvent e) {
					Stuff.tryLaunchExternalViewer(dirAbsolutePath);
				}
			});
			String fpath = logfile.getAbsolutePath();
			// Shortens the path in the middle to at most 100 characters. The full path goes into
			// the tooltip only when it was actually shortened.
			String prefix = Stuff.smartTruncateInTheMiddle(fpath, 100,
					File.separator);
			JLabel logfileLabel = new JLabel(Intl.intl("history.logfile", prefix));
			// betrifft den filename...
			if (fpath.length() > prefix.length()) {
				logfileLabel.setToolTipText(fpath);
			}
			ZensusPanel logfileLine = new ZensusPanel(new LC().fillX());
			logfileLine.add(logfileLabel, new CC().split(2));
			logfileLine.add(showLogfileDir, new CC().tag("right"));
			base.add(logfileLine, "South");
		}
		// hier ein popup menü damit wir den fragenpool wechseln können
		recentlyUsedMenu = new JPopupMenu("Fragenpool wechseln");
		changePoolChooseDirMenuItem = new JMenuItem("Ordner wählen");
		changePoolChooseDirMenuItem.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(ActionEvent e) {
				// hier eine directory wahl anzeigen
				boolean again = true;
				// Prompts again until the user cancels, which gives a null file, or picks a
				// non-empty directory. An empty directory shows an error and reopens the chooser.
				while (again) {
					dirChoice.selectNewFile();
					File file = dirChoice.getFile();
					if (file == null) {
						break; // abgebrochen
					} else {
						if (Stuff.dirEmpty(file)) {
							GuiUtils
									.showErrorPopup("Das Verzeichnis ist leer, bitte wählen Sie ein gültiges Fred-Datenverzeichnis.");
						} else {
							// alles gut, verzeichnis liegt vor.
							new ChangePoolActionListener(file).changePool();
							again = false; // raus
						}
					}
				}
			}
		});
		// The dialog has no toolbar.
		return new RoundedWindow("Fred", base, null);
	}

	@Override
	protected final void resetFields() {
		Licence licence = FredMain.getLicence();
		// Without a licence the label reads "ohne".
		String licenceString = (licence != null) ? licence.getLicensee()
				: "ohne";
		licencee.setText("Lizenz: " + licenceString);
		String dirString = FredMain.getDataDirPath();
		dataDir.setText("Datenverzeichnis: " + dirString);
		updateRecentlyUsed();
	}

	/**
	 * Builds the recent list with the current data directory first, then recently.used.0 to 2 up
	 * to the first missing key, skipping any entry equal to the current directory. It then writes
	 * the first three entries back. Example: current C with stored A, C, B gives [C, A, B], saved
	 * as 0=C, 1=A, 2=B. The menu shows A and B.
	 */
	private void updateRecentlyUsed() {
		List<File> validDirs = new ArrayList<File>();
		File currentDir = new File(FredMain.getDataDirPath());
		validDirs.add(currentDir);
		// zuletzt benutzte aus den uprops lesen
		for (int i = 0; i < 3; i++) {
			// die anderen prüfen
			String lastpoolPath = UserPreferences
					.getProperty("recently.used." + i);
			if (lastpoolPath == null) {
				// nichts mehr ab hier
				break;
			}
			File lastVisited = new File(lastpoolPath);
			if (!currentDir.equals(lastVisited)) {
				// den nicht aufnehmen, der ist bereits in position 0 als currenter
				validDirs.add(lastVisited);
			}
		}
		// jetzt ein neues menü aufbauen
		recentlyUsedMenu.removeAll();
		recentlyUsedMenu.add(changePoolChooseDirMenuItem);
		// ein separator
		if (validDirs.size() > 1) {
			recentlyUsedMenu.add(new JSeparator());
			// nur wenn wir noch andere anzeigen
			JMenuItem header = new JMenuItem("Zuletzt benutzt:");
			header.setFont(GuiUtils.FONT_ITALIC);
			header.setEnabled(false);
			recentlyUsedMenu.add(header);
		}
		// The cap of three drops any fourth entry. Example: current D with stored A, B, C gives
		// [D, A, B, C], so C is no longer saved.
		for (int i = 0; i < 3 && i < validDirs.size(); i++) {
			File dir = validDirs.get(i);
			String abspath = dir.getAbsolutePath();
			// im uprop wieder sichern
			UserPreferences.setProperty(
					"recently.used." + i, abspath,
					false);
			// und im menu entsprechend zeigen
			if (i == 0) {
				// Index 0 is the current directory. It is saved but not offered as a menu item.
				continue; // nicht
			}
			String prefix = Stuff.smartTruncateInTheMiddle(abspath, 60,
					File.separator);
			JMenuItem item = new JMenuItem(prefix);
			// betrifft den filename...
			if (prefix.length() < abspath.length()) {
				item.setToolTipText(abspath);
			}
			item.addActionListener(new ChangePoolActionListener(dir));
			recentlyUsedMenu.add(item);
		}
		recentlyUsedMenu.revalidate();
	}

	@Override
	protected final boolean submitDialog() {
		return true;
	}

	@Override
	protected final boolean allowCancel() {
		// The dialog offers no cancel. It is closed through submit or through cancelDialog after a
		// pool change.
		return false;
	}

	@Override
	public final boolean useScrollPane() {
		return false;
	}

	final class ChangePoolActionListener implements ActionListener {
		private File path;

		public ChangePoolActionListener(File path) {
			this.path = path;
		}

		@Override
		public final void actionPerformed(ActionEvent e) {
			changePool();
		}

		public final void changePool() {
			FredMain.changePool(path);
			// The dialog is closed only after FredMain.changePool returns.
			cancelDialog();
		}
	}
}
