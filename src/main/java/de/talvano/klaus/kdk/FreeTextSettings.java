/*
 * Holds the settings of a free-text question: sample solution, answer row count, field image, mark
 * placement, points interval and allowed point values. createCopy produces an independent copy.
 * createMetaAttributes extends the parent's meta map with an entry for each setting that differs
 * from its default, and it always adds a weight entry.
 */
package de.talvano.klaus.kdk;

import de.talvano.common.Language;
import de.talvano.common.PointsInterval;
import de.talvano.common.Stuff;
import de.talvano.common.oqf.ImageInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NonNls;

public final class FreeTextSettings extends ExamQuestionSettings {
	private String sampleSolution;
	private int rows;
	private ImageInfo fieldImage;
	private MarksPlacement marksPlacement = MarksPlacement.BELOW_QUESTION;
	private PointsInterval pointsInterval = PointsInterval.ONE;
	private List<Integer> pointsRestriction = new ArrayList<Integer>();

	public final void setSampleSolution(String sampleSolution) {
		this.sampleSolution = sampleSolution;
	}

	/**
	 * Only the upper limit of 70 rows is checked; any other value is stored as given.
	 */
	public final void setRows(int rows) {
		if (rows > 70) {
			throw new IllegalArgumentException("Rows must be <= 70");
		}
		this.rows = rows;
	}

	protected final int getRows() {
		return rows;
	}

	/**
	 * Copies the external id only when one was set explicitly. Points go through setPoints rather
	 * than a direct field write. The field image is duplicated through its own createCopy, and the
	 * copy gets a fresh restriction list so later edits stay separate; the other fields are
	 * assigned directly.
	 */
	protected final FreeTextSettings createCopy() {
		FreeTextSettings freeTextSettings = new FreeTextSettings();
		if (hasExplicitExternalId()) {
			freeTextSettings.externalId = this.externalId;
		}
		freeTextSettings.text = this.text;
		freeTextSettings.setPoints(getPoints());
		freeTextSettings.sampleSolution = this.sampleSolution;
		freeTextSettings.marksPlacement = this.marksPlacement;
		freeTextSettings.rows = rows;
		freeTextSettings.fieldImage = fieldImage != null ? fieldImage.createCopy() : null;
		freeTextSettings.pointsInterval = pointsInterval;
		freeTextSettings.pointsRestriction = new ArrayList<Integer>(pointsRestriction);
		return freeTextSettings;
	}

	protected final ImageInfo getFieldImage() {
		return fieldImage;
	}

	public final void setPointsInterval(PointsInterval pointsInterval) {
		this.pointsInterval = pointsInterval;
	}

	protected final PointsInterval getPointsInterval() {
		return this.pointsInterval;
	}

	/**
	 * Stores the caller's list itself, not a copy, so later changes by the caller appear in the
	 * meta output. The list must not be null, because createMetaAttributes calls isEmpty on it.
	 */
	public final void setPointsRestriction(List<Integer> pointsRestriction) {
		this.pointsRestriction = pointsRestriction;
	}

	public enum MarksPlacement {
		BELOW_QUESTION("below"),
		BESIDE_QUESTION("beside");

		private String value;

		MarksPlacement(@NonNls String oqf) {
			this.value = oqf;
		}

		public final String getOqfValue() {
			return value;
		}
	}

	protected final void ensureMandatorySettings() {
		super.ensureMandatorySettings();
	}

	@Override
	protected final HashMap<String, Map<Language, String>> createMetaAttributes() {
		final HashMap<String, Map<Language, String>> metaAttributes = super.createMetaAttributes();

		if (sampleSolution != null && !sampleSolution.isEmpty()) {
			putMetaChild(metaAttributes, "METAKEY_FREETEXT_SAMPLE_SOLUTION", sampleSolution);
		}
		if (marksPlacement != MarksPlacement.BELOW_QUESTION) {
			putMetaChild(metaAttributes, "METAKEY_FREETEXT_MARKING_PLACEMENT", MarksPlacement
				.BESIDE_QUESTION.getOqfValue());
		}
		if (pointsInterval != PointsInterval.ONE) {
			putMetaChild(metaAttributes, "POINTS_INTERVAL", pointsInterval.getId());
		}
		if (!pointsRestriction.isEmpty()) {
			putMetaChild(metaAttributes, "FREETEXT_POINTS_RESTRICTION", Stuff.join
				(pointsRestriction, ";"));
		}
		putMetaChild(metaAttributes, "FREETEXTWEIGHT", String.valueOf(getNormPoints()));
		return metaAttributes;
	}

}
