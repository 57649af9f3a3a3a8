/*
 * Runs a two-step wizard that defines a new task property and hands the resulting spec to the
 * PoolMetadataDialog that opened it. ChooseType turns the selected radio button into a
 * MetadataType. MetaProps then shows the matching editor card, checks the entered key and stores
 * the editor's spec. Both steps share one NewMetadataState, whose type field is written by the
 * first step and whose spec field is written by the second. On finish, the configured action reads
 * that spec and passes it to prefDia.addMetadata.
 */
package de.talvano.fred.gui;

import de.talvano.common.actions.AbstractAction;
import de.talvano.common.actions.ExecutionFailedException;
import de.talvano.common.wizard.AbstractWizardStep;
import de.talvano.common.wizard.WizardState;
import de.talvano.fred.gui.metadata.MetadataBoundedPropertiesEditor;
import de.talvano.fred.gui.metadata.MetadataDatePropertiesEditor;
import de.talvano.fred.gui.metadata.MetadataDoublePropertiesEditor;
import de.talvano.fred.gui.metadata.MetadataIntPropertiesEditor;
import de.talvano.fred.gui.metadata.MetadataPropertiesEditor;
import de.talvano.fred.gui.metadata.MetadataStringPropertiesEditor;
import de.talvano.fred.gui.metadata.MetadataTextPropertiesEditor;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.metadata.MetadataSpec;
import de.talvano.fred.model.metadata.MetadataType;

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

public final class CreateNewMetadata extends FredWizard {

	/**
	 * Created lazily by gotoFirstStep and then reused, while the properties step is created
	 * together with the wizard.
	 */
	private ChooseType chooseType;
	private MetaProps specifyProps = new MetaProps();
	/**
	 * Receives the finished spec, and its model supplies the existing properties that the new key
	 * must not clash with.
	 */
	private PoolMetadataDialog prefDia;
	

	protected CreateNewMetadata(FredPool pool,JFrame frame,PoolMetadataDialog prefDia) {
		super(frame, "Neue Aufgabeneigenschaft", pool);
		this.prefDia = prefDia;
	}

	@Override
	public String getName() {
		return "Neue Aufgabeneigenschaft";
	}

	@Override
	public AbstractAction configureAction() {
		return new AbstractAction() {
			
			@Override
			public void execute() throws ExecutionFailedException {
				// Reads the spec that MetaProps.updateStateAndConfigureActionOnNext stored in the
				// shared state.
				prefDia.addMetadata(((NewMetadataState)state).spec);	
			}
			
			@Override
			public String getName() {
				return CreateNewMetadata.this.getName();
			}
			
			@Override
			public int progressDialogLevel() {
				return 0;
			}
		};
	}

	/**
	 * Finish is offered only on the properties step and Next only away from it, so the two buttons
	 * are never enabled at the same time.
	 */
	@Override
	protected boolean finishButtonEnabled() {
		if (currentStep == specifyProps)
			return true;
		else
			return false;
	}

	@Override
	protected boolean nextButtonEnabled() {
		if (currentStep != specifyProps)
			return true;
		else
			return false;
	}

	@Override
	protected AbstractWizardStep gotoFirstStep() {
		if (chooseType == null)
			chooseType = new ChooseType();
		return chooseType;
	}

	@Override
	protected AbstractWizardStep gotoNextStep() {
		// With only two steps, the step after the type choice is always the properties step.
		return specifyProps;
	}

	@Override
	protected WizardState createInitialState() {
		return new NewMetadataState();		
	}

	final class ChooseType extends FredWizardStep<NewMetadataState> {

		private JPanel panel;
		private List<JRadioButton> buttons;
		
		@Override
		public String reasonNotProceed() {
			return null;
		}		

		@Override
		public String getTitle() {
			return "Welchen Typ soll die neue Eigenschaft haben?";
		}

		@Override
		public AbstractAction updateStateAndConfigureActionOnNext() {
			boolean done = false;
			// Buttons were added in MetadataType.values() order, so button index i maps to
			// values()[i]; for example, the third selected button sets values()[2]. The loop stops
			// at the first selected button.
			for (int i= 0; i<buttons.size() && !done; i++) {
				if (buttons.get(i).isSelected()) {
					state.type = MetadataType.values()[i];
					done = true;
				}
			}
			return null;
		}

		@Override
		public JComponent createContent() {
			if (panel == null) {
				// One row per property type in a single column, so every radio button gets its own
				// line.
				panel = new JPanel(new GridLayout(MetadataType.values().length, 1));
				ButtonGroup group = new ButtonGroup();
				buttons = new ArrayList<JRadioButton>();
				for (MetadataType type : MetadataType.values()) {
					JRadioButton button = new JRadioButton(type.getName());
					group.add(button);
					panel.add(button);
					buttons.add(button);
				}
				// Preselecting the first type guarantees that state.type is set even if the user
				// clicks nothing.
				buttons.get(0).setSelected(true);
			}
			return panel;
		}
		
	}
	
	final class MetaProps extends FredWizardStep<NewMetadataState> {

		private CardLayout layout;
		private JPanel panel;
		private HashMap<MetadataType, MetadataPropertiesEditor<? extends MetadataSpec>> editorForType;
		
		@Override
		public String getTitle() {
			return "Details einstellen";
		}

		@Override
		public String reasonNotProceed() {
			// Uses the editor of the type chosen in step one; editorForType exists only after
			// createContent has run.
			MetadataPropertiesEditor<? extends MetadataSpec> current = editorForType.get(state.type);
			String key = current.getValue().getKey();
			// Checks run in order: empty key, then prefix rule, then clash with an existing name,
			// then the editor's own plausibility check; the first failing check supplies the
			// message.
			if (key.length() == 0)
				return "Die Eigenschaft benötigt einen eindeutigen Namen";
			if (!MetadataSpec.validPrefix(key))
				return "Die Eigenschaft darf nicht so benannt werden. Bitte verwenden Sie einen anderen Namen";
			for (MetadataSpec spec : prefDia.model.getMetadatas()) {
				// The new key is compared case-insensitively with the display names in the dialog,
				// those not yet submitted included, so "Datum" clashes with "datum".
				if (spec.getDisplayName().equalsIgnoreCase(key))
					return "Die Eigenschaft " + key + " ist bereits vorhanden. Geben Sie der neuen Eigenschaft einen eindeutigen Namen.";
			}
			// A null result from the editor means the step may proceed.
			return current.reasonNotPlausible();
		}

		@Override
		public void entered() {
			// Every editor is cleared on entry, so going back and picking another type does not
			// carry over old input.
			for (MetadataPropertiesEditor<? extends MetadataSpec> cur : editorForType.values()) {
				cur.clear();
			}
			// Only the active editor gets the default key, and that key must be renamed if it
			// clashes with an existing property.
			editorForType.get(state.type).setKey("Neue Eigenschaft");
			// The card name is type.getName(), which is the same string each editor was registered
			// under in createContent.
			layout.show(panel, state.type.getName());
			panel.validate();
			panel.repaint();
		}

		@Override
		public AbstractAction updateStateAndConfigureActionOnNext() {
			// The chosen editor's current value becomes the spec that the finish action submits.
			state.spec = editorForType.get(state.type).getValue();
			return null;
		}

		@Override
		public JComponent createContent() {
			if (panel == null) {
				layout = new CardLayout();
				panel = new JPanel(layout);
				MetadataBoundedPropertiesEditor boundedEditor = new MetadataBoundedPropertiesEditor(false);
				// Each editor's component is added as a card named after its type, so entered can
				// switch cards by type name.
				panel.add(boundedEditor.getEditorComponent(), MetadataType.BOUNDED_STRING.getName());
				MetadataStringPropertiesEditor stringEditor = new MetadataStringPropertiesEditor();
				panel.add(stringEditor.getEditorComponent(), MetadataType.STRING.getName());
				MetadataTextPropertiesEditor textEditor = new MetadataTextPropertiesEditor();
				panel.add(textEditor.getEditorComponent(), MetadataType.TEXT.getName());
				MetadataDatePropertiesEditor dateEditor = new MetadataDatePropertiesEditor();
				panel.add(dateEditor.getEditorComponent(), MetadataType.DATE.getName());
				MetadataIntPropertiesEditor intEditor = new MetadataIntPropertiesEditor();
				panel.add(intEditor.getEditorComponent(), MetadataType.INT.getName());
				MetadataDoublePropertiesEditor doubleEditor = new MetadataDoublePropertiesEditor();
				panel.add(doubleEditor.getEditorComponent(), MetadataType.DOUBLE.getName());
				// Each of the six types maps to the same editor instance that backs its card, so
				// validation and getValue read what the user sees.
				editorForType = new HashMap<MetadataType, MetadataPropertiesEditor<? extends MetadataSpec>>();
				editorForType.put(MetadataType.BOUNDED_STRING, boundedEditor);
				editorForType.put(MetadataType.STRING, stringEditor);
				editorForType.put(MetadataType.DATE, dateEditor);
				editorForType.put(MetadataType.INT, intEditor);
				editorForType.put(MetadataType.DOUBLE, doubleEditor);
				editorForType.put(MetadataType.TEXT, textEditor);
			}
			return panel;
		}
	}

}
