package de.talvano.fred.model;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.util.Collection;

/**
 * 
 * Dieses Objekt repräsentiert die Aktion des Änderns von Überschrift, Intro,
 * Bild und Outro einer Vignette.
 * 
 *
 *
 */
final class UpdateComplexVignetteAction extends
		AbstractChangeQuestionAction {

	/**
	 * The previous heading, intro, outro and image are read in the constructor, so the action must
	 * be built before the vignette is changed.
	 */
	private FredQuestion imageQuestion;
	private String heading, intro, outro, oldHeading, oldIntro, oldOutro,
			oldImageXml;

	/**
	 * 
	 * @param vign
	 *            Die Vignette, deren sonstige Eigenschaften (Fragetext) geändert
	 *            wurden
	 * @param newHeading
	 *            Der neue Heading-Text in der hier bearbeitenen Vignette
	 * @param newIntro
	 *            Der neue Intro-Text in der hier bearbeitenen Vignette
	 * @param newImage
	 *            Die neue Bild-Frage der bearbeitenen Vignette. Ist diese
	 *            null, so wird ein vorhandenes Bild entfernt
	 * @param newOutro
	 *            Der neue Outro-Text in der hier bearbeitenen Vignette
	 */
	public UpdateComplexVignetteAction(Vignette vign,
			String newHeading, String newIntro,
			FredQuestion newImage, String newOutro) {
		super(vign);
		this.imageQuestion = newImage;
		this.heading = newHeading;
		this.intro = newIntro;
		this.outro = newOutro;
		// A null old text means the part was absent; undo then removes that part instead of
		// setting its text.
		this.oldHeading = vign.getHeading() != null ? vign.getHeading()
				.getText() : null;
		this.oldIntro = vign.getIntro() != null ? vign.getIntro().getText()
				: null;
		this.oldOutro = vign.getOutro() != null ? vign.getOutro().getText()
				: null;
		FredQuestion imageQuestion;
		// The old image is kept as an XML snapshot, not as a reference, because doIt copies the
		// new image into the existing question with update(), which would change a kept reference
		// as well.
		if ((imageQuestion = vign.getImage()) != null) {
			XStream xx = new XStream(new DomDriver("UTF-8"));
			FredQuestion i = imageQuestion;
			this.oldImageXml = xx.toXML(i);
		}
	}

	/**
	 * The new heading, intro and outro must not be null; an empty string removes the part. Steps
	 * run image, outro, intro, heading, and new parts are inserted at index 0, so a new heading
	 * ends up before a new intro, which ends up before a new image.
	 */
	@Override
	public final Collection<FredEvent> doIt(FredPoolData pd) {
		FredQuestion oldImage;
		if ((oldImage = vignette.getImage()) != null) {
			if (imageQuestion != null) {
				// Das neue Bild ist erwünscht und überschreibt das alte
				oldImage.update(imageQuestion);
				vignette.setToFirstPosition(oldImage);
			} else {
				// Das neue Bild ist nicht erwünscht, das alte wird gelöscht
				vignette.remove(oldImage);
			}

		} else if (imageQuestion != null) {
			// Es gab ein altes Bild nicht, aber ein neues ist erwünscht
			vignette.add(0, imageQuestion);
		}
		FredQuestion oldOutro;
		if ((oldOutro = vignette.getOutro()) != null) {
			if (this.outro.length() > 0) {
				oldOutro.setText(this.outro);
				vignette.remove(oldOutro);
				vignette.add(oldOutro);
			} else
				vignette.remove(oldOutro);

		} else if (this.outro.length() > 0) {
			// A new outro is appended at the end, not inserted at the front.
			FredOutroQuestion newOutro = new FredOutroQuestion(this.outro);
			vignette.add(newOutro);
		}
		FredQuestion oldIntro;
		if ((oldIntro = vignette.getIntro()) != null) {
			if (this.intro.length() > 0) {
				oldIntro.setText(this.intro);
				vignette.setToFirstPosition(oldIntro);
			} else
				vignette.remove(oldIntro);

		} else if (this.intro.length() > 0) {
			FredExplanationQuestion newIntro = new FredExplanationQuestion(
					this.intro);
			vignette.add(0, newIntro);
		}
		FredQuestion oldHeading;
		if ((oldHeading = vignette.getHeading()) != null) {
			if (this.heading.length() > 0) {
				oldHeading.setText(this.heading);
				vignette.setToFirstPosition(oldHeading);
			} else
				vignette.remove(oldHeading);

		} else if (this.heading.length() > 0) {
			FredHeadingQuestion newHeading = new FredHeadingQuestion(
					this.heading);
			vignette.add(0, newHeading);
		}
		return performUpdates(pd);
	}

	/**
	 * Texts are restored in place. The image is rebuilt from its snapshot and copied into the
	 * current image question, so that question object stays in the vignette.
	 */
	@Override
	public final Collection<FredEvent> undoIt(FredPoolData pd) {
		FredQuestion oldHeading;
		if ((oldHeading = vignette.getHeading()) != null) {
			if (this.oldHeading != null) {
				oldHeading.setText(this.oldHeading);
			} else
				vignette.remove(oldHeading);

		} else if (this.oldHeading != null) {
			FredHeadingQuestion newHeading = new FredHeadingQuestion(
					this.oldHeading);
			vignette.add(0, newHeading);
		}
		FredQuestion oldIntro;
		if ((oldIntro = vignette.getIntro()) != null) {
			if (this.oldIntro != null) {
				oldIntro.setText(this.oldIntro);
			} else
				vignette.remove(oldIntro);

		} else if (this.oldIntro != null) {
			FredExplanationQuestion newIntro = new FredExplanationQuestion(
					this.oldIntro);
			vignette.add(vignette.getHeading() != null ? 1 : 0, newIntro);
		}
		FredQuestion oldImage;
		if ((oldImage = vignette.getImage()) != null) {
			if (this.oldImageXml != null) {
				XStream xx = new XStream(new DomDriver("UTF-8"));
				xx.allowTypesByWildcard(new String[] { "de.talvano.**" });
				FredQuestion imgbackup = (FredQuestion) xx
						.fromXML(this.oldImageXml);
				oldImage.update(imgbackup);
			} else
				vignette.remove(oldImage);

		} else if (this.oldImageXml != null) {
			XStream xx = new XStream(new DomDriver("UTF-8"));
			xx.allowTypesByWildcard(new String[] { "de.talvano.**" });
			FredQuestion imgbackup = (FredQuestion) xx.fromXML(this.oldImageXml);
			vignette.add((vignette.getHeading() != null ? 1 : 0)
					+ (vignette.getIntro() != null ? 1 : 0), imgbackup);
		}
		FredQuestion oldOutro;
		if ((oldOutro = vignette.getOutro()) != null) {
			if (this.oldOutro != null) {
				oldOutro.setText(this.oldOutro);
			} else
				vignette.remove(oldOutro);

		} else if (this.oldOutro != null) {
			FredOutroQuestion newOutro = new FredOutroQuestion(this.oldOutro);
			vignette.add(newOutro);
		}
		return performUpdates(pd);

	}
}
