/*
 * Exercises the editor cards of the Details window. Before each test three tagged vignettes are
 * added: a multiple-choice one, a free-text one and a complex one. A test selects a vignette,
 * edits the card's components, which it reaches by reflection, and then selects another vignette.
 * Moving the selection is what writes the card back to the model, and the test then checks that
 * result and its undo/redo. Points are in thousandths throughout: 2000 is two points, 2500 is two
 * and a half.
 */
package de.talvano.fred.gui;

import static de.talvano.fred.FredJobsSupport.answer;
import static de.talvano.fred.FredJobsSupport.await;
import static de.talvano.fred.FredJobsSupport.awaitWindow;
import static de.talvano.fred.FredJobsSupport.click;
import static de.talvano.fred.FredJobsSupport.find;
import static de.talvano.fred.FredJobsSupport.frame;
import static de.talvano.fred.FredJobsSupport.pool;
import static de.talvano.fred.gui.PoolJobsSupport.add;
import static de.talvano.fred.gui.PoolJobsSupport.buttons;
import static de.talvano.fred.gui.PoolJobsSupport.dialog;
import static de.talvano.fred.gui.PoolJobsSupport.edt;
import static de.talvano.fred.gui.PoolJobsSupport.field;
import static de.talvano.fred.gui.PoolJobsSupport.get;
import static de.talvano.fred.gui.PoolJobsSupport.gone;
import static de.talvano.fred.gui.PoolJobsSupport.mc;
import static de.talvano.fred.gui.PoolJobsSupport.press;
import static de.talvano.fred.gui.PoolJobsSupport.pressAndWait;
import static de.talvano.fred.gui.PoolJobsSupport.questions;
import static de.talvano.fred.gui.PoolJobsSupport.redo;
import static de.talvano.fred.gui.PoolJobsSupport.select;
import static de.talvano.fred.gui.PoolJobsSupport.undo;
import static de.talvano.fred.gui.PoolJobsSupport.vignettes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.talvano.fred.FredJobsSupport;
import de.talvano.fred.gui.components.ThreeDecimalPointsSpinner;
import de.talvano.fred.model.FredExplanationQuestion;
import de.talvano.fred.model.FredFreetextQuestion;
import de.talvano.fred.model.FredHeadingQuestion;
import de.talvano.fred.model.FredMcQuestion;
import de.talvano.fred.model.FredOutroQuestion;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.FredQuestion;
import de.talvano.fred.model.Vignette;

import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The jobs of the "Details" window, through its cards and tools in the running program. */
public class QuestionsJobsTest {

   /**
    * Gives the image test a fresh file that is deleted after the test.
    */
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * Static, so each test gets its own tag like "QJ2 " in the shared program.
    */
   private static int run;
   private FredPool pool;
   private String tag;
   private Vignette mcV, freeV, complexV;

   @BeforeClass
   public static void startProgram() throws Exception {
      FredJobsSupport.start();
   }

   /** An MC vignette, a free-text vignette of 2 points and a complex vignette of this test's own. */
   @Before
   public void threeVignettes() throws Exception {
      pool = pool();
      tag = "QJ" + (++run) + " ";
      vignettes();
      mcV = add(mc(tag + "MC", "a", "b", "c"));
      // A free-text question worth 2000, that is two points.
      freeV = add(new FredFreetextQuestion(tag + "Frei", "", 2000, 3, new ArrayList<Integer>()));
      // A heading and two parts. The heading is not counted among the complex questions, so index
      // 0 is "Teil 1".
      complexV = add(new FredHeadingQuestion(tag + "Fall"), mc(tag + "Teil 1", "x", "y"),
            new FredFreetextQuestion(tag + "Teil 2", "", 1000, 3, new ArrayList<Integer>()));
   }

   /**
    * Reads the card field with the given name from the Details window returned by questions().
    */
   private static Object editor(String name) throws Exception {
      return field(questions(), QuestionsWindow.class, name);
   }

   /**
    * Reads the named field as declared on the object's own runtime class.
    */
   private static Object f(Object o, String name) throws Exception {
      return field(o, o.getClass(), name);
   }

   /**
    * Lists each answer's text with "+" appended when it is marked correct, for example "a+", "b",
    * "c".
    */
   private static List<String> answers(Vignette v) {
      List<String> ret = new ArrayList<String>();
      FredMcQuestion q = (FredMcQuestion) v.getQuestion(0);
      for (int i = 0; i < q.countAnswers(); i++)
         ret.add(q.getAnswer(i).getText() + (q.getAnswer(i).isCorrect() ? "+" : ""));
      return ret;
   }

   @Test
   public void mcCardEditsTextAndAnswerRowsAndSavesWhenTheSelectionMoves() throws Exception {
      select(mcV);
      Object mce = editor("mce");
      JTextComponent text = (JTextComponent) f(mce, "text");
      JTable rows = (JTable) f(mce, "table");
      edt(() -> {
         text.setText(tag + "MC neu");
         rows.setValueAt("a2", 0, 0);
      });
      // a new row before the selected one, and the table is told
      List<javax.swing.event.TableModelEvent> told = new ArrayList<javax.swing.event.TableModelEvent>();
      edt(() -> {
         // Row 1 ("b") is selected, so the new row goes in at index 1 and "b" moves to index 2.
         rows.changeSelection(1, 0, false, false);
         rows.getModel().addTableModelListener(told::add);
      });
      pressAndWait("Neue Antwortoptionszeile hinzufügen");
      assertFalse(told.isEmpty());
      assertEquals("", get(() -> rows.getValueAt(1, 0)));
      assertEquals("b", get(() -> rows.getValueAt(2, 0)));
      edt(() -> rows.setValueAt("neu", 1, 0));
      // delete with no row selected does nothing, then the row "c"
      edt(rows::clearSelection);
      pressAndWait("Auswahl löschen");
      assertEquals("c", get(() -> rows.getValueAt(3, 0)));
      edt(() -> rows.changeSelection(3, 0, false, false));
      pressAndWait("Auswahl löschen");
      // After row 3 is deleted, that row reads as an empty string.
      assertEquals("", get(() -> rows.getValueAt(3, 0)));
      // "a2" one down
      edt(() -> rows.changeSelection(0, 0, false, false));
      // The second "Bewegen" button moves the selected row down, taking "a2" from row 0 to row 1.
      edt(buttons(frame(), "Bewegen").get(1)::doClick);
      assertEquals("a2", get(() -> rows.getValueAt(1, 0)));

      // Selecting another vignette writes the card's text and rows into the MC vignette.
      select(freeV);
      assertEquals(tag + "MC neu", mcV.getQuestion(0).getText());
      // "a2" keeps the correct mark that "a" had, and the deleted "c" is gone.
      assertEquals(Arrays.asList("neu", "a2+", "b"), answers(mcV));
      // One undo takes back every edit of the card, and one redo applies them again.
      undo();
      assertEquals(tag + "MC", mcV.getQuestion(0).getText());
      assertEquals(Arrays.asList("a+", "b", "c"), answers(mcV));
      redo();
      assertEquals(Arrays.asList("neu", "a2+", "b"), answers(mcV));
   }

   @Test
   public void freeTextCardSavesSolutionRowsAndAPointsRestriction() throws Exception {
      select(freeV);
      Object fqe = editor("fqe");
      JTextComponent solution = (JTextComponent) f(fqe, "exampleSolution");
      JSpinner lines = (JSpinner) f(fqe, "rows");
      edt(() -> {
         solution.setText("Ein Beispiel");
         lines.setValue(6);
      });
      // Teilpunkte: the dialog checks what is typed
      String[][] inputs = { { "abc", "Unparseable number" }, { "0\n1", "Die Höchstpunktzahl 2 fehlt." }, { "1\n2", "Die Punktzahl 0 fehlt." },
            { "0\n1,5\n2", "Punktegenauigkeit" } };
      for (String[] in : inputs) {
         click(frame(), "Teilpunkte");
         JDialog d = dialog("Teilpunkte festlegen");
         edt(() -> find(d, javax.swing.JTextArea.class, null).setText(in[0]));
         click(d, "OK");
         String message = answer(null, null);
         assertTrue(message, message.contains(in[1]));
         // The refusal leaves the dialog open, so it is closed by Abbrechen.
         click(d, "Abbrechen");
         gone(d);
      }
      // empty means no restriction; then 0, 1 and 2 points
      for (String in : new String[] { "", "0\n1 2" }) {
         click(frame(), "Teilpunkte");
         JDialog d = dialog("Teilpunkte festlegen");
         edt(() -> find(d, javax.swing.JTextArea.class, null).setText(in));
         click(d, "OK");
         gone(d);
      }
      // Moving the selection writes the sample solution, the row count and the restriction to the
      // question.
      select(mcV);
      FredFreetextQuestion q = (FredFreetextQuestion) freeV.getQuestion(0);
      assertEquals("Ein Beispiel", q.getSampleSolution());
      assertEquals(6, q.getRows());
      assertEquals(Arrays.asList(0, 1000, 2000), q.getPointsRestriction());
      // One undo takes the whole save back, including the sample solution.
      undo();
      assertEquals("", ((FredFreetextQuestion) freeV.getQuestion(0)).getSampleSolution());
   }

   @Test
   public void complexCardAddsDuplicatesEditsMovesAndDeletesQuestions() throws Exception {
      select(complexV);
      ComplexVignetteEditor c = (ComplexVignetteEditor) editor("cEdit");
      FredQuestion one = complexV.getComplexQuestion(0), two = complexV.getComplexQuestion(1);
      // new after the selected first question, through the question wizard
      edt(() -> c.selectQuestions(Arrays.asList(one)));
      press("Neu anlegen");
      CreateNewQuestionWizard wizard = awaitWindow(CreateNewQuestionWizard.class);
      click(wizard, "Multiple-Choice");
      click(wizard, "Weiter");
      JTextComponent text = FredJobsSupport.awaitShown(wizard, FredTextArea.class, null);
      JTable rows = find(wizard, JTable.class, null);
      edt(() -> {
         text.setText(tag + "Teil neu");
         rows.setValueAt("ja", 0, 0);
      });
      click(wizard, "Abschließen");
      // Only "ja" is filled in and nothing is marked true, so the wizard refuses to finish.
      assertEquals("Mindestens eine Antwortoption muss wahr sein.", answer("wahr", null));
      edt(() -> {
         rows.setValueAt("nein", 1, 0);
         rows.setValueAt(true, 0, 1);
      });
      click(wizard, "Abschließen");
      await(() -> complexV.countComplexQuestions() == 3, "the new question");
      // the card is filled anew when the adding action is done, which drops a selection made before
      ExamJobsSupport.waitForActions();
      FredQuestion added = complexV.getComplexQuestion(1);
      assertEquals(tag + "Teil neu", added.getText());

      // duplicate it, then delete the copy
      edt(() -> c.selectQuestions(Arrays.asList(added)));
      pressAndWait("Auswahl duplizieren");
      // The copy is placed right after the original and gets " Kopie" appended to its text.
      assertEquals(tag + "Teil neu Kopie", complexV.getComplexQuestion(2).getText());
      FredQuestion copy = complexV.getComplexQuestion(2);
      edt(() -> c.selectQuestions(Arrays.asList(copy)));
      pressAndWait("Auswahl löschen");
      assertEquals(3, complexV.countComplexQuestions());

      // change the second part through the dialog, move it up
      edt(() -> c.selectQuestions(Arrays.asList(two)));
      press("Frage ändern");
      JDialog d = dialog("Frage ändern");
      edt(() -> FredJobsSupport.find(d, FredTextArea.class, null).setText(tag + "Teil 2 geändert"));
      click(d, "OK");
      gone(d);
      // The changed part sits at index 2, because the added question pushed it down by one.
      FredQuestion changed = complexV.getComplexQuestion(2);
      assertEquals(tag + "Teil 2 geändert", changed.getText());
      edt(() -> c.selectQuestions(Arrays.asList(changed)));
      // The first "Bewegen" button moves the selection up, from index 2 to 1.
      edt(buttons(frame(), "Bewegen").get(0)::doClick);
      assertEquals(changed, complexV.getComplexQuestion(1));

      // The first undo takes back the move; the second takes back the text change.
      undo();
      assertEquals(changed, complexV.getComplexQuestion(2));
      undo();
      assertEquals(tag + "Teil 2", complexV.getComplexQuestion(2).getText());

      // all questions selected: the heading stays; without a heading the vignette goes
      edt(() -> c.selectQuestions(Arrays.asList(complexV.getComplexQuestion(0), complexV.getComplexQuestion(1),
            complexV.getComplexQuestion(2))));
      // Deleting all three parts leaves the vignette with no parts but keeps it and its heading.
      pressAndWait("Auswahl löschen");
      assertEquals(0, complexV.countComplexQuestions());
      assertEquals(tag + "Fall", complexV.getHeading().getText());
      // A vignette of two questions and no heading; deleting both removes the vignette from the
      // pool, which undo reverses.
      Vignette bare = add(mc(tag + "Ohne 1", "a", "b"), mc(tag + "Ohne 2", "c", "d"));
      select(bare);
      edt(() -> c.selectQuestions(Arrays.asList(bare.getQuestion(0), bare.getQuestion(1))));
      pressAndWait("Auswahl löschen");
      assertEquals(-1, pool.findVignette(bare));
      undo();
      assertTrue(pool.findVignette(bare) >= 0);
   }

   @Test
   public void complexCardKeepsHeadingAndImage() throws Exception {
      File png = tmp.newFile("bild.png");
      // A real 120 by 60 PNG, so the file chooser gets an image that can actually be read.
      ImageIO.write(new BufferedImage(120, 60, BufferedImage.TYPE_INT_RGB), "png", png);
      select(complexV);
      ComplexVignetteEditor c = (ComplexVignetteEditor) editor("cEdit");
      edt(() -> c.heading.setText(tag + "Fall neu"));
      click(frame(), "Bilddatei wählen...");
      ExamJobsSupport.chooseFile(png);
      await(() -> c.imageEditor.hasImage(), "the image");
      // Selecting another vignette writes both the heading and the image.
      select(mcV);
      assertEquals(tag + "Fall neu", complexV.getHeading().getText());
      assertNotNull(complexV.getImage());

      select(complexV);
      click(frame(), "Bild entfernen");
      await(() -> !c.imageEditor.hasImage(), "no image");
      select(mcV);
      assertNull(complexV.getImage());
      // The first undo restores the image; the second takes back the earlier save that brought
      // both the heading and the image.
      undo();
      assertNotNull(complexV.getImage());
      undo();
      assertEquals(tag + "Fall", complexV.getHeading().getText());
   }

   @Test
   public void complexCardKeepsTheOutroLastAndUndoRestoresHeadingBeforeIntro() throws Exception {
      Vignette v = add(new FredHeadingQuestion(tag + "Kopf"), new FredExplanationQuestion(tag + "Einleitung"),
            mc(tag + "Teil", "x", "y"), new FredOutroQuestion(tag + "Schluss"));
      select(v);
      ComplexVignetteEditor c = (ComplexVignetteEditor) editor("cEdit");
      edt(() -> {
         // Clearing the heading and intro removes those two questions, so the four shrink to
         // "Teil" and the outro, with the outro still last at index 1.
         c.heading.setText("");
         c.intro.setText("");
      });
      select(mcV);
      assertEquals(2, v.countQuestions());
      assertEquals(tag + "Schluss", v.getQuestion(1).getText());
      // Undo puts the heading back before the intro and the outro at its old last place, index 3.
      undo();
      assertEquals(tag + "Kopf", v.getQuestion(0).getText());
      assertEquals(tag + "Einleitung", v.getQuestion(1).getText());
      assertEquals(tag + "Schluss", v.getQuestion(3).getText());
   }

   @Test
   public void largeInputFieldReplacesTheQuestionText() throws Exception {
      select(mcV);
      press("Großes Eingabefeld für den Fragetext anzeigen");
      JDialog d = dialog("Text der Aufgabe");
      JTextComponent area = find(d, JTextComponent.class, null);
      assertEquals(tag + "MC", get(area::getText));
      edt(() -> area.setText(tag + "MC\nlang und breit"));
      click(d, "OK");
      gone(d);
      assertEquals(tag + "MC\nlang und breit", mcV.getQuestion(0).getText());
      // The card's text field shows the new text as well, not only the model.
      assertEquals(tag + "MC\nlang und breit", get(((JTextComponent) f(editor("mce"), "text"))::getText));
      // an undoable step, so the exit asks to save it
      undo();
      assertEquals(tag + "MC", mcV.getQuestion(0).getText());
      redo();
      assertEquals(tag + "MC\nlang und breit", mcV.getQuestion(0).getText());
   }

   @Test
   public void multiCardSetsThePointsOfAllSelectedSimpleVignettes() throws Exception {
      Vignette other = add(mc(tag + "MC zwei", "a", "b"));
      // The spinner is reached by reflection on the multi card, and its text field is taken from
      // the spinner's default editor.
      ThreeDecimalPointsSpinner points = (ThreeDecimalPointsSpinner) f(editor("multiEdit"), "pointsSpinner");
      JFormattedTextField field = ((JSpinner.DefaultEditor) ((JSpinner) points.getComponent()).getEditor()).getTextField();
      // not a number: nothing is changed
      select(mcV, freeV);
      // "abc" cannot be parsed, so commitEdit throws the expected ParseException and neither
      // vignette's points change.
      edt(() -> field.setText("abc"));
      edt(() -> {
         try {
            field.commitEdit();
         } catch (java.text.ParseException expected) {
         }
      });
      select(other);
      assertEquals(1000, mcV.getQuestion(0).getPoints());
      assertEquals(2000, freeV.getQuestion(0).getPoints());

      select(mcV, freeV);
      // "2,5" is committed as 2500 for both selected vignettes, while the unselected one keeps
      // 1000.
      edt(() -> field.setText("2,5"));
      edt(() -> {
         try {
            field.commitEdit();
         } catch (java.text.ParseException e) {
            throw new IllegalStateException(e);
         }
      });
      select(other);
      assertEquals(2500, mcV.getQuestion(0).getPoints());
      assertEquals(2500, freeV.getQuestion(0).getPoints());
      assertEquals(1000, other.getQuestion(0).getPoints());
      undo();
      undo();
      assertEquals(1000, mcV.getQuestion(0).getPoints());
      assertEquals(2000, freeV.getQuestion(0).getPoints());
   }
}
