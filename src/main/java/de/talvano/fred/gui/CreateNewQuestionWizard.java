/*
 * Runs a two-step wizard that creates a question and adds it either to a DryQuestionsTableModel or
 * to a vignette in the pool. ChooseQuestionType stores the chosen FredQuestionType in the shared
 * NewQuestionState. QuestionDetails then shows that type's editor, validates it and writes the new
 * question into the same state. When the wizard finishes, AddQuestion reads the question through
 * getQuestion and inserts it next to the lastQ given to setup.
 */
package de.talvano.fred.gui;

import de.talvano.common.actions.AbstractAction;
import de.talvano.common.actions.ExecutionFailedException;
import de.talvano.common.wizard.AbstractWizardStep;
import de.talvano.common.wizard.WizardState;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.FredQuestion;
import de.talvano.fred.model.FredQuestionType;
import de.talvano.fred.model.Vignette;

import java.awt.CardLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public final class CreateNewQuestionWizard extends FredWizard {

	private ChooseQuestionType chooseQuestionType;
	private QuestionDetails questionDetails = new QuestionDetails();
	/**
	 * Set by setup and passed on unchanged when the question is added.
	 */
	private FredQuestion lastQ;
	private Vignette vignette;
	/**
	 * When present, this takes precedence over the pool as the target for the new question.
	 */
	private DryQuestionsTableModel dryModel;
	/**
	 * Created once and reused, so every run of the wizard returns the same action object.
	 */
	private AddQuestion action;
	
	public CreateNewQuestionWizard(JFrame frame, FredPool pool) {
		super(frame, "Frage hinzufügen", pool);
	}
	
	public CreateNewQuestionWizard(
			JFrame frame,DryQuestionsTableModel dryModel,FredPool pool) {
		super(frame, "Frage hinzufügen", pool);
		this.dryModel = dryModel;
	}
	
	@Override
	public String getName() {
		return "Frage hinzufügen";
	}

	@Override
	public AbstractAction configureAction() {
		if (action == null)
			action = new AddQuestion();
		return action;
	}

	@Override
	protected boolean nextButtonEnabled() {
		// Next is offered only on the type choice and Finish only on the details step.
		if (currentStep == chooseQuestionType)
			return true;
		else
			return false;
	}

	@Override
	protected boolean finishButtonEnabled() {
		if (currentStep == questionDetails)
			return true;
		else
			return false;
	}

	public FredQuestion getQuestion() {
		return ((NewQuestionState) state).question;
	}
	
	/**
	 * Must be called before finishing for the pool path, because otherwise vignette and lastQ stay
	 * null when AddQuestion runs.
	 */
	public void setup(Vignette vignette, FredQuestion lastQ) {
		this.lastQ = lastQ;
		this.vignette = vignette;
	}
	
	@Override
	protected AbstractWizardStep gotoFirstStep() {
		// Restarting the wizard clears every editor so that input from a previous question does
		// not show up again.
		if (questionDetails != null) {
			for (FredQuestionEditor cur : questionDetails.editors.values()) {
				cur.clear();
			}
		}
		if (chooseQuestionType == null)
			chooseQuestionType = new ChooseQuestionType();
		return chooseQuestionType;
	}

	@Override
	protected AbstractWizardStep gotoNextStep() {
		// With only two steps, the step after the type choice is always the details step.
		return questionDetails;
	}

	@Override
	protected WizardState createInitialState() {
		return new NewQuestionState();		
	}

	final class ChooseQuestionType extends FredWizardStep<NewQuestionState> {

		private JPanel panel;
		private List<JRadioButton> buttons;
		
		@Override
		public String reasonNotProceed() {
			return null;
		}		

		@Override
		public String getTitle() {
			return "Welche Art von Frage möchten Sie hinzufügen?";
		}

		@Override
		public AbstractAction updateStateAndConfigureActionOnNext() {
			boolean done = false;
			// Buttons follow the order of valuesWithEditors(), so index i selects element i of
			// that list.
			for (int i= 0; i<buttons.size() && !done; i++) {
				if (buttons.get(i).isSelected()) {
					state.type = FredQuestionType.valuesWithEditors().get(i);
					done = true;
				}
			}
			return null;
		}

		@Override
		public JComponent createContent() {
			if (panel == null) {
				panel = new JPanel(new GridLayout(5, 1));
				ButtonGroup group = new ButtonGroup();
				buttons = new ArrayList<JRadioButton>();
				for (FredQuestionType type : FredQuestionType.valuesWithEditors()) {
					JRadioButton button = new JRadioButton(type.getName());
					group.add(button);
					panel.add(button);
					buttons.add(button);
				}
				// The first type is preselected, so a type is always recorded on Next.
				buttons.get(0).setSelected(true);
			}
			return panel;
		}
		
	}
	
	final class QuestionDetails extends FredWizardStep<NewQuestionState> {

		private CardLayout layout;
		private JPanel panel;
		private HashMap<FredQuestionType, FredQuestionEditor> editors = new HashMap<FredQuestionType, FredQuestionEditor>();
		
		public QuestionDetails() {
			layout = new CardLayout();
			panel = new JPanel(layout);
			// One editor per type with an editor; each editor's component becomes a card named
			// type.name().
			editors = FredQuestionEditor.createEditors(pool);
			for (FredQuestionType type : FredQuestionType.valuesWithEditors()) {
				FredQuestionEditor current = editors.get(type);
				panel.add(current.getComponent(), type.name());
			}
		}
		
		@Override
		public JComponent createContent() {
			return panel;
		}

		@Override
		public String reasonNotProceed() {
			// Delegates to the active editor, which returns null when it is ready.
			return editors.get(state.type).reasonNotPlausible();
		}

		@Override
		public String getTitle() {
			return "";
		}

		@Override
		public void enter() {
			// Switches to the card registered under type.name() in the constructor.
			layout.show(panel, state.type.name());
		}

		@Override
		public AbstractAction updateStateAndConfigureActionOnNext() {
			// Stores the built question; getQuestion reads it later for AddQuestion.
			state.question = editors.get(state.type).createNewQuestion();
			return null;
		}
	}

	final class AddQuestion extends AbstractAction {

		@Override
		public String getName() {
			return "Frage hinzufügen";
		}

		@Override
		public void execute() throws ExecutionFailedException {
			FredQuestion question = getQuestion();
			// Nothing is added if no question was built; otherwise the dry model is used if set,
			// and the pool only when there is no dry model.
			if (question != null) {
				if (dryModel != null) {
					dryModel.addQuestion(question, lastQ);
				} else if (pool != null) {
					pool.addQuestion(vignette, question, lastQ);
				}				
			}
		}
		
		@Override
		public int progressDialogLevel() {
			return 0;
		}
		
	}
}
