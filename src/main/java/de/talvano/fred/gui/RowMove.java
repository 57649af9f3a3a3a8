/*
 * Base for tools that move the given structure rows up or down, with the direction fixed per
 * instance. action splits the rows into plain vignette rows and question rows grouped by their
 * vignette, hands both lists to the subclass's doUp or doDown, then reports the resulting rows
 * through actionFinished.
 */
package de.talvano.fred.gui;

import de.talvano.fred.model.FredQuestion;
import de.talvano.fred.model.PermuVignQuestTuple;
import de.talvano.fred.model.PermutedVignette;
import de.talvano.fred.model.StructureRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class RowMove<T> extends FredTool<T>
{

protected boolean up;

protected RowMove(boolean up)
{
  this.up = up;
}


@Override
public final String getName()
{
  return null;
}

@Override
public final String getTooltip()
{
  return "Zeile(n) bewegen";
}

public String reasonNotEnabled(List<StructureRow> rows)
{
  // Ignores the rows and always delegates to noValueReason(true).
  return (noValueReason(true));
}


protected abstract void doUp(List<PermutedVignette> vignettes, List<PermuVignQuestTuple> questTuples);

protected abstract void doDown(List<PermutedVignette> vignettes, List<PermuVignQuestTuple> questTuples);

protected abstract void actionFinished(List<StructureRow> rows);


@Override
public final String getIconFilePrefix()
{
  return (up) ? "fred_toolbar_up" : "fred_toolbar_down";
}

@Override
public final void action(Object newValue)
{
  @SuppressWarnings("unchecked")
  List<StructureRow> all = (List<StructureRow>) newValue;

  // An empty selection ends here without calling actionFinished.
  if (all.isEmpty())
    return;


  List<PermutedVignette> justVignettes = new ArrayList<PermutedVignette>();
  List<PermuVignQuestTuple> questionTuples = new ArrayList<PermuVignQuestTuple>();

  Map<PermutedVignette, List<FredQuestion>> vignetteMap = new HashMap<PermutedVignette, List<FredQuestion>>();

  // For example, rows vignette A, question q1 of B and question q2 of B give justVignettes [A] and
  // one tuple for B holding [q1, q2].
  for (StructureRow currentRow : all)
  {

    if (currentRow.getType() == StructureRow.Type.QUESTION)
    {
      List<FredQuestion> currentList = vignetteMap.get(currentRow.getVignette());
      if (currentList == null)
      {
        currentList = new ArrayList<FredQuestion>();
        vignetteMap.put(currentRow.getVignette(), currentList);
      }
      currentList.add(currentRow.getQuestion());
    }
    else
    {
      justVignettes.add(currentRow.getVignette());
    }
  }


  // build questionTuples
  for (PermutedVignette vignette : vignetteMap.keySet())
  {

    // Tuples follow the HashMap's key order, which need not match the selection order.
    PermuVignQuestTuple newTup = new PermuVignQuestTuple(vignette, vignetteMap.get(vignette));

    questionTuples.add(newTup);
  }

  // move rows
  if (up)
    doUp(justVignettes, questionTuples);
  else
    doDown(justVignettes, questionTuples);



  // without moved questions the rows stay as they are
  if (questionTuples.isEmpty())
  {
    actionFinished(all);
    return;
  }

  // When questions moved, each row is replaced by its copyWithQuestionMove(up) copy before being
  // reported, keeping the original order.
  List<StructureRow> movedStructureRows = new ArrayList<StructureRow>();

  for (StructureRow row : all)
  {
    StructureRow newRow = row.copyWithQuestionMove(up);

    movedStructureRows.add(newRow);
  }

  actionFinished(movedStructureRows);
}

@Override
@SuppressWarnings("unchecked")
public String reasonNotEnabled(T newValue)
{
  return reasonNotEnabled((List<StructureRow>) newValue);
}

}
