/*
 * A multiple-choice question with an ordered answer list, a point value, single- or multi-select
 * mode, a kprim flag and quality data per exam id. equals and update cover the answers and flags,
 * while copy copies each answer into a new list; quality data is never compared or copied.
 * readResolve gives deserialised objects empty collections where fields came back null.
 */
package de.talvano.fred.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import de.talvano.fred.export.QualityDataSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@XStreamAlias("mc")
public class FredMcQuestion extends FredQuestion
	{
		/**
		 * Implicit: each answer is written directly inside the mc element, with no wrapping list
		 * element.
		 */
		@XStreamImplicit
		private List<FredAnswer> answers;

		@XStreamAlias("points")
		private int points;

		@XStreamAlias("multiselect")
		private boolean multiSelect;

		@XStreamAlias("kprim")
		private boolean kprim;

		@XStreamAlias("qualidata")
		private HashMap<String, FredQuestionQualityData> qualiData;

		/**
		 * Keeps the given list itself rather than a copy, so later update calls also change the
		 * caller's list.
		 */
		public FredMcQuestion(String text, List<FredAnswer> answers, final int points,
			final boolean multiSelect, final boolean kprim)
			{
				super(text);
				this.answers = answers;
				this.multiSelect = multiSelect;
				this.points = points;
				qualiData = new HashMap<String, FredQuestionQualityData>();
				this.kprim = kprim;
			}

		@Override
		public final FredQuestionType getType()
			{
				return FredQuestionType.MC;
			}

		public final int countAnswers()
			{
				return answers.size();
			}

		/**
		 * Index is zero-based; an index outside 0 to countAnswers() - 1 throws
		 * IndexOutOfBoundsException.
		 */
		public final FredAnswer getAnswer(final int answer)
			{
				return answers.get(answer);
			}

		/**
		 * q must be a multiple-choice question or the cast throws; the existing list is refilled
		 * rather than replaced, so lists obtained through getAnswers stay current, and the answer
		 * objects are shared with q.
		 */
		@Override
		final void update(final FredQuestion q)
			{
				super.update(q);
				FredMcQuestion mc = (FredMcQuestion) q;
				this.answers.clear();
				this.answers.addAll(mc.answers);
				this.points = mc.points;
				this.multiSelect = mc.multiSelect;
				this.kprim = mc.kprim;
			}

		@SuppressWarnings( { "ObjectEqualsNull", "OverriddenMethodCallDuringObjectConstruction" })
		@Override
		public boolean equals(Object o)
			{
				boolean eq = super.equals(o);
				if (!eq)
					return false;
				if (!(o instanceof FredMcQuestion))
					return false;
				FredMcQuestion mc = (FredMcQuestion) o;
				if (this.points != mc.points)
					return false;
				if (this.multiSelect != mc.multiSelect)
					return false;
				if (this.kprim != mc.kprim)
					return false;
				// Matching sizes are checked first so the indexed get below stays in range.
				if (mc.countAnswers() != countAnswers())
					return false;

				// Answers are compared by position, so the same answers in another order make the
				// questions unequal.
				int i = 0;
				for (final FredAnswer answer : answers)
					{
						final FredAnswer other = mc.answers.get(i);
						if (!other.equals(answer))
							return false;
						i++;
					}
				return true;
			}

		private Object readResolve()
			{
				if (answers == null)
					answers = new ArrayList<FredAnswer>();
				if (qualiData == null)
					qualiData = new HashMap<String, FredQuestionQualityData>();
				return this;
			}

		/**
		 * Returns the live list; changes through it alter this question.
		 */
		final public List<FredAnswer> getAnswers()
			{
				return answers;
			}

		final public boolean isMulti()
			{
				return multiSelect;
			}

		final public boolean isKprim()
			{
				return kprim;
			}

		@Override
		public final int getPoints()
			{
				return points;
			}

		@Override
		public final boolean hasPoints()
			{
				return true;
			}

		/**
		 * Each answer goes through FredAnswer.copy into a new list; the copy starts with empty
		 * quality data.
		 */
		@Override
		public final FredQuestion copy()
			{
				List<FredAnswer> newAnswers = new ArrayList<FredAnswer>(answers.size());
				for (FredAnswer answer : answers)
					{
						newAnswers.add(answer.copy());
					}
				return new FredMcQuestion(getText(), newAnswers, points, multiSelect, kprim);
			}

		/**
		 * Stores the value unchanged in the field that getPoints returns.
		 */
		@SuppressWarnings( { "SuspiciousNameCombination" })
		public final void setPointsAsThreeDecimal(final int points)
			{
				this.points = points;
			}

		/**
		 * Returns null when no data is stored for that exam.
		 */
		@Override
		public final FredQuestionQualityData getQualityDataForExam(String examId)
			{
				return qualiData.get(examId);
			}

		/**
		 * Keyed by the data set's exam id; an earlier entry for that exam is replaced.
		 */
		@Override
		public final void setQualityData(QualityDataSet qd)
			{
				qualiData.put(qd.getExamId(), new FredQuestionQualityData(qd));
			}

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
	}
