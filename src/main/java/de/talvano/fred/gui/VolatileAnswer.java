package de.talvano.fred.gui;

import de.talvano.fred.model.FredAnswer;

/** wird verwendet, um die Antworten zu modellieren.
    Hält folgenden Status:
      - original, die Antwort, auf der diese {@link VolatileAnswer} basiert. kann NULL sein,
        falls es sich um eine neue Antwort handelt
      - {@link #newText}, der neue Text, falls die {@link VolatileAnswer} geändert wurde
      - {@link #newCorrect}, die neue Richtigkeit, falls die Antwort geändert wurde.
    */
final class VolatileAnswer{
  /** original*/
  FredAnswer original = null;
  /** ein Wert != null bedeutet, dass der Text geändert wurde.*/
  String newText;
  /** NULL bedeutet "Richtigkeit wurde nicht geändert" */
  Boolean newCorrect;
  
  /**
   * A new answer has no original, so both fields must stay non-null; it starts with empty text and
   * marked incorrect.
   */
  VolatileAnswer(){
    newText = "";
    newCorrect = false;
  }
  
  /**
   * Here null fields mean the value is unchanged and is read from the original, so the original
   * must not be null.
   */
  VolatileAnswer(FredAnswer original){
    this.original = original;
  }
  
  
  public final String getText(){
    if(newText!=null)
      return newText;
    return original.getText();
  }
  
  public final boolean isCorrect(){
    if(newCorrect!=null)
      return newCorrect;
    return original.isCorrect();
  }


  /**
   * Compares the stored fields, not the resolved values: an unchanged answer is not equal to one
   * whose new text matches the original.
   */
  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    VolatileAnswer that = (VolatileAnswer) o;

    if (original != null ? !original.equals(that.original) : that.original != null)
      return false;
    if (newCorrect != null ? !newCorrect.equals(that.newCorrect) : that.newCorrect != null)
      return false;
    if (newText != null ? !newText.equals(that.newText) : that.newText != null)
      return false;

    return true;
  }

  @Override
  public final int hashCode() {
    int result;
    result = (original != null ? original.hashCode() : 0);
    result = 31 * result + (newText != null ? newText.hashCode() : 0);
    result = 31 * result + (newCorrect != null ? newCorrect.hashCode() : 0);
    return result;
  }
}
