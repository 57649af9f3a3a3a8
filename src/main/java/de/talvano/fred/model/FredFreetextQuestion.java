/*
 * A free-text question with points, a sample solution, a number of answer rows, a point
 * restriction list and quality data per exam id. The restriction is kept as one semicolon-joined
 * string and parsed back into integers each time it is read or compared. readResolve fills
 * defaults for data loaded without quality data or restriction. equals, update and copy work on
 * the question fields only, so quality data stays with the original object.
 */
package de.talvano.fred.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.talvano.common.Stuff;
import de.talvano.common.oqf.OqfImporter;
import de.talvano.fred.export.QualityDataSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@XStreamAlias("freetext")
public class FredFreetextQuestion extends FredQuestion
	{
		@XStreamAlias("points")
		private int points;

		@XStreamAlias("space")
		private FreeQuestSpace space;

		@XStreamAlias("exsampleSolution")
		private String sampleSolution;

		@XStreamAlias("rows")
		private int rows;

		/**
		 * Keyed by exam id, so each exam has at most one entry and a later set replaces it.
		 */
		@XStreamAlias("qualidata")
		private HashMap<String, FredQuestionQualityData> qualiData;

		@XStreamAlias("pointsRestriction")
		private String pointsRestriction;

		public FredFreetextQuestion(String text, String sampleSolution, final int points,
			final int rows, List<Integer> restriction)
			{
				super(text);
				this.points = points;
				this.rows = rows;
				this.sampleSolution = sampleSolution;
				this.qualiData = new HashMap<String, FredQuestionQualityData>();
				pointsRestriction = de.talvano.common.Stuff.join(restriction, ";");
			}

		@Override
		public final FredQuestionType getType()
			{
				return FredQuestionType.FREE;
			}

		@Override
		public final boolean hasPoints()
			{
				return true;
			}

		@Override
		public final int getPoints()
			{
				return points;
			}

		@Deprecated
		final public FreeQuestSpace getOldSpace()
			{
				return space;
			}

		final public int getRows()
			{
				return rows;
			}

		/**
		 * Replaces a null solution with the empty string on first read, so equals can compare
		 * solutions without a null check.
		 */
		final public String getSampleSolution()
			{
				if (sampleSolution == null)
					sampleSolution = "";
				return sampleSolution;
			}

		/**
		 * After the base class check, points, rows and sample solution must match; restrictions
		 * are compared as parsed integer lists, not as stored strings.
		 */
		@SuppressWarnings( { "OverriddenMethodCallDuringObjectConstruction", "NonFinalFieldReferenceInEquals" })
		@Override
		public boolean equals(Object o)
			{
				if (!super.equals(o))
					return false;
				if (!(o instanceof FredFreetextQuestion))
					return false;
				final FredFreetextQuestion fq = (FredFreetextQuestion) o;
				if (fq.points != points)
					return false;
				if (fq.rows != rows)
					return false;
				if (!fq.getSampleSolution().equals(getSampleSolution()))
					return false;
				final List<Integer> restriction = OqfImporter.itgList(fq.pointsRestriction);
				final List<Integer> restriction2 = OqfImporter.itgList(pointsRestriction);
				if (!restriction.equals(restriction2))
					return false;
				return true;
			}

		/**
		 * q must be a free-text question or the cast throws ClassCastException; the sample
		 * solution is copied as stored, possibly null, and quality data is left unchanged.
		 */
		@Override
		final void update(final FredQuestion q)
			{
				super.update(q);
				FredFreetextQuestion ft = (FredFreetextQuestion) q;
				this.points = ft.points;
				this.rows = ft.rows;
				this.sampleSolution = ft.sampleSolution;
				this.pointsRestriction = ft.pointsRestriction;
			}

		/**
		 * Passes a fresh list parsed from the stored string, which the constructor joins again;
		 * the copy starts with empty quality data.
		 */
		@Override
		public final FredQuestion copy()
			{
				List<Integer> restriction = OqfImporter.itgList(pointsRestriction);
				return new FredFreetextQuestion(getText(), sampleSolution, points, rows,
					new ArrayList<Integer>(restriction));
			}

		/**
		 * Stores the value as given in the same int field that getPoints returns; no scaling
		 * happens here.
		 */
		@SuppressWarnings( { "SuspiciousNameCombination" })
		public final void setPointsAsThreeDecimal(final int points)
			{
				this.points = points;
			}

		/**
		 * XStream calls this after reading an object; data saved without these elements leaves the
		 * fields null, and this gives them an empty map and an empty string.
		 */
		private Object readResolve()
			{
				if (qualiData == null)
					qualiData = new HashMap<String, FredQuestionQualityData>();
				if (pointsRestriction == null)
					pointsRestriction = "";
				return this;
			}

		/**
		 * Returns null when no data was stored for that exam.
		 */
		@Override
		public final FredQuestionQualityData getQualityDataForExam(String examId)
			{
				return qualiData.get(examId);
			}

		@Override
		public final void setQualityData(QualityDataSet qd)
			{
				qualiData.put(qd.getExamId(), new FredQuestionQualityData(qd));
			}

		/**
		 * Returns the map's live view, so removals through it change this question.
		 */
		@Override
		public final Collection<FredQuestionQualityData> getAllQualityData()
			{
				return qualiData.values();
			}

		@Override
		public final void setQualityData(final String examId, final FredQuestionQualityData qd)
			{
				qualiData.put(examId, qd);
			}

		@Override
		public final void removeQualityData(final String examId)
			{
				qualiData.remove(examId);
			}

		@Override
		public final boolean hasQualityData(final String examId)
			{
				return qualiData.containsKey(examId);
			}

		@Override
		public final Set<Map.Entry<String, FredQuestionQualityData>> getQualityDataEntries()
			{
				return qualiData.entrySet();
			}

		/**
		 * Parses the stored string on each call; setPointsRestriction is the way to change it.
		 */
		final public List<Integer> getPointsRestriction()
			{
				return OqfImporter.itgList(pointsRestriction);
			}

		final public void setPointsRestriction(final List<Integer> pointsRestriction)
			{
				this.pointsRestriction = Stuff.join(pointsRestriction, ";");
			}
	}
