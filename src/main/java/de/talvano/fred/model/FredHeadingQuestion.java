/*
 * A heading item holding only text; it reports the HEADING type and copies itself by text.
 */
package de.talvano.fred.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("heading")
public class FredHeadingQuestion extends FredQuestion
	{
		public FredHeadingQuestion(String text)
			{
				super(text);
			}

		@Override
		public final FredQuestionType getType()
			{
				return FredQuestionType.HEADING;
			}

		@Override
		public final FredQuestion copy()
			{
				return new FredHeadingQuestion(getText());
			}
	}
