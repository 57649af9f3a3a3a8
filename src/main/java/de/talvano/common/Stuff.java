package de.talvano.common;

import de.talvano.common.actions.ExecutionFailedException;
import de.talvano.common.gui.components.HelpGlassPane;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.JEditorPane;
import javax.swing.RootPaneContainer;
import javax.swing.event.HyperlinkEvent;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public final class Stuff {

	private static final Logger LOG = Logger.getLogger(Stuff.class);

	/**
	 * Smileys in the text, longer forms first; PdfUtils swaps each for the image of the same index
	 * in SMILEY_FILENAMES.
	 */
	public static final String[] SMILEYS = {":-))", ":-)", ":-|", ":-((", ":-("};

	public static final String[] SMILEY_FILENAMES = {"smiley_sehr_froh.png", "smiley_froh.png", "smiley_neutral.png",
			"smiley_sehr_traurig.png", "smiley_traurig.png"};

	private static final Pattern NUMBER = Pattern.compile("-?\\d+");

	private static final Pattern HTML_CODE = Pattern.compile("</?[a-zA-Z][a-zA-Z0-9]*(\\s[^>]*)?/?>|&(#\\d+|[a-zA-Z]+);");

	private Stuff() {
	}

	public static boolean isEmptyString(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isEmptyString(String s, boolean trim) {
		return s == null || (trim ? s.trim() : s).isEmpty();
	}

	public static String emptyStringIfNull(String s) {
		return StringUtils.defaultString(s);
	}

	/**
	 * The index of each item in list, -1 for an item not in it.
	 */
	public static <T> int[] findIndices(List<T> list, List<? extends T> items) {
		int[] ret = new int[items.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = list.indexOf(items.get(i));
		}
		return ret;
	}

	/**
	 * Moves the elements at indices one place towards the front, keeping their order. Nothing moves
	 * when one of them is already first; negative indices are ignored.
	 */
	public static <T> void moveUp(List<T> list, int[] indices) {
		int[] sorted = validIndices(indices);
		if (sorted.length == 0 || sorted[0] == 0) {
			return;
		}
		for (int idx : sorted) {
			list.add(idx - 1, list.remove(idx));
		}
	}

	/**
	 * Mirror of moveUp: one place towards the end, nothing moves when one of them is already last.
	 */
	public static <T> void moveDown(List<T> list, int[] indices) {
		int[] sorted = validIndices(indices);
		if (sorted.length == 0 || sorted[sorted.length - 1] >= list.size() - 1) {
			return;
		}
		for (int i = sorted.length - 1; i >= 0; i--) {
			list.add(sorted[i] + 1, list.remove(sorted[i]));
		}
	}

	private static int[] validIndices(int[] indices) {
		return indices == null ? new int[0] : Arrays.stream(indices).filter(i -> i >= 0).sorted().toArray();
	}

	public static BufferedReader createBufferedFileReader(File f) throws IOException {
		return createBufferedFileReader(f, "UTF-8");
	}

	public static BufferedReader createBufferedFileReader(File f, String charsetName) throws IOException {
		return new BufferedReader(new InputStreamReader(new FileInputStream(f), charsetName));
	}

	/**
	 * A new unique directory in java.io.tmpdir, deleted with its content when the JVM exits.
	 */
	public static File createTempDir(String prefix) throws IOException {
		final File dir = Files.createTempDirectory(prefix).toFile();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteQuietly(dir)));
		return dir;
	}

	public static void copyFile(File src, File dest) throws IOException {
		FileUtils.copyFile(src, dest);
	}

	/**
	 * Moves src to dest, replacing dest. Returns false if the move failed.
	 */
	public static boolean moveFile(File src, File dest) {
		try {
			Files.move(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			LOG.warn("Could not move " + src + " to " + dest, e);
			return false;
		}
	}

	/**
	 * Writes the files as top-level entries (entry name = file name) into zipFile; directories are
	 * skipped. progress may be null.
	 */
	public static void zip(File zipFile, File[] files, ProgressSource progress) throws ExecutionFailedException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (int i = 0; i < files.length; i++) {
				if (progress != null) {
					progress.checkCanceled();
					progress.fireProgress(100 * i / files.length, zipFile.getName(), files[i].getName());
				}
				if (files[i].isDirectory()) {
					continue;
				}
				out.putNextEntry(new ZipEntry(files[i].getName()));
				FileUtils.copyFile(files[i], out);
				out.closeEntry();
			}
		} catch (IOException e) {
			throw new ExecutionFailedException("Konnte die Datei nicht schreiben: " + zipFile, e);
		}
	}

	/**
	 * Extracts every entry of zipFile into targetDir, overwriting existing files.
	 */
	public static void unzip(File zipFile, File targetDir) throws IOException {
		try (ZipFile zf = new ZipFile(zipFile)) {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(targetDir, entry.getName());
				if (!target.getCanonicalFile().toPath().startsWith(targetDir.getCanonicalFile().toPath())) {
					throw new IOException("Entry outside the target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					FileUtils.forceMkdir(target);
				} else {
					try (InputStream in = zf.getInputStream(entry)) {
						FileUtils.copyInputStreamToFile(in, target);
					}
				}
			}
		}
	}

	/**
	 * Extracts the entry entryName to a new temp file; null if zipFile has no such entry.
	 */
	public static File unzipFileWithName(File zipFile, String entryName) throws IOException {
		if (zipFile == null) {
			throw new FileNotFoundException("Keine Datei gew\u00e4hlt");
		}
		try (ZipFile zf = new ZipFile(zipFile)) {
			ZipEntry entry = zf.getEntry(entryName);
			if (entry == null) {
				return null;
			}
			File tmp = File.createTempFile("unzip", "_" + new File(entryName).getName());
			tmp.deleteOnExit();
			try (InputStream in = zf.getInputStream(entry)) {
				FileUtils.copyInputStreamToFile(in, tmp);
			}
			return tmp;
		}
	}

	/**
	 * True for a directory without entries; a missing directory counts as empty.
	 */
	public static boolean dirEmpty(File dir) {
		String[] entries = dir == null ? null : dir.list();
		return entries == null || entries.length == 0;
	}

	public static boolean dirEmpty(String dir) {
		return dirEmpty(dir == null ? null : new File(dir));
	}

	public static boolean dirValidForReading(String dir) {
		return dir != null && new File(dir).isDirectory() && new File(dir).canRead();
	}

	public static boolean dirValidForWriting(String dir) {
		return dir != null && dirValidForWriting(new File(dir));
	}

	public static boolean dirValidForWriting(File dir) {
		return dir != null && dir.isDirectory() && dir.canWrite();
	}

	/**
	 * True if a exists and b does not, or a was modified later than b.
	 */
	public static boolean fileNewer(File a, File b) {
		return a != null && a.exists() && (b == null || !b.exists() || a.lastModified() > b.lastModified());
	}

	public static boolean fileValid(File f) {
		return f != null && f.isFile() && f.canRead();
	}

	public static boolean isDirAndExists(File f) {
		return f != null && f.exists() && f.isDirectory();
	}

	public static String readFileIntoString(File f) throws IOException {
		return FileUtils.readFileToString(f, StandardCharsets.UTF_8);
	}

	public static String readFileIntoString(File f, boolean keepLineBreaks) throws IOException {
		return readFileIntoString(f, keepLineBreaks, "UTF-8");
	}

	/**
	 * The lines of f, joined with "\n" if keepLineBreaks, else without separator.
	 */
	public static String readFileIntoString(File f, boolean keepLineBreaks, String charsetName) throws IOException {
		return String.join(keepLineBreaks ? "\n" : "", FileUtils.readLines(f, charsetName));
	}

	/**
	 * The lines (UTF-8) the server returns for url, read through the proxy settings of NetUtils.
	 */
	public static Vector<String> readTextfileFromServer(URL url) throws IOException {
		HttpURLConnection connection = NetUtils.openHttpConnection(url, false);
		try (InputStream in = connection.getInputStream()) {
			return new Vector<String>(IOUtils.readLines(in, StandardCharsets.UTF_8));
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The installation directory: the folder holding the jar, or the class folder itself (as
	 * FredMain's update mode finds it).
	 */
	public static File getBasedir() {
		try {
			File dir = new File(Stuff.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			return dir.isDirectory() ? dir : dir.getParentFile();
		} catch (URISyntaxException e) {
			LOG.error("could not find basedir", e);
			return new File(".");
		}
	}

	/**
	 * Writes img with ImageIO; for JPEG an image with alpha is first drawn onto white.
	 */
	public static void writeImage(BufferedImage img, String formatName, File out) throws IOException {
		BufferedImage toWrite = img;
		if (("jpg".equalsIgnoreCase(formatName) || "jpeg".equalsIgnoreCase(formatName))
				&& img.getColorModel().hasAlpha()) {
			toWrite = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = toWrite.createGraphics();
			g.drawImage(img, 0, 0, Color.WHITE, null);
			g.dispose();
		}
		if (!ImageIO.write(toWrite, formatName, out)) {
			throw new IOException("No image writer for " + formatName);
		}
	}

	/**
	 * A copy of img scaled to width x height; -1 for one of them keeps the aspect ratio.
	 */
	public static BufferedImage getScaledImage(BufferedImage img, int width, int height) {
		int w = width > 0 ? width : Math.max(1, (int) Math.round((double) img.getWidth() * height / img.getHeight()));
		int h = height > 0 ? height : Math.max(1, (int) Math.round((double) img.getHeight() * w / img.getWidth()));
		BufferedImage scaled = new BufferedImage(w, h, img.getTransparency() == Transparency.OPAQUE
				? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.drawImage(img, 0, 0, w, h, null);
		g.dispose();
		return scaled;
	}

	/**
	 * Scales w and h by one factor so that they lie within the bounds; the maximum wins when both
	 * bounds cannot be met.
	 */
	public static double[] scaleToFit(double w, double h, double minW, double maxW, double minH, double maxH) {
		double factor = Math.min(1, Math.min(maxW / w, maxH / h));
		if (w * factor < minW || h * factor < minH) {
			factor = Math.min(Math.max(minW / w, minH / h), Math.min(maxW / w, maxH / h));
		}
		return new double[]{w * factor, h * factor};
	}

	/**
	 * Millimetres to pixels at 150 dpi.
	 */
	public static int mmToPixels(int mm) {
		return (int) Math.round(mm * 150 / 25.4);
	}

	/**
	 * Millimetres to pixels at 72 dpi (one pixel per RTF/PDF point).
	 */
	public static int mmToRtfPixels(int mm) {
		return (int) Math.round(mm * 72 / 25.4);
	}

	public static String getFontFileUserPrefKey(int index) {
		return "pdf.font.file." + index;
	}

	/**
	 * With a message, covers the window with a HelpGlassPane showing it and swallowing input; with
	 * null, hides that pane again.
	 */
	public static void setGlassPaneEnabled(RootPaneContainer window, String message) {
		if (window == null) {
			return;
		}
		if (message != null) {
			HelpGlassPane pane = new HelpGlassPane(GuiUtils.FONT_HUGE);
			pane.setLabelText(message);
			window.setGlassPane(pane);
			pane.setVisible(true);
		} else if (window.getGlassPane() instanceof HelpGlassPane) {
			window.getGlassPane().setVisible(false);
		}
	}

	/**
	 * Opens a file or directory with the system's default application; failures are logged.
	 */
	public static void tryLaunchExternalViewer(String path) {
		if (path == null) {
			return;
		}
		if (OS.windows()) {
			RunExternalViewer viewer = new RunExternalViewer(path);
			viewer.run();
			if (!viewer.getSucc()) {
				LOG.error("Could not open " + path);
			}
			return;
		}
		try {
			Desktop.getDesktop().open(new File(path));
		} catch (IOException | RuntimeException e) {
			LOG.error("Could not open " + path, e);
		}
	}

	public static void tryToLaunchBrowser(String url) {
		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (IOException | URISyntaxException | RuntimeException e) {
			LOG.error("Could not open browser for " + url, e);
		}
	}

	/**
	 * Starts this program in update mode (-u) in a new JVM on the same class path; the update file
	 * is taken from the user preferences there. Returns true if the process was started.
	 */
	public static boolean tryToLaunchUpdater(String updateFilePath) {
		if (updateFilePath == null || !new File(updateFilePath).isFile()) {
			LOG.error("No update file: " + updateFilePath);
			return false;
		}
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(new File(System.getProperty("java.home"), "bin"), "java").getPath());
		String userRoot = System.getProperty("java.util.prefs.userRoot");
		if (userRoot != null) {
			cmd.add("-Djava.util.prefs.userRoot=" + userRoot);
		}
		cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), "de.talvano.fred.FredMain", "-u"));
		try {
			new ProcessBuilder(cmd).inheritIO().start();
			return true;
		} catch (IOException e) {
			LOG.error("Could not launch the updater for " + updateFilePath, e);
			return false;
		}
	}

	public static void addLaunchBrowserListener(JEditorPane pane) {
		pane.addHyperlinkListener(e -> {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				tryToLaunchBrowser(e.getURL() != null ? e.getURL().toString() : e.getDescription());
			}
		});
	}

	/**
	 * True if s contains an HTML tag or entity.
	 */
	public static boolean containsHtmlCode(String s) {
		return s != null && HTML_CODE.matcher(s).find();
	}

	public static String htmlEscape(String s) {
		return s == null ? null : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	public static String ucFirst(String s) {
		return StringUtils.capitalize(s);
	}

	public static String join(Collection<?> items, String separator) {
		return StringUtils.join(items, separator);
	}

	/**
	 * Splits s at the literal separator; null for null or "".
	 */
	public static String[] split(String s, String separator) {
		return isEmptyString(s) ? null : StringUtils.splitByWholeSeparatorPreserveAllTokens(s, separator);
	}

	public static String replace(String s, String target, String replacement) {
		return StringUtils.replace(s, target, replacement);
	}

	/**
	 * Replaces every $$varName$$ in text by value (null counts as "").
	 */
	public static String replaceVar(String text, String varName, String value) {
		return StringUtils.replace(text, "$$" + varName + "$$", StringUtils.defaultString(value));
	}

	/**
	 * Drops the control characters that XML 1.0 does not allow (all below 0x20 but tab, LF, CR).
	 */
	public static String sanitizeControlCharacters(String s) {
		return s == null ? null : s.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", "");
	}

	/**
	 * Replaces characters not allowed in file names and control characters by '_'.
	 */
	public static String normalizeFilename(String name) {
		return name == null ? null : name.replaceAll("[/\\\\:*?\"<>|\\x00-\\x1F]", "_");
	}

	public static boolean validEmailAddress(String s) {
		if (isEmptyString(s, true)) {
			return false;
		}
		try {
			new InternetAddress(s, true).validate();
			return true;
		} catch (AddressException e) {
			return false;
		}
	}

	public static String truncate(String s, int maxLen) {
		return StringUtils.truncate(s, maxLen);
	}

	/**
	 * Shortens s to at most maxLen characters ending in "...", cutting at a word boundary where
	 * one lies in the second half.
	 */
	public static String smartTruncate(String s, int maxLen) {
		if (s == null || s.length() <= maxLen) {
			return s;
		}
		String cut = s.substring(0, Math.max(0, maxLen - 3));
		int space = cut.lastIndexOf(' ');
		if (space > cut.length() / 2) {
			cut = cut.substring(0, space);
		}
		return cut.trim() + "...";
	}

	/**
	 * Shortens a path longer than maxLen by replacing middle segments with "...", keeping the
	 * first segments and the last one. Returns s if nothing could be dropped.
	 */
	public static String smartTruncateInTheMiddle(String s, int maxLen, String separator) {
		if (s == null || s.length() <= maxLen) {
			return s;
		}
		String[] parts = StringUtils.splitByWholeSeparatorPreserveAllTokens(s, separator);
		if (parts.length < 3) {
			return s;
		}
		String tail = separator + "..." + separator + parts[parts.length - 1];
		StringBuilder head = new StringBuilder(parts[0]);
		for (int i = 1; i < parts.length - 1
				&& head.length() + separator.length() + parts[i].length() + tail.length() <= maxLen; i++) {
			head.append(separator).append(parts[i]);
		}
		String result = head + tail;
		return result.length() < s.length() ? result : s;
	}

	/**
	 * The first (optionally negative) integer in s; 0 if there is none.
	 */
	public static int extractNumber(String s) {
		Matcher m = NUMBER.matcher(s == null ? "" : s);
		try {
			return m.find() ? Integer.parseInt(m.group()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static String getStackTrace(Throwable t) {
		return ExceptionUtils.getStackTrace(t);
	}

	/**
	 * "major.minor.patch" as major * 10000 + minor * 100 + patch, for comparing versions; 0 for null.
	 */
	public static int getVersionAsInt(String version) {
		String[] parts = version == null ? new String[0] : version.trim().split("\\.");
		int result = 0;
		for (int i = 0; i < 3; i++) {
			result = result * 100 + (i < parts.length ? Math.max(0, extractNumber(parts[i])) : 0);
		}
		return result;
	}

	public static String formatDate(Date d) {
		return Intl.getLocaleDateFormat().format(d);
	}

	public static String formatTime(Date d) {
		return Intl.getLocaleTimeFormat().format(d);
	}

	public static String formatDateTime(Date d) {
		return Intl.getLocaleDateTimeFormat().format(d);
	}

	/**
	 * d as "yyyyMMddHHmm" in UTC, independent of locale and time zone.
	 */
	public static String formatDateMassMailHeader(Date d) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm", Locale.ROOT);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(d);
	}

	/**
	 * Inverse of formatDateTime; null for null or text that is no date.
	 */
	public static Date parseDateTime(String s) {
		if (s == null) {
			return null;
		}
		try {
			return Intl.getLocaleDateTimeFormat().parse(s);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * value with exactly fractionDigits decimals in the current locale.
	 */
	public static String formatDigits(double value, int fractionDigits) {
		NumberFormat format = NumberFormat.getNumberInstance(Intl.getCurrentLocale());
		format.setMinimumFractionDigits(fractionDigits);
		format.setMaximumFractionDigits(fractionDigits);
		return format.format(value);
	}

	public static String formatNoDigit(double v) {
		return formatDigits(v, 0);
	}

	public static String formatTwoDigits(double v) {
		return formatDigits(v, 2);
	}

	/**
	 * v with up to three decimals, without trailing zeros (points, counts).
	 */
	public static String formatThreeDigits(double v) {
		NumberFormat format = NumberFormat.getNumberInstance(Intl.getCurrentLocale());
		format.setMaximumFractionDigits(3);
		return format.format(v);
	}

	/**
	 * "42 Sek." below a minute, else "m:ss min".
	 */
	public static String formatSeconds(long seconds) {
		if (seconds < 60) {
			return seconds + " Sek.";
		}
		return String.format("%d:%02d min", seconds / 60, seconds % 60);
	}

	/**
	 * "532 Bytes", "12,3 KB", "4,5 MB", "1,2 GB".
	 */
	public static String readableFileSize(long bytes) {
		if (bytes < 1024) {
			return bytes + " Bytes";
		}
		String[] units = {"KB", "MB", "GB", "TB"};
		double size = bytes / 1024.0;
		int unit = 0;
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		return String.format(Intl.getCurrentLocale(), "%.1f %s", size, units[unit]);
	}
}
