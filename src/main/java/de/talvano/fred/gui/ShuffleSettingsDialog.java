/*
 * Dialog that asks how many shuffled variants to create (1 to 9, default 2) and which parts of an
 * exam to shuffle: blocks separated by headings, vignettes, questions inside complex vignettes,
 * and multiple-choice answer options. setExam must run before resetFields, which reads the exam to
 * enable only the options it can use. submitDialog accepts only if at least one enabled option is
 * ticked, and the getters then expose the choices.
 */
package de.talvano.fred.gui;

import de.talvano.common.GuiUtils;
import de.talvano.fred.model.Exam;
import de.talvano.fred.model.FredQuestion;
import de.talvano.fred.model.PermutedVignette;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

public final class ShuffleSettingsDialog extends FredDialog
{

private JCheckBox blocks;
private JCheckBox vignettes;
private JCheckBox questions;
private JCheckBox answers;
private JSpinner numPermus;
private Exam exam;


public ShuffleSettingsDialog(JFrame owner)
{
  super("Neue verwürfelte Varianten", owner, true);

  init();
}



@Override
protected final void cancelDialog()
{
  super.cancelDialog();
}


@Override
protected final boolean allowCancel()
{
  return true;
}

@Override
protected final RoundedWindow getRoundedWindow()
{

  JPanel panel = new JPanel(new MigLayout());

  blocks = new JCheckBox("Prüfungsteile (durch Zwischenüberschriften)", false);
  vignettes = new JCheckBox("Aufgaben", true);
  questions = new JCheckBox("Fragen innerhalb komplexer Aufgaben", true);
  answers = new JCheckBox("Antwortoptionen von Multiple-Choice-Fragen", false);
  numPermus = new JSpinner(new SpinnerNumberModel(2, 1, 9, 1));
  numPermus.setToolTipText("Anzahl der zu erzeugenden Varianten");

  // The spinner and its label share one row through split(2); wrap ends each row, so each checkbox
  // sits on its own line.
  panel.add(numPermus, new CC().split(2));
  JLabel permLabel = new JLabel("Varianten neu erzeugen");
  permLabel.setFont(GuiUtils.FONT_BOLD);
  panel.add(permLabel, new CC().wrap());
  panel.add(new JLabel("Verwürfeln:"), new CC().wrap());
  panel.add(blocks, new CC().wrap());
  panel.add(vignettes, new CC().wrap());
  panel.add(questions, new CC().wrap());
  panel.add(answers, new CC().wrap());

  return (new RoundedWindow("Konfiguration der Verwürfelung", panel, null));
}


@Override
protected final void resetFields()
{
  boolean switchedOff = false;

  //  -- Zwischenüberschriften 1. Verwürfelungsanteil

  switchedOff = true;
  // Blocks can only be shuffled when at least one vignette is a heading; an exam with none
  // disables the box.
  for (int i = 0; i < exam.countVignettes(); i++)
  {
    PermutedVignette currentVignette = exam.getVignette(i);

    if (currentVignette.isHeading())
    {
      switchedOff = false;
      break;
    }
  }

  blocks.setEnabled(!switchedOff);

  //  -- Fragen innerhalb komplexer Aufgaben


  switchedOff = true;
  for (int i = 0; i < exam.countVignettes(); i++)
  {
    PermutedVignette currentVignette = exam.getVignette(i);

    if (currentVignette.isComplex())
    {
      switchedOff = false;
      break;
    }
  }

  questions.setEnabled(!switchedOff);


  //  -- Aufgaben

  switchedOff = exam.countVignettes() == 0;

  // An exam without vignettes disables the vignette option.
  vignettes.setEnabled(!switchedOff);

  //  -- Antwortoptionen der MC-Fragen 

  switchedOff = true;
  // The inner break leaves only the question loop, so the check after it stops the outer loop once
  // a multiple-choice question is found.
  for (int i = 0; i < exam.countVignettes(); i++)
  {
    PermutedVignette currentVignette = exam.getVignette(i);

    for (int a = 0; a < currentVignette.countQuestions(); a++)
    {
      FredQuestion currentQuestion = currentVignette.getQuestion(a);

      if (currentQuestion.isMc())
      {
        switchedOff = false;
        break;
      }
    }
    if (!switchedOff)
      break;
  }

  answers.setEnabled(!switchedOff);
}


@Override
protected final boolean submitDialog()
{
  boolean oneSet = false;
  JCheckBox[] checkBoxes =
  {
    blocks, vignettes, questions, answers
  };
  // Disabled boxes don't count even if ticked: an exam with no headings and only the blocks box
  // ticked gets the error and submitDialog returns false.
  for (JCheckBox cb : checkBoxes)
  {
    if (cb.isEnabled() && cb.isSelected())
    {
      oneSet = true;
      break;
    }
  }

  if (!oneSet)
  {
    GuiUtils.showErrorPopup("Wählen Sie mindestens eine gültige Verwürfelung aus.");
    return (false);
  }

  return true;
}


public final int getNumPermutations()
{
  // A SpinnerNumberModel built from ints holds Integer values, so the cast unboxes directly.
  return (Integer) numPermus.getValue();
}


public final boolean shuffleBlocks()
{
  // Reports the tick alone, whether or not resetFields disabled the box.
  return (blocks.isSelected());
}


public final boolean shuffleVignettes()
{
  return (vignettes.isSelected());
}


public final boolean shuffleQuestions()
{
  return (questions.isSelected());
}


public final boolean shuffleAnswers()
{
  return (answers.isSelected());
}


public final void setExam(Exam exam)
{
  this.exam = exam;
}

}
