/*
 * Matches vignettes by text, ignoring case. The metadata value under the filter's key is collected
 * first; for the full text search key, the text of isMc and FREE questions and the answers of isMc
 * questions are added. The condition then decides the test. CONTAINS and NOT_CONTAINS look for any
 * comma-separated part of the filter value inside any collected text. EQUALS and NOT_EQUALS need
 * one collected text to equal the whole value.
 */
package de.talvano.fred.filter;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.talvano.fred.model.FredAnswer;
import de.talvano.fred.model.FredMcQuestion;
import de.talvano.fred.model.FredQuestion;
import de.talvano.fred.model.FredQuestionType;
import de.talvano.fred.model.Vignette;
import de.talvano.fred.model.VignetteFilter;
import de.talvano.fred.model.metadata.BuiltinMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

@XStreamAlias("textfilter")
public class TextFilter extends VignetteFilter
{
    public TextFilter(String metadatakey, FilterCondition condition, String value)
    {
        super(metadatakey, condition, value);
    }
    
    @Override
    public final boolean matches(Vignette vignette)
    {
        String numSearchText;
        String numMetadata;
        
        // A vignette without a value for the key never matches, even for the full text search key,
        // before any question text is looked at. NOT_CONTAINS and NOT_EQUALS therefore also give
        // false here.
        if ((numMetadata = vignette.getMetadata (getMetadataKey())) == null)
        {
            return false;
        }
        
        ArrayList<String> textlist = new ArrayList<String> ();
        textlist.add (numMetadata);
        
        if (this.getMetadataKey ().equals (BuiltinMetadata.FTS.getKey()))
        {
            /* this is a special filter only used for the FTS,
             * parts like answers / questions are hardcoded below */            
            for (int i = 0; i < vignette.countQuestions (); i++)
            {
                FredQuestion aktObj = vignette.getQuestion (i);
                // Question text is taken only from isMc and FREE questions; other types add
                // nothing. Only isMc questions are cast to FredMcQuestion for their answers.
                if (aktObj.isMc ()
                        || (aktObj.getType () == FredQuestionType.FREE))
                {
                    textlist.add (aktObj.getText ());
                }
                
                if (aktObj.isMc ())
                {
                    FredMcQuestion fmq = (FredMcQuestion) aktObj;
                    for (FredAnswer fa : fmq.getAnswers ())
                    {
                        textlist.add (fa.getText ());
                    }
                }
            }
        }
        
        numSearchText = this.getValue();
        
        switch (this.getCondition ())
        {
            case CONTAINS:
                return TextFilter.contains (textlist, numSearchText);
            case NOT_CONTAINS:
                if (TextFilter.contains (textlist, numSearchText))
                {
                    return false;
                }
                else
                {
                    return true;
                }
            case EQUALS:
                return TextFilter.equals (textlist, numSearchText);
            case NOT_EQUALS:
                if (TextFilter.equals (textlist, numSearchText))
                {
                    return false;
                }
                else
                {
                    return true;
                }
            // Any other condition, such as BEFORE, is an error for a text filter.
            default:
                throw new IllegalStateException (
                        "illegal condition "
                        + this.getCondition ());
        }
    }
    
    @Override
    /* true for the full text search filter, which also searches questions and answers */
    public final boolean isNonMetadataFilter()
    {
        return this.getMetadataKey ().equals(BuiltinMetadata.FTS.getKey());
    }
    
    /* case-insensitive; the needle may hold several comma-separated alternatives */
    private static boolean contains (List<String> haystacks, String needle)
    {
        List<String> needles = new ArrayList<String> ();
        // For example, "Apfel, Birne" gives the needles "apfel" and "birne", so a text
        // "Birnenkuchen" matches once it is trimmed and lowercased.
        StringTokenizer st = new StringTokenizer (needle, ",");
        while (st.hasMoreTokens ())
        {
            String str = st.nextToken ();
            str = str.toLowerCase ();
            str = str.trim ();
            needles.add(str);
        }
        
        // When the tokenizer finds no token, the whole value, lowercased, is used as the single
        // needle.
        if (needles.isEmpty ())
        {
            needles.add (needle.toLowerCase ());
        }
        
        for (String haystack : haystacks)
        {
            for (String akt : needles)
            {
                if (haystack.trim ().toLowerCase ().contains(akt))
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Unlike contains, neither side is trimmed or split on commas. One collected text must equal
     * the whole value ignoring case, so "Apfel" equals "apfel" but not "apfel ".
     */
    private static boolean equals (List<String> haystacks, String needle)
    {
        for (String aktstr : haystacks)
        {
            aktstr = aktstr.toLowerCase ();
            if (aktstr.equals (needle.toLowerCase ()))
            {
                return true;
            }
        }
        return false;
    }
}
