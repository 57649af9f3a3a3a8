/*
 * Loads images either straight from a file without caching, or as classpath resources next to the
 * Images class with soft-reference caching keyed by the requested name. For a resource, a variant
 * with the current language appended to the base name is tried first, then the plain name. When a
 * resource is missing or can't be read, the placeholder "leer.gif" is loaded instead, and a
 * missing placeholder yields null. getImageIcon wraps the result for Swing.
 */
package de.talvano.common.images;

import de.talvano.common.GenericFileLocator;
import de.talvano.common.Intl;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;

public class ImageLoader {
	// -------------------------------------------------------------------------
	private static final Logger         LOG = Logger.getLogger(ImageLoader.class);
	static {
		// Registers ImageIO readers found on the classpath before any image is read, so formats
		// added by extra libraries can be decoded.
		ImageIO.scanForPlugins();
	}
	// -------------------------------------------------------------------------
	private static Hashtable<CharSequence, SoftReference<BufferedImage>> images;
	static {
		images = new Hashtable<CharSequence, SoftReference<BufferedImage>>();
	}
	// -------------------------------------------------------------------------
	public static BufferedImage getImage(File file) {
		try {
			// ImageIO.read yields null when no reader handles the file; read errors are logged and
			// also yield null.
			return ImageIO.read(file);
		} catch (IOException e) {
			LOG.error("", e);
			return null;
		}
	}
	// -------------------------------------------------------------------------
	public static BufferedImage getImage(@NonNls String imageResource) {
		return getImage(imageResource, true, false);
	}
	// -------------------------------------------------------------------------
	private static BufferedImage getImage(@NonNls String resName, boolean cache, boolean flagReturnNullIfFileNotFound) {
		BufferedImage image = null;
		SoftReference<BufferedImage> ref;
		URL url;
		String suffix;
		String ext;
		String leer = "leer.gif";
		String basename;

		LOG.debug("Loading image:" + resName);

		ref = images.get(resName);

		// The garbage collector may clear a soft reference under memory pressure; a cleared entry
		// is simply loaded again.
		if (ref != null && ref.get() != null) {
			image = ref.get();
		} else {
			// Hier muss man jetzt die Sprache berücksichtigen, damit man internationalisierte Logos verwenden kann
			Locale currentLocale = Intl.getCurrentLocale();
			basename = GenericFileLocator.getBasename(resName);
			ext = GenericFileLocator.getExtension(resName);
			// Example: "logo.gif" with a German locale gives "logo_de.gif".
			suffix = basename + "_" + currentLocale.getLanguage().toLowerCase() + "." + ext;
			// Relative names resolve against the package of the Images class.
			url = Images.class.getResource(suffix);

			if (url == null) {
				url = Images.class.getResource(resName);
			}

			if (url == null) {
				// The internal caller flag lets a missing resource return null instead of
				// substituting the placeholder.
				if (flagReturnNullIfFileNotFound) {
					return null;
				}

				LOG.error("Could not find image:" + resName);

				// Returning null when the placeholder itself is missing stops the fallback from
				// calling itself again.
				if (resName.equals(leer)) {
					return null;
				} else {
					return getImage(leer);
				}
			}

			try {
				image = ImageIO.read(url);

				if (image == null) {
					return getImage(leer);
				}
			} catch (IOException e) {
				LOG.error("While loading image", e);

				if (resName.equals(leer)) {
					return null;
				} else {
					return getImage(leer);
				}
			}

			if (cache) {
				// Only successful reads are cached, under the requested name rather than the
				// localized one.
				images.put(resName, new SoftReference<BufferedImage>(image));
			}
		}
		return image;
	}
	// -------------------------------------------------------------------------
	public static ImageIcon getImageIcon(@NonNls String imageResName) {
		BufferedImage image;

		// Null only when neither the image nor the placeholder could be loaded.
		if ((image = ImageLoader.getImage(imageResName, true, false)) == null) {
			return null;
		} else {
			return new ImageIcon(image);
		}
	}
	// -------------------------------------------------------------------------
}
