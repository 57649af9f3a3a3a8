/*
 * Builds the editor panel for a multiple-choice question: a question text area, an answer table
 * backed by FredAnswerTableModel, a points spinner and an answer mode choice. In editing mode it
 * adds buttons to move answers up or down and to add or delete answer options. fillFields loads a
 * question with listener notifications held back. reasonNotPlausible checks the answers, and
 * createNewQuestion commits pending edits before building a FredMcQuestion from the fields. Which
 * answer modes are offered depends on the pool's licence.
 */
package de.talvano.fred.gui;

import de.talvano.common.GuiUtils;
import de.talvano.common.gui.table.ColumnsConfig;
import de.talvano.common.images.ImageLoader;
import de.talvano.fred.gui.components.ThreeDecimalPointsSpinner;
import de.talvano.fred.model.FredAnswer;
import de.talvano.fred.model.FredMcQuestion;
import de.talvano.fred.model.FredPool;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;

public final class McQuestionEditor extends FredQuestionEditor<FredMcQuestion>
{

   private FredTextArea             text;

   private JTable                   table;

   /**
    * True only while fillFields loads a question, and exposed through listenersQuiet().
    */
   private boolean                  listenersQuiet = false;

   private FredAnswerTableModel     model;
   private ThreeDecimalPointsSpinner points;
   private JComboBox<McAnswersMode> answersMode;

   /**
    * Pool being edited; it supplies the points interval and decides whether K-Prim is offered.
    */
   private FredPool                 openPool;

   /**
    * When editor is true, the reorder buttons and the add and delete buttons are added; otherwise
    * only the table is shown.
    */
   public McQuestionEditor(FredPool openPool, boolean editor)
   {
      super(new BorderLayout(5, 5));
      this.openPool = openPool;

      JPanel upperPart = new JPanel(new GridBagLayout());
      GridBagConstraints gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
      gridBagConstraints.fill = GridBagConstraints.BOTH;
      gridBagConstraints.anchor = GridBagConstraints.LINE_START;

      text = new FredTextArea(10, 40);
      text.setFilloutHint("Bitte geben Sie hier den Fragetext ein");
      text.setWrapStyleWord(true);
      text.setLineWrap(true);
      text.addFocusListener(new FocusListener()
      {

         @Override
         public final void focusLost(FocusEvent e)
         {
            // Text changes are reported only when the area loses focus.
            fireDataChanged();
         }

         @Override
         public final void focusGained(FocusEvent e)
         {}

      });

      boolean editing = editor;
      McQuestionEditor that = this;

      // Starts with no answers; fillFields or the row buttons fill it.
      model = new FredAnswerTableModel(null);

      table = new JTable(model);
      // Single selection, so the move and delete methods act on at most one row.
      table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      ColumnsConfig.setColumnSizes(table, model);
      JScrollPane tableScroll = GuiUtils.createScrollPane(table,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
      tableScroll.setPreferredSize(new Dimension(200, 150));
      tableScroll.setMinimumSize(new Dimension(200, 70));

      JPanel scrollArray = new JPanel(new BorderLayout());
      scrollArray.add(tableScroll, BorderLayout.CENTER);

      if (editing)
      {
         final McQuestionEditor owner = that;
         Box buttons = Box.createVerticalBox();
         JButton up = new JButton(ImageLoader.getImageIcon("fred_toolbar_up_unselect.png"));
         up.addActionListener(new ActionListener()
         {
            @Override
            public final void actionPerformed(ActionEvent e)
            {
               owner.moveUpSelected();
            }
         });
         JButton down = new JButton(ImageLoader.getImageIcon("fred_toolbar_down_unselect.png"));
         down.addActionListener(new ActionListener()
         {
            @Override
            public final void actionPerformed(ActionEvent e)
            {
               owner.moveDownSelected();
            }
         });

         buttons.add(Box.createVerticalGlue());
         buttons.add(up);
         buttons.add(down);
         buttons.add(Box.createVerticalGlue());

         scrollArray.add(buttons, BorderLayout.EAST);
      }

      if (editing)
      {
         final McQuestionEditor rowEditor = that;
         JPanel rows = new JPanel(new FlowLayout(FlowLayout.LEFT));
         JButton newRow = new JButton("Neue Antwortoption");
         newRow.addActionListener(new ActionListener()
         {

            @Override
            public final void actionPerformed(ActionEvent e)
            {
               rowEditor.insertNewRow();
            }
         });
         JButton deleteRow = new JButton("Antwortoption löschen");
         deleteRow.addActionListener(new ActionListener()
         {

            @Override
            public final void actionPerformed(ActionEvent arg0)
            {
               rowEditor.deleteSelectedRow();
            }
         });

         rows.add(newRow);
         rows.add(deleteRow);

         scrollArray.add(rows, BorderLayout.SOUTH);
      }

      JScrollPane textScroller = GuiUtils.createScrollPane(
            text,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
      textScroller.setPreferredSize(new Dimension(400, 50));
      textScroller.setMinimumSize(new Dimension(300, 50));
      // The text area spans seven grid rows and the answer table four, both stretching; the
      // options pane goes below them in the outer BorderLayout.
      gridBagConstraints.gridheight = 7;
      gridBagConstraints.weighty = 1;
      gridBagConstraints.weightx = 1;
      upperPart.add(textScroller, gridBagConstraints);
      gridBagConstraints.gridheight = 4;
      gridBagConstraints.weighty = 1;
      gridBagConstraints.insets = new Insets(5, 0, 0, 0);
      upperPart.add(scrollArray, gridBagConstraints);

      content.add(upperPart, BorderLayout.CENTER);

      content.add(createDefaultOptionsPane(), BorderLayout.SOUTH);
   }

   private Component createDefaultOptionsPane()
   {
      JPanel options = new JPanel(new FlowLayout(FlowLayout.LEFT));

      JPanel pointsPane = new JPanel(new FlowLayout());

      pointsPane.add(new JLabel("Punktzahl"));
      points = new ThreeDecimalPointsSpinner();
      pointsPane.add(points.getComponent());

      answersMode = new JComboBox<McAnswersMode>();
      McAnswersMode[] possibleModes;
      // K-Prim is offered only for pools with an institutional licence.
      if (openPool.isInstitutionalLicence())
         possibleModes = new McAnswersMode[]
         {
            McAnswersMode.SINGLE_CHOICE,
            McAnswersMode.MULTI_CHOICE,
            McAnswersMode.K_PRIM
         };
      else
         possibleModes = new McAnswersMode[]
         {
            McAnswersMode.SINGLE_CHOICE,
            McAnswersMode.MULTI_CHOICE
         };


      for (McAnswersMode mode : possibleModes)
         answersMode.addItem(mode);

      options.add(pointsPane);
      options.add(answersMode);

      // The spinner is set up with the pool's points interval.
      points.init(openPool.getPointsInterval());

      return options;
   }

   /**
    * Passes the selected row, which is -1 when nothing is selected, and leaves its handling to the
    * model.
    */
   final void deleteSelectedRow()
   {
      model.deleteRow(table.getSelectedRow());
   }

   final void insertNewRow()
   {
      model.insertNewRow(table.getSelectedRow());
   }

   /**
    * Remembers the selected answer objects, lets the model move them, then looks up their new
    * indices and reselects them so the selection follows the moved rows.
    */
   public final void moveDownSelected()
   {
      int[] rows = table.getSelectedRows();

      List<Object> objects = model.getObjects(rows);

      model.moveDownSelected(rows);

      int[] newIndices = model.findObjects(objects);
      for (int row : newIndices)
         table.getSelectionModel().addSelectionInterval(row, row);
   }

   public final void moveUpSelected()
   {
      int[] rows = table.getSelectedRows();
      List<Object> objects = model.getObjects(rows);

      model.moveUpSelected(table.getSelectedRows());

      int[] newIndices = model.findObjects(objects);
      for (int row : newIndices)
         table.getSelectionModel().addSelectionInterval(row, row);
   }

   @Override
   public final void clear()
   {
      // Resets to an empty single-choice question; listenersQuiet is not set here, unlike
      // fillFields.
      model.clear();
      points.fillValue(1000);
      points.init(openPool.getPointsInterval());
      text.setText("");
      answersMode.setSelectedItem(McAnswersMode.SINGLE_CHOICE);
   }

   @Override
   public final FredMcQuestion createNewQuestion()
   {
      // Ends any open cell edit and spinner edit first, so values still being typed are included.
      commit();

      // The mode maps to two flags: single choice gives false and false, multiple choice true and
      // false, and K-Prim true and true.
      return new FredMcQuestion(
            text.getText(),
            model.getAnswers(),
            points.getThreeDecimalPoints(),
            answersMode.getSelectedItem() != McAnswersMode.SINGLE_CHOICE,
            answersMode.getSelectedItem() == McAnswersMode.K_PRIM);
   }

   @Override
   final void fillFields(FredMcQuestion question)
   {
      // Change notifications are held back while the fields are filled, then enabled again at the
      // end.
      listenersQuiet = true;
      points.init(openPool.getPointsInterval());
      text.setText(question.getText());
      GuiUtils.scrollAreaToTopLeft(text);
      model.init(question.getAnswers());
      // Reverses the mapping in createNewQuestion; the K-Prim flag is read only when the multi
      // flag is set.
      if (question.isMulti())
         if (question.isKprim())
            answersMode.setSelectedItem(McAnswersMode.K_PRIM);
         else
            answersMode.setSelectedItem(McAnswersMode.MULTI_CHOICE);
      else
         answersMode.setSelectedItem(McAnswersMode.SINGLE_CHOICE);
      points.fillValue(question.getPoints());

      listenersQuiet = false;
   }

   @Override
   public final String reasonNotPlausible()
   {
      // Ends an active cell edit so the checks see the latest entries.
      if (table.getCellEditor() != null)
         table.getCellEditor().stopCellEditing();

      if (!model.hasCorrectAnswers())
         return "Mindestens eine Antwortoption muss wahr sein.";

      List<String> answerTexts = new LinkedList<String>();

      for (FredAnswer answer : model.getAnswers())
      {
         // Duplicates are found with exact String equality, so texts that differ only in case or
         // spaces count as different.
         if (answerTexts.contains(answer.getText()))
            return "Es darf keine Antwort doppelt vorhanden sein.";

         answerTexts.add(answer.getText());
      }

      // null means the question passes; any other value is the message to show.
      return null;
   }

   @Override
   protected final boolean listenersQuiet()
   {
      return listenersQuiet;
   }

   /**
    * Answer modes shown in the combo box by their labels; only these three instances exist, and
    * they are compared by identity.
    */
   static final class McAnswersMode
   {
      private static McAnswersMode SINGLE_CHOICE = new McAnswersMode("Einfachauswahl");
      private static McAnswersMode MULTI_CHOICE  = new McAnswersMode("Mehrfachauswahl");
      private static McAnswersMode K_PRIM        = new McAnswersMode("K-Prim");

      private String               name;

      private McAnswersMode(String name)
      {
         this.name = name;
      }

      @Override
      public final String toString()
      {
         return name;
      }
   }

   @Override
   public final void commit()
   {
      if (table.isEditing())
         table.getCellEditor().stopCellEditing();
      try
      {
         // A ParseException from an unparsable entry is caught and ignored, so commit never throws
         // it.
         points.commitEdit();
      }
      catch (ParseException e)
      {
         // do nothing
      }
   }

}
