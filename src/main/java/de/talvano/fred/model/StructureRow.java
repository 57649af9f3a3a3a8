package de.talvano.fred.model;

/**
 * One row of an exam's structure: a vignette, a heading, or a question of a permuted vignette
 * selected by index.
 */
public final class StructureRow {
  public enum Type {
    COMPLEX_V("Komplexe Aufgabe"),
    SIMPLE_V("Aufgabe"),
    QUESTION("Frage"),
    HEADING("\u00dcberschrift");

    private String displayName;

    private Type(String displayName) {
      this.displayName = displayName;
    }

    @Override
    public final String toString() {
      return displayName;
    }

  }

  private Type type;
  private PermutedVignette vignette;
  /**
   * Null for rows without a question; question rows hold an index into the vignette, not the
   * question itself.
   */
  private Integer questionIdx;

  public StructureRow(Type type, PermutedVignette vignette, Integer questionIdx) {
    super();
    this.type = type;
    this.vignette = vignette;
    this.questionIdx = questionIdx;
  }

  public final Type getType() {
    return type;
  }

  public final PermutedVignette getVignette() {
    return vignette;
  }

  public final FredQuestion getQuestion() {
    if (questionIdx == null) {
      return null;
    } else {
      return vignette.getQuestion(questionIdx);
    }
  }

  /**
   * Unboxes questionIdx, so calling this on a row without an index throws NullPointerException.
   */
  public final int getQuestionIndex() {
    return questionIdx;
  }

  public final boolean isNumbered() {
    if (questionIdx == null) {
      return false;
    } else {
      // Only FREE, MC and HEADING question types count as numbered.
      return (getQuestion().getType() == FredQuestionType.FREE) || (getQuestion().getType() == FredQuestionType.MC) || (getQuestion().getType() == FredQuestionType.HEADING);
    }
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    StructureRow that = (StructureRow)o;

    // Compares the question currently at the index, so equality follows changes to the vignette's
    // question list.
    if (getQuestion() != null ? !getQuestion().equals(that.getQuestion()) : that.getQuestion() != null) return false;
    if (type != that.type) return false;
    if (vignette != null ? !vignette.equals(that.vignette) : that.vignette != null) return false;

    return true;
  }

  @Override
  public final int hashCode() {
    int result = type != null ? type.hashCode() : 0;
    result = 29 * result + (vignette != null ? vignette.hashCode() : 0);
    result = 29 * result + (questionIdx != null ? questionIdx : 0);
    return result;
  }

  public final boolean isHeading() {
    // && binds tighter than ||: a HEADING row, or a QUESTION row whose question has HEADING type.
    // QUESTION rows need an index here.
    return type == Type.HEADING || type == Type.QUESTION && getQuestion().getType() == FredQuestionType.HEADING;
  }
  
  /**
   * True only for a real question in a complex vignette whose directly preceding question is not
   * real; index 0 gives false. Complex vignettes need a question index here.
   */
  public final boolean isFirstRealQuestionInComplexVignette(){
	  if (!vignette.isComplex()) return false;
	  if (!getQuestion().getType().isRealQuestion()) return false;
	  // this question is a real question
	  if (questionIdx > 0) {
		  // this is not the first question in the vignette
		  if (!vignette.getQuestion(questionIdx-1).getType().isRealQuestion()) {
			  // the prev. question is not a real question
			  return true;
		  }
	  }
	  // this question is a real question, but there is either no
	  // previous question in this vignette or the prev. is real as well
	  return false;
  }
  
  /**
   * Moves the index of the question and returns a new structure row (an unchanged copy, if it is a vignette)   
   * @param doUp whether to move it upwards or downwards
   * @return an unchanged copy if this is not a question or the move is not possible, otherwise a modified copy.
   */
  public final StructureRow copyWithQuestionMove(boolean doUp) {
    // Rows without a question index come back as an unchanged copy.
    if (questionIdx == null) {
      return new StructureRow(type, vignette, questionIdx);
    }
    // Example: index 0 moving up gives -1, so the copy keeps 0. With 3 questions, index 2 moving
    // down also stays at 2.
    int newIdx = doUp ? questionIdx - 1 : questionIdx + 1;
    if (newIdx >= 0 && newIdx < vignette.countQuestions()) {
      return new StructureRow(type, vignette, newIdx);
    } else {
      // nicht möglich
      return new StructureRow(type, vignette, questionIdx);
    }
  }

  
}
