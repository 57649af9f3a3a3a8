/*
 * An outro item holding only text; it reports the OUTRO type and copies itself by text.
 */
package de.talvano.fred.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("outro")
public class FredOutroQuestion extends FredQuestion
	{
		public FredOutroQuestion(String text)
			{
				super(text);
			}
	
		@Override
		public final FredQuestionType getType()
			{
				return FredQuestionType.OUTRO;
			}

		@Override
		public final FredQuestion copy()
			{
				return new FredOutroQuestion(getText());
			}
	}
