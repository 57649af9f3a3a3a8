/*
 * Builds a wizard that adds a new task (vignette) to the open pool, either as one multiple-choice
 * or free-text question or as a complex task. The first step picks the kind of task and edits a
 * single question. Choosing complex leads to the complex editor step, and the metadata step
 * follows only when the pool has user metadata. On Next, each step writes its results into the
 * shared NewVignetteState, and the action from configureAction reads that state at the end to
 * build the Vignette and hand it to the pool.
 */
package de.talvano.fred.gui;

import de.talvano.common.actions.AbstractAction;
import de.talvano.common.actions.ExecutionFailedException;
import de.talvano.common.wizard.AbstractWizardStep;
import de.talvano.common.wizard.WizardState;
import de.talvano.fred.gui.metadata.MetaDataPanel;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.FredQuestion;
import de.talvano.fred.model.Vignette;

import java.awt.CardLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public final class CreateNewVignette extends FredWizard {
   /**
    * Field initializers run after the superclass constructor returns, so this step's editor is
    * built with the pool as it stands at that point.
    */
   private CreateComplex initialComplex = new CreateComplex();
   /**
    * Created lazily by getSimpleVignetteStep, which initFields and gotoFirstStep use;
    * nextButtonEnabled and gotoNextStep compare currentStep against this field directly.
    */
   private CreateNewVignette.SimpleVignetteStep simpleVignetteStep;
   private CreateNewVignette.TellMetadata tellMetaStep;

   public CreateNewVignette(JFrame parent, FredPool openPool) {
      super(parent, "Neue Aufgabe", openPool);
      this.tellMetaStep = new CreateNewVignette.TellMetadata();
   }

   public final String getName() {
      return "Neue Aufgabe";
   }

   /**
    * Clears both single-question editors, the complex editor and the metadata fields before the
    * superclass reset, so a reused wizard starts empty.
    */
   protected final void initFields() {
      this.getSimpleVignetteStep().clearEditors();
      if (this.initialComplex != null) {
         this.initialComplex.clearEditor();
      }

      this.tellMetaStep.clearFields();
      super.initFields();
   }

   public final AbstractAction configureAction() {
      return new AbstractAction() {
         public final void execute() throws ExecutionFailedException {
            // Only the metadata step writes these metadata values, so they are not set in a run
            // where that step was skipped.
            HashMap metadata = ((NewVignetteState)CreateNewVignette.this.state).getMetadata();
            ArrayList newVig;
            Vignette vignetteToBeAdded;
            // Single-question path: the question from the first step is wrapped in a one-element
            // list to form the vignette, which is owned by the pool's current user.
            if (!((NewVignetteState)CreateNewVignette.this.state).complexChoosen) {
               (newVig = new ArrayList()).add(((NewVignetteState)CreateNewVignette.this.state).singleQuestion);
               vignetteToBeAdded = new Vignette(newVig, metadata, CreateNewVignette.this.pool.getUser());
               CreateNewVignette.this.pool.addVignette(vignetteToBeAdded, ((NewVignetteState)CreateNewVignette.this.state).newMetaKey, ((NewVignetteState)CreateNewVignette.this.state).newMetaValue);
            } else {
               // Complex path: the editor stored by the complex step builds the vignette from the
               // pool and the metadata; both paths pass the new metadata key and value to the
               // pool.
               CreateNewVignette.this.pool.addVignette(((NewVignetteState)CreateNewVignette.this.state).complexVignetteEditor.createNewVignette(CreateNewVignette.this.pool, metadata), ((NewVignetteState)CreateNewVignette.this.state).newMetaKey, ((NewVignetteState)CreateNewVignette.this.state).newMetaValue);
            }

         }

         public final int progressDialogLevel() {
            return 0;
         }

         public final String getName() {
            return CreateNewVignette.this.getName();
         }
      };
   }

   private CreateNewVignette.SimpleVignetteStep getSimpleVignetteStep() {
      if (this.simpleVignetteStep == null) {
         this.simpleVignetteStep = new CreateNewVignette.SimpleVignetteStep();
      }

      return this.simpleVignetteStep;
   }

   /**
    * Next is enabled only where another step follows: on the first step when complex is chosen or
    * the pool has user metadata, and on the complex step when there is metadata. Example: a pool
    * without user metadata and a multiple-choice question give false, so only Finish is active.
    */
   protected final boolean nextButtonEnabled() {
      boolean hasMetaData = this.pool != null && this.pool.hasUserMetadata();
      if (this.currentStep == this.simpleVignetteStep) {
         return !((NewVignetteState)this.state).complexChoosen && !hasMetaData ? false : true;
      } else if (this.currentStep == this.initialComplex) {
         return hasMetaData;
      } else {
         return false;
      }
   }

   /**
    * Finish is exactly the inverse of Next, so the wizard can end on whichever step has no
    * successor.
    */
   protected final boolean finishButtonEnabled() {
      return !this.nextButtonEnabled() ? true : false;
   }

   protected final AbstractWizardStep gotoFirstStep() {
      return this.getSimpleVignetteStep();
   }

   /**
    * Matches nextButtonEnabled, and null means no further step. With metadata the paths are first
    * step to metadata, or first step to complex to metadata. Without metadata the metadata step
    * never appears.
    */
   protected final AbstractWizardStep gotoNextStep() {
      if (this.currentStep == this.initialComplex && this.pool.hasUserMetadata()) {
         return this.tellMetaStep;
      } else if (this.currentStep == this.simpleVignetteStep) {
         if (((NewVignetteState)this.state).complexChoosen) {
            return this.initialComplex;
         } else {
            return this.pool.hasUserMetadata() ? this.tellMetaStep : null;
         }
      } else {
         return null;
      }
   }

   protected final WizardState createInitialState() {
      return new NewVignetteState();
   }

   /**
    * Last step: it collects values for the pool's user-defined metadata and, optionally, one new
    * key with its value.
    */
   final class TellMetadata extends FredWizardStep<NewVignetteState> {
      private MetaDataPanel metaP;

      /**
       * The panel is built once and reused, so entered values survive moving between steps;
       * clearFields resets it instead of replacing it.
       */
      protected final JComponent createContent() {
         if (this.metaP == null) {
            this.metaP = new MetaDataPanel(CreateNewVignette.this.pool, MetaDataPanel.Mode.ONLY_EDITABLE, true);
         }

         return this.metaP.createComponent();
      }

      /**
       * Reads metaP, so createContent must already have run. It stores the edited values and the
       * new key/value pair for the finish action.
       */
      public final AbstractAction updateStateAndConfigureActionOnNext() {
         this.state.setMetadata(this.metaP.createValues());
         NewVignetteState newState = this.state;
         String newMetaKey = this.metaP.getNewMetaKey();
         String newMetaValue = this.metaP.getNewMetaValue();
         String key = newMetaKey;
         newState.newMetaKey = key;
         newState.newMetaValue = newMetaValue;
         return null;
      }

      public final String reasonNotProceed() {
         return null;
      }

      public final String getTitle() {
         return "Eigenschaften der neuen Aufgabe";
      }

      public final void enter() {
      }

      public final void clearFields() {
         if (this.metaP != null) {
            this.metaP.resetFields();
         }

      }

      private TellMetadata() {
         this.metaP = null;
      }
   }

   final class CreateComplex extends FredWizardStep<NewVignetteState> {
      private CreateComplexVignetteEditor edi;

      public CreateComplex() {
         this.edi = new CreateComplexVignetteEditor(CreateNewVignette.this.pool);
      }

      protected final JComponent createContent() {
         return this.edi.getComponent();
      }

      public final AbstractAction updateStateAndConfigureActionOnNext() {
         // Stores the editor object itself rather than its values, so the finish action builds the
         // vignette from the editor's contents at execution time.
         this.state.complexVignetteEditor = this.edi;
         return null;
      }

      public final String reasonNotProceed() {
         return null;
      }

      public final String getTitle() {
         return "Komplexe Aufgabe";
      }

      public final void enter() {
      }

      public final void clearEditor() {
         this.edi.clear();
      }
   }

   /**
    * First step: three mutually exclusive radio buttons choose the kind of task, and a card layout
    * below shows the matching editor or an explanation of complex tasks.
    */
   final class SimpleVignetteStep extends AbstractFredWizardStep<NewVignetteState> {
      private JRadioButton mc;
      private JRadioButton ft;
      private JRadioButton complex;
      private McQuestionEditor mce;
      private FreeQuestionEditor fte;
      private RoundedWindow up;
      private RoundedWindow down;

      public SimpleVignetteStep() {
         ButtonGroup option = new ButtonGroup();
         this.mc = new JRadioButton("Multiple-Choice Frage");
         this.ft = new JRadioButton("Freitextfrage");
         this.complex = new JRadioButton("Komplexe Aufgabe");
         option.add(this.mc);
         option.add(this.ft);
         option.add(this.complex);
         this.mc.setSelected(true);
         // The card names "mc", "ft" and "complex" must match the names passed to layout.show in
         // the listeners.
         final CardLayout layout = new CardLayout();
         final JPanel inspector = new JPanel(layout);
         this.mce = new McQuestionEditor(CreateNewVignette.this.pool, true);
         inspector.add(this.mce.getComponent(), "mc");
         this.fte = new FreeQuestionEditor(CreateNewVignette.this.pool);
         inspector.add(this.fte.getComponent(), "ft");
         JLabel complexInfo = new JLabel("<html>Eine komplexe Aufgabe besteht aus folgenden Teilen:<ul><li>einer \u00dcberschrift (wenn gew\u00fcnscht)</li><li>einem Bild (wenn gew\u00fcnscht)</li><li>einem Vorspann unter dem Bild (wenn gew\u00fcnscht)</li><li>einer oder mehreren Fragen</li></ul>Eine komplexe Aufgabe kann in den Varianten als eigener<br>Block verw\u00fcrfelt werden, so dass die Inhalte der Aufgabe<br>auf allen Varianten hintereinander stehen.</html>");
         JPanel complexInfoPanel = new JPanel();
         // BoxLayout axis 1 is Y_AXIS, so the text sits above vertical glue that keeps it at the
         // top.
         complexInfoPanel.setLayout(new BoxLayout(complexInfoPanel, 1));
         complexInfoPanel.add(complexInfo);
         complexInfoPanel.add(Box.createVerticalGlue());
         complexInfoPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
         inspector.add(complexInfoPanel, "complex");
         layout.show(inspector, "mc");
         // Each listener switches the card, records whether complex is now selected and refreshes
         // the buttons, because nextButtonEnabled depends on that flag.
         this.mc.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
               layout.show(inspector, "mc");
               SimpleVignetteStep.this.state.complexChoosen = SimpleVignetteStep.this.complex.isSelected();
               CreateNewVignette.this.updateButtons();
            }
         });
         this.ft.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
               layout.show(inspector, "ft");
               SimpleVignetteStep.this.state.complexChoosen = SimpleVignetteStep.this.complex.isSelected();
               CreateNewVignette.this.updateButtons();
            }
         });
         this.complex.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
               layout.show(inspector, "complex");
               SimpleVignetteStep.this.state.complexChoosen = SimpleVignetteStep.this.complex.isSelected();
               CreateNewVignette.this.updateButtons();
            }
         });
         JPanel upperContent;
         (upperContent = new JPanel(new GridLayout(3, 1))).add(this.mc);
         upperContent.add(this.ft);
         upperContent.add(this.complex);
         this.up = new RoundedWindow("Art der Aufgabe", upperContent, null);
         this.down = new RoundedWindow("Details", inspector, null);
      }

      public final List<RoundedWindow> createRoundedWindows() {
         LinkedList<RoundedWindow> list = new LinkedList();
         list.add(this.up);
         list.add(this.down);
         return list;
      }

      /**
       * When complex is selected, the free-text editor's question is still stored as
       * singleQuestion, but the finish action ignores it because complexChoosen is true.
       */
      public final AbstractAction updateStateAndConfigureActionOnNext() {
         FredQuestion newQuestion;
         if (this.mc.isSelected()) {
            newQuestion = this.mce.createNewQuestion();
         } else {
            newQuestion = this.fte.createNewQuestion();
         }

         this.state.singleQuestion = newQuestion;
         this.state.complexChoosen = this.complex.isSelected();
         return null;
      }

      /**
       * Only the selected single-question editor is checked; selecting complex has no check here
       * and returns null.
       */
      public final String reasonNotProceed() {
         if (this.mc.isSelected()) {
            return this.mce.reasonNotPlausible();
         } else {
            return this.ft.isSelected() ? this.fte.reasonNotPlausible() : null;
         }
      }

      public final String getTitle() {
         return "Was f\u00fcr eine Art von Aufgabe m\u00f6chten Sie anlegen?";
      }

      /**
       * The programmatic click fires the listener, so each entry resets the card, the complex flag
       * and the buttons to multiple choice.
       */
      public final void enter() {
         this.mc.doClick();
      }

      /**
       * Only the two question editors are cleared; the radio selection is reset by enter.
       */
      public final void clearEditors() {
         this.mce.clear();
         this.fte.clear();
      }
   }
}
