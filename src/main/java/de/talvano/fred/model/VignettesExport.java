/*
 * Collects vignettes for export together with the images of complex vignettes. addVignette reads
 * each such image from disk and stores it as Base64 text keyed by its file id, with its file
 * extension kept under the same key. getImageFile reverses this by writing one stored image into a
 * new temporary file.
 */
package de.talvano.fred.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import de.talvano.common.Base64;
import de.talvano.common.MimeTypes;
import de.talvano.fred.FredMain;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@XStreamAlias("vignettesExport")
public class VignettesExport
{
	@XStreamImplicit
	private List<Vignette> vignettes = new ArrayList<Vignette>();
	
	@XStreamAlias("imageData")
	private HashMap<Integer, String> imageData = new HashMap<Integer, String>();
	
	@XStreamAlias("extensions")
	private HashMap<Integer, String> imageExtension = new HashMap<Integer, String>();
	
	public final void addVignette(Vignette v) throws IOException
	{
		vignettes.add(v);
		// Only complex vignettes with an image question carry an image, and that question must be
		// a FredImageQuestion for the cast below.
		if(v.isComplex() && v.getImage() != null)
		{
			FredQuestion fredQuestion = v.getImage();
			FredImageQuestion img = (FredImageQuestion)fredQuestion;
			int fileId = img.getFileId();
			String extension = MimeTypes.extensionForMime(img.getMimetype());
			File file = FredMain.getImageFile(fileId, extension);
			imageExtension.put(fileId, extension);
			String imageData = Base64.encodeFromFile(file.getAbsolutePath());
			this.imageData.put(fileId, imageData);
		}
	}
	
	public final File getImageFile(Integer key) throws IOException
	{
		// The stored extension sets the temp file's suffix, e.g. ".png" for a key saved with
		// extension png, so the file keeps the original image type.
		File file = File.createTempFile("fredImage", "." + this.imageExtension.get(key));
		Base64.decodeToFile(this.imageData.get(key), file.getAbsolutePath());
		return file;
	}

	public final List<Vignette> getVignettes()
	{
		// An export of no vignettes holds no vignette element, and XStream then leaves the list null.
		return vignettes == null ? new ArrayList<Vignette>() : vignettes;
	}

}
