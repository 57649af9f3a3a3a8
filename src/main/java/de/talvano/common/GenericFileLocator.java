/*
 * Provides a Swing button and label pair that lets the user pick a file or directory to open or
 * save. The button calls selectNewFile, which keeps reopening a dialog until the user cancels or
 * picks a path that passes reasonPathInvalid. On Mac the dialog is an AWT FileDialog; elsewhere it
 * is MyJFileChooser. An accepted choice goes through handleFileSelected, which may append the
 * suffix, and then updateCurrPath, which stores it in path and shows it on the label. getFile
 * later checks path again and may ask for overwrite permission, sharing the canceled and overwrite
 * flags with selectNewFile.
 */
package de.talvano.common;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.FileChooserUI;
import javax.swing.plaf.basic.BasicFileChooserUI;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;

public abstract class GenericFileLocator {
	/**
	 * Int codes for the locator kind, stored in type; isOpen and isDir derive the open/save and
	 * file/directory split from them.
	 */
	public final static class FileLocatorType {
		public final static int SAVE_DIR = 1;
		public final static int OPEN_DIR = 2;
		public final static int SAVE_FILE = 3;
		public final static int OPEN_FILE = 4;
	}

	private final static Logger LOG = Logger.getLogger(GenericFileLocator.class);

	@NonNls
	public final static String FILE_SEP = System.getProperty("file.separator");
	private JButton select;
	private JLabel nameLabel;
	/**
	 * Absolute path of the current choice, or null when nothing is chosen or the dialog was
	 * canceled; only updateCurrPath assigns it.
	 */
	protected String path;
	private int type;
	String suffix;

	/**
	 * Delegates to the only three-argument constructor, the directory one, so any type other than
	 * OPEN_DIR or SAVE_DIR makes this throw.
	 */
	protected GenericFileLocator(int type) {
		this(type, null, null);
	}

	/**
	 * Matches slash, backslash, semicolon, colon, both quote marks, hash, exclamation mark,
	 * question mark, asterisk and percent.
	 */
	private static final Pattern INVALID_CHARS = Pattern.compile("[/\\\\;:\"'#!\\?\\*%]");

	/**
	 * Removes every matched character, so "a:b?.txt" becomes "ab.txt"; approveSelection compares
	 * lengths before and after to detect illegal names.
	 */
	public static String stripInvalidChars(String original) {
		return INVALID_CHARS.matcher(original).replaceAll("");
	}

	/**
	 * File-mode constructor: init runs before defaultFile is assigned, so the first label text
	 * comes from whatever getDefaultFile returns at that point.
	 */
	protected GenericFileLocator(int type, String suffix, String defaultFileName, Component parent, String defaultFile) {
		init(type, suffix, parent, null);
		// Appends the suffix only when the lowercased name lacks it: with suffix "csv", "report"
		// becomes "report.csv" but "Data.CSV" is kept.
		if (this.suffix != null && !Stuff.isEmptyString(defaultFileName)
			&& !Intl.toLowerCase(defaultFileName).endsWith("." + this.suffix)) {
			defaultFileName = defaultFileName + "." + suffix;
		}
		this.defaultFile = defaultFile;
		this.defaultFileName = defaultFileName;
		if (isDir()) {
			throw new IllegalArgumentException("Cannot be a directory");
		}
	}

	private static final String UNKNOWN = Intl.intl("filelocator.unknown");

	private String defaultFileName;
	private ActionListener postSelectAL;
	private Component parent;
	/**
	 * Set once the user has been asked about or allowed an overwrite; getFile clears it so that a
	 * later check can ask again.
	 */
	private boolean overwritePermissionAsked;
	private boolean overwritePermissionGranted;
	private boolean canceled;
	protected String defaultFile;

	/**
	 * Directory-mode constructor; it passes no suffix, so directory locators never filter or
	 * append extensions.
	 */
	private GenericFileLocator(int type, Component parent, String defaultFileName) {
		String suffix = null;
		init(type, suffix, parent, defaultFileName);
		if (!isDir()) {
			throw new IllegalArgumentException("Must be a directory");
		}
	}

	/**
	 * Shared setup: lowercases the suffix so later comparisons against getExtension, which also
	 * lowercases, match; then builds the label text and wires the button to selectNewFile.
	 */
	private void init(final int type, final String suffix, Component parent, String defaultFileName) {
		this.type = type;
		this.nameLabel = new JLabel();
		this.suffix = (suffix == null) ? null : Intl.toLowerCase(suffix);
		initLabelText();
		this.select = createButton();
		select.addActionListener(new ActionListener() {
			public final void actionPerformed(@SuppressWarnings({"UnusedDeclaration"}) ActionEvent ae) {
				selectNewFile();
			}
		});
		this.parent = parent;
		this.defaultFileName = defaultFileName;
	}

	/**
	 * Shows the default file if one exists, otherwise the "not chosen" text, because
	 * updateCurrPath treats null as no choice.
	 */
	public final void initLabelText() {
		File startFile;
		String defaultFile = getDefaultFile();
		if (defaultFile == null) {
			startFile = null;
		} else {
			startFile = new File(defaultFile);
		}
		updateCurrPath(startFile, false);
	}


	private static JButton createButton() {
		return new JButton(Intl.intl("filelocator.bt.choose"));
	}

	/**
	 * A default file always wins; otherwise save-file mode proposes defaultFileName, or the
	 * localized unknown name, inside defaultStartDir. Open-file mode returns null so the dialog
	 * keeps its own start location, and directory modes start at the directory itself.
	 */
	private File getStartFile() {
		final File startFile;
		String defaultFile = getDefaultFile();
		if (defaultFile != null) {
			startFile = new File(defaultFile);
		} else {
			final File startDir = defaultStartDir();
			if (type == FileLocatorType.SAVE_FILE) {
				if (!Stuff.isEmptyString(defaultFileName, true)) {
					startFile = new File(startDir, defaultFileName + "");
				} else {
					startFile = new File(startDir, UNKNOWN + "");
				}
			} else if (type == FileLocatorType.OPEN_FILE) {
				startFile = null;
			} else {
				startFile = startDir;
			}
		}
		return startFile;
	}

	/**
	 * @return the directory the chooser starts in when no default file is set
	 */
	protected abstract File defaultStartDir();

	protected String getDefaultFile() {
		return defaultFile;
	}

	/**
	 * Resets the per-dialog flags first so a previous cancel or overwrite answer does not carry
	 * into this selection.
	 */
	public final void selectNewFile() {
		overwritePermissionAsked = false;
		canceled = false;
		boolean done = false;
		// Each pass shows one dialog; an invalid choice shows an error popup and leaves done
		// false, so the dialog reopens.
		while (!done) {
			if (OS.mac()) {
				Frame f = new java.awt.Frame();
				Dialog chooser;
				if (isSave()) {
					chooser = new FileDialog(f, getDialogTitle(), FileDialog.SAVE);
				} else {
					chooser = new FileDialog(f, getDialogTitle(), FileDialog.LOAD);
				}
				chooser.setTitle(getDialogTitle());
				// Only files whose extension equals the suffix, ignoring case, are listed;
				// directories always pass so the user can navigate.
				if (suffix != null) {
					((FileDialog) chooser).setFilenameFilter(
						new FilenameFilter() {
							public boolean accept(File dir, String name) {
								File f = new File(dir, name);
								if (f.isDirectory()) {
									return true;
								} else {
									String extension;
									return ((extension = getExtension(f.getName())) != null &&
										Intl.equalsIgnoreCase(suffix, extension)
									);
								}
							}
						});
				}
				File startFile = getStartFile();
				// The start location is applied only when it has a parent directory; otherwise the
				// dialog opens with its own defaults.
				if (startFile != null && startFile.getParentFile() != null) {
					if (type == FileLocatorType.SAVE_FILE || type == FileLocatorType.OPEN_FILE) {
						((FileDialog) chooser).setDirectory(startFile.getParentFile().getAbsolutePath());
						((FileDialog) chooser).setFile(startFile.getName());
					} else {
						// In directory mode this system property makes the native dialog pick
						// folders, and the blank file name leaves the name field empty; the
						// property is reset to false right after the dialog closes so later
						// dialogs pick files again.
						if (OS.mac()) {
							System.setProperty("apple.awt.fileDialogForDirectories", "true");
						}
						((FileDialog) chooser).setDirectory(startFile.getAbsolutePath());
						((FileDialog) chooser).setFile(" ");
					}
				}
				chooser.setVisible(true);
				if (OS.mac()) {
					System.setProperty("apple.awt.fileDialogForDirectories", "false");
				}
				String result;
				// A null file name means the dialog was canceled.
				if ((result = ((FileDialog) chooser).getFile()) != null) {
					// Both overwrite flags are set without a prompt, so this branch never calls
					// okToOverwrite.
					overwritePermissionAsked = true;
					overwritePermissionGranted = true;
					File selectedFile = new File(((FileDialog) chooser).getDirectory(), result);
					// Validation uses the parent directory when a plain file was picked in
					// directory mode; handleFileSelected receives the raw pick and makes the same
					// mapping itself.
					if (isDir() && !selectedFile.isDirectory()) {
						selectedFile = selectedFile.getParentFile();
					}
					String invalidMsg;
					if (!Stuff.isEmptyString(invalidMsg = reasonPathInvalid(selectedFile.getAbsolutePath()))) {
						GuiUtils.showErrorPopup(invalidMsg);
					} else {
						handleFileSelected(new File(((FileDialog) chooser).getDirectory(), result));
						done = true;
					}
				} else {
					canceled = true;
					updateCurrPath(null, false);
					done = true;
				}
				chooser.dispose();
				f.dispose();
			} else {
				JFileChooser chooser;
				// Only a null reason reopens the chooser at the stored path; an empty-string
				// reason, as for an existing target without overwrite permission, falls back to
				// the default constructor.
				if (reasonPathInvalid(path) == null) {
					chooser = new MyJFileChooser(path, isDir(), isSave());
				} else {
					chooser = new MyJFileChooser(isDir(), isSave());
				}
				// Directory mode also allows files so that picking a file can stand for its
				// containing directory, which handleFileSelected maps to the parent.
				if (isDir()) {
					chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
				} else {
					chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				}
				chooser.setDialogTitle(getDialogTitle());
				if (suffix != null) {

					final FileFilter _filter = new FileFilter() {
						public boolean accept(File f) {
							if (f.isDirectory()) {
								return true;
							} else {
								String extension;
								return ((extension = getExtension(f.getName())) != null &&
									Intl.equalsIgnoreCase(suffix, extension)
								);
							}
						}

						// Uses a translation keyed by the suffix when the default language has
						// one, otherwise a generic text; for suffix "csv" the result ends in "
						// (*.csv)".
						public String getDescription() {
							String desc;
							if (Intl.keyAndTranslationExists(Language.getDefaultLanguage(),
								"gfl.description." + suffix)
								) {
								desc = Intl.intl(Language.getDefaultLanguage(), "gfl.description." + suffix);
							} else {
								desc = Intl.intl("gfl.generic.description", suffix);
							}
							return desc + " (*." + suffix + ")";
						}
					};
					chooser.addChoosableFileFilter(_filter);
					chooser.setAcceptAllFileFilterUsed(true);
					chooser.setFileFilter(_filter);

				} else {
					chooser.setAcceptAllFileFilterUsed(true);
				}
				File startFile = getStartFile();
				if (startFile != null) {
					if (startFile.isDirectory()) {
						chooser.setCurrentDirectory(startFile);
					} else {
						chooser.setSelectedFile(startFile);
					}
				}

				// Open and directory modes use the open dialog; only SAVE_FILE uses the save
				// dialog.
				int returnVal = (isOpen() || isDir()) ? chooser.showOpenDialog(parent) : chooser.showSaveDialog(parent);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File selectedFile = chooser.getSelectedFile();
					String invalidMsg;
					if (!Stuff.isEmptyString(invalidMsg = reasonPathInvalid(selectedFile.getAbsolutePath()))) {
						GuiUtils.showErrorPopup(invalidMsg);
					} else {
						// An existing target, with the suffix appended if needed, requires
						// confirmation; if the user declines, done stays false and the chooser
						// reopens.
						if (type == FileLocatorType.SAVE_FILE && fileWithSuffixExists(selectedFile, suffix)) {
							if (type == FileLocatorType.SAVE_FILE && fileWithSuffixExists(selectedFile, suffix)) {
								overwritePermissionAsked = true;
								overwritePermissionGranted = okToOverwrite(selectedFile);
							}
						} else {
							overwritePermissionAsked = true;
							overwritePermissionGranted = true;
						}
						if (overwritePermissionGranted) {
							handleFileSelected(selectedFile);
							done = true;
						}
					}
				} else {
					canceled = true;
					updateCurrPath(null, false);
					done = true;
				}
			}
		}
	}

	private boolean okToOverwrite(File selectedFile) {
		return okToOverwrite(selectedFile, parent, suffix);
	}

	/**
	 * Confirms overwriting the suffixed file; any answer other than YES (option 0) refuses. On YES
	 * the file is deleted and recreated empty at once, so a locked or read-only file is reported
	 * now rather than when the caller writes. The catch covers a failed delete and any exception
	 * from createNewFile.
	 */
	private static boolean okToOverwrite(File selectedFile, Component parent, String suffix) {
		if (fileWithSuffixExists(selectedFile, suffix)) {

			int q = JOptionPane.showConfirmDialog(parent,
				Intl.intl("filelocator.qu.file.exists", selectedFile.getAbsolutePath()),
				Intl.intl("filelocator.ti.file.exists"),
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE
			);
			if (q != 0) return false;
			try {
				File file = getFileWithSuffix(selectedFile, suffix);
				boolean ok = file.delete();
				if (!ok) throw new IOException("Could not delete");
				file.createNewFile();
			} catch (Exception e) {
				JOptionPane.showMessageDialog(
					parent,
					OS.windows() ?
						Intl.intl("filelocator.er.windows.file.locked") :
						Intl.intl("filelocator.er.could.not.write"),
						Intl.intl("filelocator.er.overwrite.failed"),
					JOptionPane.ERROR_MESSAGE
				);
				return false;
			}
		}
		return true;
	}

	/**
	 * Picks one of four localized titles from the directory/file and open/save split.
	 */
	private String getDialogTitle() {
		String dialogTitle;
		if (isDir()) {
			if (isOpen()) {
				dialogTitle = Intl.intl("filelocator.choose.src.dir");
			} else {
				dialogTitle = Intl.intl("filelocator.choose.target.dir");
			}
		} else {
			if (isOpen()) {
				dialogTitle = Intl.intl("filelocator.choose.src.file");
			} else {
				dialogTitle = Intl.intl("filelocator.choose.target.file");
			}
		}
		return dialogTitle;
	}

	private boolean isOpen() {
		return (type == FileLocatorType.OPEN_DIR || type == FileLocatorType.OPEN_FILE);
	}

	private boolean isSave() {
		return !isOpen();
	}

	private boolean isDir() {
		return (type == FileLocatorType.OPEN_DIR || type == FileLocatorType.SAVE_DIR);
	}

	/**
	 * Silently ignores null picks, missing files in open-file mode and directories in file mode,
	 * logging each at debug level.
	 */
	protected void handleFileSelected(File selectedFile) {
		if (selectedFile == null) {
			LOG.debug("selectedFile is null");
			return;
		}
		if (isOpen() && !isDir() && !selectedFile.exists()) {
			LOG.debug("File " + selectedFile + " does not exist");
			return;
		}
		if (!isDir() && selectedFile.isDirectory()) {
			LOG.debug("looking for a file, selected a directory");
			return;
		}
		String newPath = selectedFile.getAbsolutePath();
		if (isDir() && !selectedFile.isDirectory()) {
			// a file picked in directory mode stands for its parent directory
			newPath = selectedFile.getParentFile().getAbsolutePath();
		}
		// For SAVE_FILE with a suffix "csv": "notes" becomes "notes.csv", "notes.txt" becomes
		// "notes.txt.csv", and "notes.CSV" is kept because getExtension lowercases "CSV" to match.
		if (suffix != null) {
			if (type == FileLocatorType.SAVE_FILE) {
				String extension = getExtension(selectedFile.getName());
				if (extension == null) {
					newPath += "." + suffix;
				} else if (!Intl.equals(extension, suffix)) {
					String filename = selectedFile.getName();
					if (filename.endsWith("." + suffix)) {
						newPath = new File(selectedFile.getParentFile(), filename).getAbsolutePath();
					} else {
						newPath = new File(selectedFile.getParentFile(),
							filename + "." + suffix).getAbsolutePath();

					}
				}
			}
		}
		updateCurrPath(new File(newPath), false);
		// The listener runs only after path and label are updated, so it can read the new choice
		// through getFile.
		if (postSelectAL != null) {
			LOG.debug("Calling ActionListener");
			postSelectAL.actionPerformed(new ActionEvent(this, 0, ""));
		}
	}

	/**
	 * validate is not read; a null file clears the choice, any other file stores its absolute
	 * path.
	 */
	private void updateCurrPath(File file, @SuppressWarnings({"UnusedDeclaration"}) boolean validate) {
		if (file == null) {
			path = null;
			nameLabel.setText(Intl.intl("filelocator.not.choosen"));
			nameLabel.setToolTipText(null);
		} else {
			path = file.getAbsolutePath();
			// The label shows the path shortened to 50 characters by Stuff, split at the file
			// separator, while the tooltip keeps the full path.
			nameLabel.setText(Stuff.smartTruncateInTheMiddle(
				path,
				50, FILE_SEP)
			);
			nameLabel.setToolTipText(path);
		}
	}

	/**
	 * Returns null for a valid path, a localized reason for an invalid one, and an empty string
	 * when a save target exists but is not writable or has no overwrite permission. selectNewFile
	 * and getFile treat that empty string like null, while the chooser start-up check at 218 does
	 * not.
	 */
	private String reasonPathInvalid(String path) {
		String reason;
		if (Stuff.isEmptyString(path, true)) {
			if (isDir()) {
				reason = Intl.intl("filelocator.er.nodirchosen");
			} else {
				reason = Intl.intl("filelocator.er.nofilechosen");
			}
			return reason;
		} else {
			File file = new File(path);
			if (!isDir()) {
				if (file.isDirectory()) {
					reason = Intl.intl("filelocator.er.dirnotfile");
					return reason;
				} else {
					File dir = file.getParentFile();
					if (dir == null) {
						reason = Intl.intl("filelocator.er.parentnull");
						return reason;
					} else {
						if (isSave()) {
							if (!dir.canWrite()) {
								reason = Intl.intl("filelocator.er.dirnotwritable");
								return reason;
							}
							// Both checks look at the name with the suffix appended, the form
							// handleFileSelected produces.
							if (fileWithSuffixExists(file, suffix)
								&& (!fileWithSuffixWritable(file, suffix) || !overwritePermissionGranted)) {
								return "";
							}
						} else {
							if (!file.exists()) {
								reason = Intl.intl("filelocator.er.filedoesnotexist");
								return reason;
							}
							if (!file.canRead()) {
								reason = Intl.intl("filelocator.er.filenotreadable");
								return reason;
							}
						}
					}
				}
			} else {
				//work on dir:
				if (!file.exists()) {
					reason = Intl.intl("filelocator.er.dir.doesnotexist");
					return reason;
				} else if (!file.isDirectory()) {
					File dir = file.getParentFile();
					if (dir == null) {
						reason = Intl.intl("filelocator.er.parentnull");
						return reason;
					} else {
						path = dir.getAbsolutePath();
					}
				}

				if (isOpen() && !Stuff.dirValidForReading(path)) {
					reason = Intl.intl("filelocator.er.dirnotreadable");
					return reason;
				}
				if (isSave() && !Stuff.dirValidForWriting(path)) {
					reason = Intl.intl("filelocator.er.dirnotwritable");
					return reason;
				}
			}
		}
		return null;
	}

	/**
	 * Checks write access on the name with the suffix appended; endsWith is case sensitive, so
	 * "out.CSV" with suffix "csv" is checked as "out.CSV.csv".
	 */
	private static boolean fileWithSuffixWritable(File file, String suffix) {
		File file1;
		if (suffix != null && !file.getName().endsWith("." + suffix)) {
			file1 = new File(file.getParent(), file.getName() + "." + suffix);
		} else {
			file1 = file;
		}
		return file1.canWrite();
	}

	private static boolean fileWithSuffixExists(File file, String suffix) {
		return getFileWithSuffix(file, suffix).exists();
	}

	/**
	 * With suffix "csv", "out" maps to "out.csv" in the same directory; a null suffix or a name
	 * already ending in ".csv" returns the file unchanged.
	 */
	private static File getFileWithSuffix(File file, String suffix) {
		File file1;
		if (suffix != null && !file.getName().endsWith("." + suffix)) {
			file1 = new File(file.getParent(), file.getName() + "." + suffix);
		} else {
			file1 = file;
		}
		return file1;
	}

	public static String getExtension(File f) {
		return getExtension(f.getName());
	}

	/**
	 * Requires a dot after the first character and before the last, so ".bashrc" and "a." give
	 * null and "A.TXT" gives "txt".
	 */
	public static String getExtension(String name) {
		String extension = null;
		int dotIdx;
		if ((dotIdx = name.lastIndexOf('.')) > 0 && dotIdx <
			(name.length() - 1)) {
			extension = Intl.toLowerCase(name.substring(dotIdx + 1));
		}
		return extension;
	}

	public static String getBasename(File f) {
		String basename = f.getName();
		return getBasename(basename);
	}

	/**
	 * Unlike getExtension, a leading dot counts, so ".bashrc" gives an empty basename;
	 * "archive.tar.gz" gives "archive.tar" and "name." stays "name.".
	 */
	public static String getBasename(String name) {
		String basename = null;
		if (Stuff.isEmptyString(name, true)) {
			throw new IllegalArgumentException("fileName must not be empty or null:" + name);
		}
		int dotIdx;
		if ((dotIdx = name.lastIndexOf('.')) >= 0 && dotIdx <
			(name.length() - 1)) {
			basename = name.substring(0, dotIdx);
		} else {
			basename = name;
		}
		return basename;
	}


	public final JButton getButton() {
		return select;
	}

	public final JLabel getLabel() {
		return nameLabel;
	}

	public final String getFilename() {
		File f = getFile();
		return (f == null) ? null : f.getAbsolutePath();
	}

	/**
	 * Returns null after a cancel or when reasonPathInvalid gives a non-empty reason, so callers
	 * must handle null on every call.
	 */
	public final File getFile() {
		if (canceled) {
			return null;
		}
		String invalidMsg;
		if (!Stuff.isEmptyString(invalidMsg = reasonPathInvalid(path))) {
			return null;
		} else {
			File file = new File(path);
			// An existing target that is not writable loses its permission, and the user is asked
			// only if no earlier step asked; clearing the asked flag afterwards means a later call
			// still lacking permission prompts again.
			if (type == FileLocatorType.SAVE_FILE && fileWithSuffixExists(file, suffix)) {
				if (!fileWithSuffixWritable(file, suffix)) {
					overwritePermissionGranted = false;
				}
				if (!overwritePermissionAsked && !overwritePermissionGranted) {
					overwritePermissionGranted = okToOverwrite(file);
				}
				overwritePermissionAsked = false;
				if (!overwritePermissionGranted) {
					return null;
				}
			}
			return file;
		}
	}

	public final void setPostSelectActionListener(ActionListener action) {
		this.postSelectAL = action;
	}

	public final void setButtonText(String text) {
		this.select.setText(text);
	}

	/**
	 * Stores the suffix without the lowercasing that init applies and does not refresh the label;
	 * the new default name is used on the next selectNewFile.
	 */
	public final void reInit(String newSuffix, String newDefaultFileName) {
		this.suffix = newSuffix;
		this.defaultFileName = newDefaultFileName;
	}

	public static final class MyJFileChooser extends JFileChooser {
		private boolean dir;
		private boolean save;

		public MyJFileChooser(boolean dir, boolean save) {
			super();
			this.dir = dir;
			this.save = save;
		}

		public MyJFileChooser(String currentDirectory, boolean dir, boolean save) {
			super(currentDirectory);
			this.dir = dir;
			this.save = save;
		}

		/**
		 * Strips the trailing separator and dot that setCurrentDirectory leaves in directory mode,
		 * so "/home/u/docs/." becomes "/home/u/docs".
		 */
		public final File getSelectedFile() {
			File selection = super.getSelectedFile();
			if (selection == null) return null;

			String t = selection.getAbsolutePath();
			if (t.endsWith(FILE_SEP + ".")) {
				t = t.substring(0, t.length() - 2);
				selection = new File(t);
			}
			return selection;
		}

		/**
		 * In directory mode the file name field is set to "." so approving without typing selects
		 * the directory currently shown.
		 */
		public final void setCurrentDirectory(File dir) {
			super.setCurrentDirectory(dir);
			if (!this.dir) {
				return;
			}
			final FileChooserUI ui = getUI();
			if (ui instanceof BasicFileChooserUI) {
				((BasicFileChooserUI) ui).setFileName(".");
			}
		}

		/**
		 * Only save dialogs on Windows are checked: paths longer than 160 characters for
		 * directories or 260 for files, and names that stripInvalidChars would change, are
		 * rejected. Returning without calling super keeps the chooser open for another try.
		 */
		public final void approveSelection() {
			if (save && OS.windows()) {
				File file;
				if ((file = getSelectedFile()) != null) {
					int max = dir ? 160 : 260;
					String title = dir ? Intl.intl("filelocator.er.ti.pathtoolong") :
						Intl.intl("filelocator.er.ti.filenametoolong");

					String msg = dir ?
						Intl.intl("filelocator.er.pathtoolong", max) :
						Intl.intl("filelocator.er.filenametoolong", max);
					if (file.getAbsolutePath().length() > max) {
						JOptionPane.showMessageDialog(this,
							msg,
							title,
							JOptionPane.ERROR_MESSAGE
						);
						return;
					}
					String filename = getSelectedFile().getName();
					String stripped = stripInvalidChars(filename);
					if (stripped.length() != filename.length()) {
						JOptionPane.showMessageDialog(this, Intl.intl("filelocator.er.illegalchars"),
							Intl.intl("filelocator.er.ti.illegalchars"), JOptionPane.ERROR_MESSAGE);
						return;
					}
				}
			}
			super.approveSelection();
		}
	}
}
