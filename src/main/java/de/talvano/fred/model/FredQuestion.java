/*
 * Base type for the items of a vignette, each with a text and a type from FredQuestionType.
 * Equality combines type and text, and ensureTextUnique relies on it to rename a question until it
 * no longer matches one in a given list. The points and quality-data methods here are defaults for
 * types without points or statistics: they report nothing and ignore writes, and subclasses can
 * override them.
 */
package de.talvano.fred.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.talvano.fred.export.QualityDataSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class FredQuestion {
    @XStreamAlias("text")
    private String text;

    protected FredQuestion(String text) {
        this.text = text;
    }

    public abstract FredQuestionType getType();

    public final String getText() {
        return text;
    }

    public final void setText(String neuerText) {
        text = neuerText;
    }

    public int getPoints() {
        return 0;
    }

    public boolean hasPoints() {
        return false;
    }

    void update(FredQuestion other) {
        // Text is copied only from a question of the same type; for any other type the call does
        // nothing.
        if (other.getType() != getType()) {
            return;
        }
        this.text = other.text;
    }

    public final boolean isMc() {
        return getType() == FredQuestionType.MC;
    }

    public final boolean supportsQualityData() {
        // Only free-text and multiple-choice questions carry quality data.
        return (getType() == FredQuestionType.FREE) || isMc();
    }

    @Override
    public int hashCode() {
        // Only the text feeds the hash, which stays consistent with equals because equal questions
        // always share their text.
        int result = 0;
        result += (this.text != null ? this.text.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FredQuestion)) {
            return false;
        }
        FredQuestion that = (FredQuestion) obj;
        if (!this.getType().equals(that.getType())) {
            return false;
        }
        if (!this.text.equals(that.text)) {
            return false;
        }
        return true;
    }

    /**
     * Creates a copy of this question which does not reference any data of this question object.<br/>
     * The returned copy must be completely equal to this question:
     * <code>
     * this.copy().equals(this)
     * </code>
     *
     * @return a copy of this question object
     */
    public abstract FredQuestion copy();

    public void setQualityData(QualityDataSet qd) {
        // nichts tun
    }

    public FredQuestionQualityData getQualityDataForExam(String examID) {
        return null;
    }

    public Collection<FredQuestionQualityData> getAllQualityData() {
        return new ArrayList<>();
    }

    public void setQualityData(String examID, FredQuestionQualityData data) {
        // nichts tun
    }

    public void removeQualityData(String examID) {
        // nichts tun
    }

    public boolean hasQualityData(String examID) {
        return false;
    }

    public Set<Map.Entry<String, FredQuestionQualityData>> getQualityDataEntries() {
        return new HashSet<>();
    }

    public final void ensureTextUnique(List<FredQuestion> existingQuestions) {
        // Relies on equals, so only a question of the same type with the same text counts as a
        // clash; e.g. "Frage" in a list holding "Frage" and "Frage Kopie" becomes "Frage Kopie
        // Kopie".
        while (existingQuestions.contains(this)) {
            text += " Kopie";
        }
    }
}
