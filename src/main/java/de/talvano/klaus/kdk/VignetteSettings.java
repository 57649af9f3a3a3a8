/*
 * Holds the settings of a vignette exam element: an introduction and an outtake text around an
 * optional picture, page-break positions and a heading flag, plus the meta attributes built from
 * them. setImage checks a picture file and its printed size in millimetres before storing
 * anything. When ImageIO cannot decode a JPEG, setImage reads the raw four-band raster, converts
 * it to sRGB through createJPEG4 and stores a temporary PNG instead. The text getters hand callers
 * empty strings in place of null.
 */
package de.talvano.klaus.kdk;

import de.talvano.common.Intl;
import de.talvano.common.Language;
import de.talvano.common.Stuff;

import java.awt.MediaTracker;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ImageIcon;

import org.w3c.dom.NodeList;

public final class VignetteSettings extends ExamElementSettings {
	/**
	 * Picture in use; after a JPEG conversion in setImage this is the temporary PNG, not the file
	 * that was passed in.
	 */
	private File image;

	private String imageMimeType;

	private String imageName;

	/**
	 * Printed width in millimetres, limited by setImage to 5..170; the height below is limited to
	 * 5..220.
	 */
	private int imageWidth;

	private int imageHeight;

	private String introduction;

	private String outtake;

	private boolean printHeading;

	/**
	 * Set in the constructor and replaced by a fresh list in createCopy, so it is never null.
	 */
	private List<Integer> pageBreakPositions;

	public VignetteSettings() {
		super();
		this.pageBreakPositions = new ArrayList<Integer>();
		this.printHeading = true;
	}

	protected VignetteSettings createCopy() {
		VignetteSettings returnVal = new VignetteSettings();
		returnVal.text = this.text;
		// The external id is copied only when it was set explicitly; otherwise the copy keeps the
		// value a new instance starts with.
		if (this.hasExplicitExternalId())
			returnVal.externalId = this.externalId;
		returnVal.introduction = this.introduction;
		returnVal.outtake = this.outtake;
		returnVal.image = this.image;
		returnVal.imageMimeType = this.imageMimeType;
		returnVal.imageName = this.imageName;
		returnVal.imageWidth = imageWidth;
		returnVal.imageHeight = imageHeight;
		// A new list, so later page-break changes on the copy and on the original do not affect
		// each other.
		returnVal.pageBreakPositions = new ArrayList<Integer>(this.pageBreakPositions);
		returnVal.printHeading = this.printHeading;
		return returnVal;
	}

	protected File getImage() {
		return this.image;
	}

	public void setImage(File image, String mimeType, String imageName, int width, int height) throws IOException {
		// All checks run before any field is written, so a rejected call leaves the previous image
		// in place; for example, width 4 or height 221 fails, while width 170 and height 220 pass.
		if (image == null || mimeType == null)
			throw new NullPointerException("All arguments must be != null");
		if (width < 5 || width > 170)
			throw new IllegalArgumentException("Width must be between 5mm and 170mm");
		if (height < 5 || height > 220)
			throw new IllegalArgumentException("Height must be between 5mm and 220mm");
		List<String> acceptedMimeTypes = Arrays.asList(new String[]{"image/gif", "image/png", "image/jpeg"});
		if (!acceptedMimeTypes.contains(mimeType))
			throw new IllegalArgumentException(new StringBuilder("Unsupported MIME type ").append(mimeType).append(". The following MIME types are supported: image/gif image/png image/jpeg").toString());
		if (!image.exists() || !image.isFile())
			throw new IllegalArgumentException(new StringBuilder("File does not exist:").append(image).toString());
		BufferedImage bufferedImage = null;
		
		try {
			// An IIOException is handled only for JPEG; for other types it is swallowed,
			// bufferedImage stays null and the null check below rejects the file.
			bufferedImage = ImageIO.read(image);
		} catch (IIOException ex) {
			if (Intl.equals(mimeType, "image/jpeg")) {
				//De resource JPEG via standaarde Reader i.p.v. via standaard ImageIO
				Iterator<ImageReader> imageReaders = ImageIO.getImageReadersByFormatName("JPEG");
				ImageReader imageReader = null;
				// Stops at the first reader that can return a raw Raster; if none can, the last
				// reader is used anyway, and null remains only when there is no JPEG reader at
				// all.
				while (imageReaders.hasNext()) {
					imageReader = imageReaders.next();
					if (imageReader.canReadRaster()) {
						break;
					}
				}

				if (imageReader == null) {
					throw new IOException(new StringBuilder("Image ").append(image).append(" could not be read.").toString());
				}

				ImageInputStream iis = ImageIO.createImageInputStream(image);
				IIOMetadata metainfo = null;
				// Stays 0 when no APP14 Adobe marker is present; createJPEG4 handles only the
				// value 2 differently.
				int transform = 0;
				Raster inr;
				try {
				imageReader.setInput(iis);
				
				try {
					metainfo = imageReader.getImageMetadata(0);
				} catch (IOException e) {
					// without metadata the default transform is used
				}

				if (metainfo != null) {
					IIOMetadataNode root = (IIOMetadataNode) metainfo.getAsTree(metainfo.getNativeMetadataFormatName());
					NodeList nodes = root.getElementsByTagName("app14Adobe");
					if (nodes.getLength() > 0) {
						IIOMetadataNode adobe = (IIOMetadataNode) nodes.item(0);
						transform = Integer.parseInt(adobe.getAttribute("transform"));
					}
				}

				// readRaster returns the bands without colour conversion, which is why createJPEG4
				// has to convert them itself.
				inr = imageReader.readRaster(0, imageReader.getDefaultReadParam());
				} finally {
				// The stream and the reader are released even when reading fails, and the
				// exception then leaves setImage.
				if (iis != null) {
					iis.close();
				}

				imageReader.dispose();
				}
				// the converted image is stored as a temporary PNG file
				image = File.createTempFile("klausimportimage", ".png");
				ImageIO.write(createJPEG4(inr, transform), "png", image);
				bufferedImage = ImageIO.read(image);
				mimeType = "image/png";
			}
		}

		if (bufferedImage == null) {
			throw new IllegalArgumentException(new StringBuilder("Not a valid image file: ").append(image).toString());
		}
		
		ImageIcon icon = new ImageIcon(bufferedImage);
		// A decoded image must also load completely into an ImageIcon before it is accepted.
		if (icon.getImageLoadStatus() != MediaTracker.COMPLETE)
			throw new IllegalArgumentException(new StringBuilder("Image file could not be loaded:").append(image).toString());
		this.imageName = imageName;
		this.imageWidth = width;
		this.imageHeight = height;
		this.imageMimeType = mimeType;
		this.image = image;
	}

	// Converts a four-band (YCCK or CMYK) JPEG raster into an sRGB image
	private static BufferedImage createJPEG4(Raster r, int adobeTransform) {
		int w = r.getWidth();
		int h = r.getHeight();
		// Three bytes per pixel in R, G, B order, matching the interleaved raster built below with
		// band offsets 0, 1 and 2.
		byte[] data = new byte[w * h * 3];
		// Transform 2 reads float samples, inverts them, applies YCbCr-to-RGB coefficients minus
		// the inverted K band, then scales each channel around 128.
		if (adobeTransform == 2) {
			float[] Y = r.getSamples(0, 0, w, h, 0, (float[]) null);
			float[] Cb = r.getSamples(0, 0, w, h, 1, (float[]) null);
			float[] Cr = r.getSamples(0, 0, w, h, 2, (float[]) null);
			float[] K = r.getSamples(0, 0, w, h, 3, (float[]) null);
			for (int i = 0, imax = Y.length, base = 0; i < imax; i++, base += 3) {
				float k = 220 - K[i], y = 255 - Y[i], cb = 255 - Cb[i], cr = 255 - Cr[i];
				double val = y + 1.402 * (cr - 128) - k;
				val = (val - 128) * 0.65f + 128;
				// Clamps to 0..255 and rounds half up: 100.4 becomes 100, 100.6 becomes 101, -3
				// becomes 0 and 300 becomes byte 0xff.
				data[base] = val < 0.0 ? (byte) 0 : val > 255.0 ? (byte) 0xff : (byte) (val + 0.5);
				val = y - 0.34414 * (cb - 128) - 0.71414 * (cr - 128) - k;
				val = (val - 128) * 0.65f + 128;
				data[base + 1] = val < 0.0 ? (byte) 0 : val > 255.0 ? (byte) 0xff : (byte) (val + 0.5);
				val = y + 1.772 * (cb - 128) - k;
				val = (val - 128) * 0.65f + 128;
				data[base + 2] = val < 0.0 ? (byte) 0 : val > 255.0 ? (byte) 0xff : (byte) (val + 0.5);
			}
		} else {
			// Other transforms use the inverted first three bands directly, scaled by the inverted
			// K band; for example, all four samples at 255 give y = k = 0 and a white pixel of
			// 255.
			int[] Ynb = r.getSamples(0, 0, w, h, 0, (int[]) null);
			int[] Cbnb = r.getSamples(0, 0, w, h, 1, (int[]) null);
			int[] Crnb = r.getSamples(0, 0, w, h, 2, (int[]) null);
			int[] Knb = r.getSamples(0, 0, w, h, 3, (int[]) null);
			for (int i = 0, imax = Ynb.length, base = 0; i < imax; i++, base += 3) {
				int y = 255 - Ynb[i];
				int cb = 255 - Cbnb[i];
				int cr = 255 - Crnb[i];
				int k = 255 - Knb[i];
				float kk = (float) k / 255.0f;
				data[base] = (byte) (255 - Math.min(255, (y * kk + k)));
				data[base + 1] = (byte) (255 - Math.min(255, (cb * kk + k)));
				data[base + 2] = (byte) (255 - Math.min(255, (cr * kk + k)));
			}
		}

		WritableRaster newRaster = Raster.createInterleavedRaster(new DataBufferByte(data, data.length), w, h, w * 3, 3, new int[]{0, 1, 2}, null);
		ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
		// Opaque sRGB with byte components and no alpha, so the result can be written as an RGB
		// PNG.
		ColorModel cm = new ComponentColorModel(cs, false, true, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
		BufferedImage result = new BufferedImage(cm, newRaster, true, null);
		return result;
	}

	protected String getIntroduction() {
		return Stuff.emptyStringIfNull(this.introduction);
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	protected String getOuttake() {
		return Stuff.emptyStringIfNull(this.outtake);
	}

	public void setOuttake(String outtake) {
		this.outtake = outtake;
	}

	@Override
	protected HashMap<String, Map<Language, String>> createMetaAttributes() {
		HashMap<String, Map<Language, String>> returnVal = super.createMetaAttributes();
		putMetaChild(returnVal, "METAKEY_KLAUS_TYPE", "vignette");
		return returnVal;
	}

	protected String getImageName() {
		return this.imageName;
	}

	protected Integer getImageWidthInMm() {
		return this.imageWidth;
	}

	protected Integer getImageHeightInMm() {
		return this.imageHeight;
	}

	protected String getImageMimeType() {
		return this.imageMimeType;
	}

	protected boolean hasImage() {
		return this.image != null;
	}

	/**
	 * Holds only the given external id and none of the element's other attributes.
	 */
	protected Map<String, Map<Language, String>> createMetaAttributesForImage(String externalId) {
		HashMap<String, Map<Language, String>> returnVal = new HashMap<String, Map<Language, String>>();
		putMetaChild(returnVal, "EXTERNALID", externalId);
		return returnVal;
	}

	@Override
	protected HashMap<String, Map<Language, String>> createEndupMetaAttributes() {
		HashMap<String, Map<Language, String>> returnVal = super.createMetaAttributes();
		if (!this.pageBreakPositions.isEmpty()) {
			StringBuilder pagebreaks = new StringBuilder();
			for (Iterator<Integer> it = this.pageBreakPositions.iterator(); it.hasNext();) {
				Integer pagebreak = it.next();
				pagebreaks.append(pagebreak).append(",");
			}

			// Removes the trailing comma, so breaks 3 and 7 become "3,7"; the list is non-empty
			// here, so there is always a comma to delete.
			pagebreaks.deleteCharAt(pagebreaks.length() - 1);
			putMetaChild(returnVal, "METAKEY_PAPER_BREAKS", pagebreaks.toString());
		}

		return returnVal;
	}

	protected boolean getPrintHeading() {
		return this.printHeading;
	}
}
