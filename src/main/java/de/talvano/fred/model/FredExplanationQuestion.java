/*
 * An explanation item holding only text: it reports the EXPLANATION type, and copy builds a new
 * instance with the same text.
 */
package de.talvano.fred.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("explanation")
public class FredExplanationQuestion extends FredQuestion
	{
		public FredExplanationQuestion(String text)
			{
				super(text);
			}

		@Override
		public final FredQuestionType getType()
			{
				return FredQuestionType.EXPLANATION;
			}

		@Override
		public final FredQuestion copy()
			{
				return new FredExplanationQuestion(getText());
			}
	}
