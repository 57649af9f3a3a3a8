/*
 * Builds the Swing editor for free-text questions: a question text area, a sample solution area, a
 * points spinner, a rows spinner and a button that opens the points restrictor. fillFields copies
 * a question into these widgets while listenersQuiet is raised. clear resets them to defaults.
 * createNewQuestion first commits the spinners and then reads every widget into a new
 * FredFreetextQuestion. Both text areas report edits through fireDataChanged when they lose focus,
 * and the pool's points interval is applied each time the points spinner and restrictor are
 * initialised.
 */
package de.talvano.fred.gui;

import de.talvano.common.GuiUtils;
import de.talvano.fred.gui.components.ThreeDecimalPointsSpinner;
import de.talvano.fred.model.FredFreetextQuestion;
import de.talvano.fred.model.FredPool;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.ParseException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;

public final class FreeQuestionEditor extends FredQuestionEditor<FredFreetextQuestion> {
  /**
   * Flag, if all listeners are disabled. This is neccessary for value updates.
   * 
   */
  private boolean listenersQuiet = false;

  /**
   * Hier kommt der Aufgabentext rein.
   * 
   */
  private FredTextArea text;

  /**
   * Holds the sample solution, which is filled from and written back to the question's sample
   * solution; like the question text, it fires a data change when it loses focus.
   */
  private FredTextArea exampleSolution;

  /**
   * Die Anzahl der Zeilen, die der Text zum Antworten belegen kann.
   * 
   */
  private JSpinner rows;

  /**
   * Points of this question.
   * 
   */
  private ThreeDecimalPointsSpinner points;

  /**
   * Pool reference.
   * 
   */
  private FredPool openPool;

  /**
   * The point restrictor panel for the editing.
   * 
   */
  private PointsRestrictor pointsRestrictor;

  /**
   * Standard Konstruktor. Baut GUI auf.
   * 
   */
  public FreeQuestionEditor(final FredPool openPool) {
    super(new BorderLayout());

    this.openPool = openPool;

    // The text areas are sized 6 and 4 rows by 40 columns, while the scroll panes that wrap them
    // get their own preferred heights in genPain.
    text = new FredTextArea(6, 40);
    exampleSolution = new FredTextArea(4, 40);

    JPanel edit = new JPanel(new GridBagLayout());
    GridBagConstraints gbl = new GridBagConstraints();
    gbl.insets = new Insets(2, 2, 2, 2);
    gbl.fill = GridBagConstraints.NONE;
    gbl.gridwidth = GridBagConstraints.REMAINDER;
    gbl.gridheight = 1;

    gbl.weighty = 3;
    gbl.gridwidth = GridBagConstraints.RELATIVE;
    gbl.weightx = 0.5d;
    edit.add(new JLabel("Fragetext"));
    gbl.gridwidth = GridBagConstraints.REMAINDER;
    gbl.fill = GridBagConstraints.BOTH;
    gbl.weightx = 3d;
    edit.add(genPain(text, 50, "Hier steht der Fragetext"), gbl);

    text.setFilloutHint("Bitte geben Sie hier den Fragetext ein");
    text.addFocusListener(new FocusListener() {

      @Override
      public void focusGained(final FocusEvent arg0) {
      }

      @Override
      public void focusLost(final FocusEvent arg0) {
        // Edits are reported only when focus leaves the area, not on each keystroke.
        fireDataChanged();
      }
    });

    gbl.weighty = 2;
    gbl.gridwidth = GridBagConstraints.RELATIVE;
    gbl.fill = GridBagConstraints.NONE;
    gbl.weightx = 0.5d;
    edit.add(new JLabel("Musterlösung"));
    gbl.gridwidth = GridBagConstraints.REMAINDER;
    gbl.fill = GridBagConstraints.BOTH;
    gbl.weightx = 3d;
    edit.add(genPain(exampleSolution, 30, "Hier steht die Musterlösung"), gbl);

    exampleSolution.setFilloutHint("Bitte geben Sie hier die Musterlösung ein");
    exampleSolution.addFocusListener(new FocusListener() {

      @Override
      public void focusGained(final FocusEvent arg0) {
      }

      @Override
      public void focusLost(final FocusEvent arg0) {
        fireDataChanged();
      }
    });

    pointsRestrictor = new PointsRestrictor();
    final JButton pointsRestrictorButton;
    pointsRestrictorButton = PointsRestrictor.createButton();
    pointsRestrictorButton.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(final ActionEvent e) {
        // Reads the spinner at click time, so the restrictor's maximum follows the points
        // currently shown, even if they changed after fillFields.
        pointsRestrictor.setMaxPoints(points.getThreeDecimalPoints());
        pointsRestrictor.selectSubPoints();
      }
    });

    gbl.fill = GridBagConstraints.NONE;
    gbl.weightx = 0.5d;
    gbl.weighty = 1d;
    gbl.gridwidth = GridBagConstraints.RELATIVE;
    edit.add(new JLabel("Punktzahl"));
    points = new ThreeDecimalPointsSpinner();
    points.init(openPool.getPointsInterval());
    edit.add(points.getComponent());
    // Rows start at 3 and range from 0 to 70 in steps of 1; clear restores the same 3.
    rows = new JSpinner(new SpinnerNumberModel(3, 0, 70, 1));
    edit.add(new JLabel("  "));
    edit.add(new JLabel("Zeilen"));
    edit.add(new JLabel(" "));
    gbl.gridwidth = GridBagConstraints.RELATIVE;
    edit.add(rows);
    gbl.gridwidth = GridBagConstraints.RELATIVE;
    edit.add(new JLabel("   "));
    edit.add(pointsRestrictorButton);
    gbl.gridwidth = GridBagConstraints.REMAINDER;
    gbl.fill = GridBagConstraints.HORIZONTAL;
    edit.add(new JLabel(" "));

    content.add(edit, BorderLayout.CENTER);
  }

  /**
   * Die Rahmen um eine TextArea routine.
   * 
   * @param text
   * @param height
   * @param tooltip
   * @return Die ScrollPane um die TextArea.
   */
  private static JScrollPane genPain(final JTextArea text, final int height, final String tooltip) {
    text.setToolTipText(tooltip);
    // Word wrapping together with a horizontal scroll bar that is never shown keeps long lines
    // inside the visible width, so only vertical scrolling is needed.
    text.setLineWrap(true);
    text.setWrapStyleWord(true);
    JScrollPane jsp;
    jsp = GuiUtils.createScrollPane(text, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    // The width is fixed at 400 preferred and 300 minimum; only the height varies by caller, 50
    // for the question text and 30 for the sample solution.
    jsp.setPreferredSize(new Dimension(400, height));
    jsp.setMinimumSize(new Dimension(300, height));
    return jsp;
  }

  /**
   * Loescht manche Daten aus den Feldern, z.B. den Text
   * 
   */
  @Override
  public final void clear() {
    // Resets to the editor defaults: 3 rows, empty texts, points 1000 in the spinner's integer
    // form, and a restrictor with zero points and no restrictions.
    rows.setValue(3);
    text.setText("");
    exampleSolution.setText("");
    points.init(openPool.getPointsInterval());
    points.fillValue(1000);
    pointsRestrictor.initFields(openPool.getPointsInterval(), 0, new ArrayList<>());
  }

  @Override
  public final FredFreetextQuestion createNewQuestion() {
    // Commits pending spinner text first, so a value that was typed but not yet confirmed ends up
    // in the question.
    commit();

    int points = this.points.getThreeDecimalPoints();

    // The rows model was built from int arguments, so its value is an Integer and the cast holds.
    return new FredFreetextQuestion(text.getText(), exampleSolution.getText(), points, (Integer) rows
        .getValue(), pointsRestrictor.getChosenPoints());
  }

  @Override
  final void fillFields(final FredFreetextQuestion q) {
    // Raised while the widgets are set from code; listenersQuiet() reports it so that listener
    // code can ignore these changes instead of treating them as user edits.
    listenersQuiet = true;

    text.setText(q.getText());
    exampleSolution.setText(q.getSampleSolution());

    points.init(openPool.getPointsInterval());
    points.fillValue(q.getPoints());

    // The restrictor receives the question's own points and stored restriction, matching the
    // spinner that was just filled.
    pointsRestrictor.initFields(openPool.getPointsInterval(), q.getPoints(), q.getPointsRestriction());

    rows.setValue(q.getRows());

    // After setText the caret may sit at the end of the text; moving it to 0 shows the start of
    // each text.
    text.setCaretPosition(0);
    exampleSolution.setCaretPosition(0);

    listenersQuiet = false;
  }

  @Override
  protected final boolean listenersQuiet() {
    return listenersQuiet;
  }

  @Override
  public final void commit() {
    try {
      // commitEdit turns the typed text into the model value; unparsable text throws
      // ParseException, which is ignored, so the spinner keeps its last valid value.
      rows.commitEdit();
      points.commitEdit();
    } catch (ParseException ignored) {
      // Ignore
    }
  }
}
