/*
 * Holds the ordered questions of one version of a vignette, which XStream writes as a "version"
 * element with each question placed directly inside it. Questions are addressed by their index in
 * the list, so the position-based getters, setQualityData(QualityDataSet) and getQualityData all
 * read the current order. removeQuestionAt shifts every later position down by one. The other
 * methods walk all questions to gather, set, test or remove per-exam quality data, and that data
 * lives on the questions themselves.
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

@XStreamAlias("version")
public class VignetteVersion
{
	@XStreamImplicit
	private List<FredQuestion> questions;
	
    
	VignetteVersion(List<FredQuestion> questions)
	{
		this.questions = questions;
	}
	
	public final int countQuestions()
	{
		return this.questions.size();
	}
	
	public final FredQuestion getQuestion(int positionInVignette)
	{
		return this.questions.get(positionInVignette);
	}
	
	/**
	 * Returns a new list of the same question objects, so adding or removing in the copy leaves
	 * this version's order intact, while changes to a question still show here.
	 */
	public final List<FredQuestion> getQuestListCopy()
	{
		return new ArrayList<FredQuestion>(this.questions);
	}
	
	/**
	 * Only the first IMAGE question counts; the result is null when the version has none.
	 */
	public final FredQuestion getImage()
	{
		for(FredQuestion q : this.questions)
			if(q.getType() == FredQuestionType.IMAGE) return q;
		return null;
	}
	
	public final FredQuestion getQuestionThatMatches(FredQuestion q)
	{
		for(FredQuestion c : this.questions)
			if(c.equals(q)) return c;
		return null;
	}
	
	/**
	 * Questions without data for the given exam are left out, so an empty map means no question
	 * has any.
	 */
	public final HashMap<FredQuestion, FredQuestionQualityData> getQualityDataList( String examSpecifier)
	{
		HashMap<FredQuestion, FredQuestionQualityData> data = new HashMap<FredQuestion, FredQuestionQualityData>();
		for(FredQuestion question : this.questions)
		{
			if(question.hasQualityData(examSpecifier))
			{
				data.put(question, question.getQualityDataForExam(examSpecifier));
			}
		}
		return data;
	}
	
	/**
	 * The data set's place is a list index, e.g. place 2 targets the third question; an index
	 * outside the list makes get throw IndexOutOfBoundsException.
	 */
	public final void setQualityData(QualityDataSet data)
	{
		FredQuestion q = this.questions.get(data.getPlaceInVignetteVersion());
		q.setQualityData(data);
	}
	
	public final FredQuestionQualityData getQualityData(String examSpecifier, int placeInVignetteVersion)
	{
		FredQuestion q = this.questions.get(placeInVignetteVersion);
		return q.getQualityDataForExam( examSpecifier);
	}
	
	public final HashMap<FredQuestion, Collection<FredQuestionQualityData>> getAllQualityData()
	{
		HashMap<FredQuestion, Collection<FredQuestionQualityData>> data = new HashMap<FredQuestion, Collection<FredQuestionQualityData>>();
		for(FredQuestion q : questions)
		{
			Collection<FredQuestionQualityData> pl = q.getAllQualityData();
			if(!pl.isEmpty())
			{
				data.put(q, pl);
			}
		}
		return data;
	}
	
	/**
	 * Static: it writes into the questions used as map keys under the given exam, whichever
	 * version holds those questions.
	 */
	public static void setQualityData(String examSpecifier, HashMap<FredQuestion, FredQuestionQualityData> allData)
	{
		for(Map.Entry<FredQuestion, FredQuestionQualityData> entries : allData.entrySet())
		{
			FredQuestion question = entries.getKey();
			question.setQualityData( examSpecifier, entries.getValue());
		}
	}
	
	public final void removeQualityData(String examSpecifier)
	{
		for(FredQuestion question : this.questions)
		{
			question.removeQualityData(examSpecifier);
		}
	}
	
	public final boolean hasQualityData(String examSpecifier)
	{
		for(FredQuestion question : this.questions)
		{
			if(question.hasQualityData(examSpecifier))
			{
				return true;
			}
		}
		return false;
	}
	
	public final void removeQuestionAt(int position)
	{
		this.questions.remove(position);
	}
	
	private Object readResolve()
	{
		return this;
	}

}
