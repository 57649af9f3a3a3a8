/*
 * Builds the layout step of an exam: two layout editors, one for the exam sheet and one for the
 * sample solution, each shown in a titled rounded window with its own toolbar and stacked
 * vertically. Edits in either editor and any toolbar action commit both editors, as long as an
 * exam is active. Edits in the editors also refresh the enabled state of every tool. activate()
 * loads the pool's active exam into both editors, or clears them when none is active. The inner
 * tool classes import layout settings from another exam, show help on the $$NAME$$ variables, and
 * paste a chosen variable into the editor's focused text field.
 */
package de.talvano.fred.gui;

import de.talvano.common.GuiUtils;
import de.talvano.common.OS;
import de.talvano.common.WindowsRegistry;
import de.talvano.common.gui.dialogs.ShowInfoDialog;
import de.talvano.common.images.ImageLoader;
import de.talvano.fred.FredMain;
import de.talvano.fred.gui.components.FredLayoutEditor;
import de.talvano.fred.gui.components.FredPreviewLayoutEditor;
import de.talvano.fred.gui.components.FredSampleSolutionLayoutEditor;
import de.talvano.fred.model.Exam;
import de.talvano.fred.model.FredLayoutKey;
import de.talvano.fred.model.FredListener;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.FredVariable;
import de.talvano.fred.model.FredVariables;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Pane for previewing and editing the layout of the active exam and its
 * sample solution.
 */
public final class ExamPreviewPane implements ExamStepPane {

	/**
	 * Shared by the editors and every tool; its active exam decides what the editors show and
	 * where imported settings go.
	 */
	private FredPool openPool;
	private FredToolbar<?> preToolbar;
	private FredToolbar<?> musterToolbar;

	private JPanel content;

	private FredLayoutEditor previewEditor;

	private FredLayoutEditor sampleSolutionEditor;

	/**
	 * Static, so all panes share one help popup: each new help request cancels the previous dialog
	 * before opening its own.
	 */
	private static ShowInfoDialog currentHelpDialog;

	/**
	 * Supplies the list of variables offered by each InsertVariable tool.
	 */
	private FredVariables fredVariables;

	public ExamPreviewPane(FredPool aPool) {
		this.openPool = aPool;
		this.fredVariables = new FredVariables(openPool);
		// Editor change callback: committing first and refreshing second lets the tools judge
		// their enabled state on the committed values.
		this.previewEditor = new FredPreviewLayoutEditor(this.openPool,
				new ActionListener() {

					@Override
					public final void actionPerformed(ActionEvent arg0) {
						commitEditors();
						updateTools();
					}
				});

		this.sampleSolutionEditor = new FredSampleSolutionLayoutEditor(
				this.openPool, new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent arg0) {
						commitEditors();
						updateTools();
					}
				});

		content = new JPanel();
		content.setOpaque(false);
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

		// exam sheet with its toolbar
		JComponent previewComponent = previewEditor.createComponent();
		// Exam sheet tools; the export tools get Boolean.TRUE and false here, whereas the sample
		// solution toolbar passes null and true.
		ArrayList preTools = new ArrayList<>();
		ArrayList preHelpTools = new ArrayList<>();
		preTools.add(new InsertVariable(previewEditor));
		preTools.add(new ExportPdf(openPool, Boolean.TRUE, false));
		preTools.add(new ExportOdtTool(openPool, Boolean.TRUE, false));
		preTools.add(new ExportDocTool(openPool, Boolean.TRUE, false));
		// OpenKlausTool is only offered when OS.linux() is false.
		if (!OS.linux()) {
			preTools.add(new OpenKlausTool(openPool));
		}
		// The true flag is handed on to importLayoutSetting, so this import targets the exam sheet
		// layout.
		preTools.add(new ImportSettings(true));
		preHelpTools.add(new ShowFormattingHelp());
		preToolbar = new FredToolbar<>(preTools, preHelpTools);
		// Any toolbar action commits both editors, but unlike the editor callbacks it does not
		// refresh the tools.
		preToolbar.addActionListener(new ActionListener() {

			@Override
			public final void actionPerformed(ActionEvent e) {
				commitEditors();
			}
		});
		// Sets the initial enabled state of each tool; the selection argument is always null in
		// this pane.
		preToolbar.updateTools(null);

		content.add(new RoundedWindow("Prüfungsbogen", previewComponent,
				preToolbar.getComponent()).getContent());

		// Fixed 5 pixel gap between the two windows.
		content.add(Box.createVerticalStrut(5));

		// sample solution with its toolbar
		JComponent sampleSolutionComponent = sampleSolutionEditor
				.createComponent();
		ArrayList musterTools = new ArrayList<>();
		ArrayList musterHelpTools = new ArrayList<>();
		musterTools.add(new InsertVariable(sampleSolutionEditor));
		musterTools.add(new ExportPdf(openPool, null, true));
		musterTools.add(new ExportOdtTool(openPool, null, true));
		musterTools.add(new ExportDocTool(openPool, null, true));
		musterTools.add(new ImportSettings(false));
		musterHelpTools.add(new ShowFormattingHelp());
		musterToolbar = new FredToolbar<>(musterTools, musterHelpTools);

		musterToolbar.addActionListener(new ActionListener() {

			@Override
			public final void actionPerformed(ActionEvent e) {
				commitEditors();
			}
		});

		musterToolbar.updateTools(null);

		content.add(new RoundedWindow("Musterlösung", sampleSolutionComponent,
				musterToolbar.getComponent()).getContent());

		// Glue takes up leftover height so both windows stay at the top instead of being
		// stretched.
		content.add(Box.createVerticalGlue());
	}

	@Override
	public final void activate() {
		// The tools are refreshed after the editors are filled or cleared, so their enabled state
		// matches the exam now shown.
		Exam activeEx = openPool.getActiveExam();

		if (activeEx != null) {
			previewEditor.fillFields(activeEx);
			sampleSolutionEditor.fillFields(activeEx);
		} else {
			previewEditor.clear();
			sampleSolutionEditor.clear();
		}

		updateTools();
		// Commits the freshly loaded values straight back; with no active exam this does nothing.
		commitEditors();
	}

	/**
	 * Guarded so that cleared editors never commit when no exam is active.
	 */
	final void commitEditors() {
		if (openPool.getActiveExam() != null) {
			previewEditor.commitValues();
			sampleSolutionEditor.commitValues();
		}
	}

	@Override
	public final JComponent getComponent() {
		return content;
	}

	final void updateTools() {

		preToolbar.updateTools(null);
		musterToolbar.updateTools(null);
	}

	/**
	 * Copies layout presets from another exam of the pool into the active one; the preview flag is
	 * forwarded to importLayoutSetting and is true only on the exam sheet toolbar.
	 */
	final class ImportSettings extends FredTool<Object> {

		private boolean preview = true;

		ImportSettings(boolean preview) {
			this.preview = preview;
		}

		public final String getTooltip() {
			return "Voreinstellung von einer bestehenden Prüfung übernehmen";
		}

		public final String getName() {
			return "Voreinstellungen importieren";
		}

		final String getIconFilePrefix() {
			return "fred_toolbar_import";
		}

		/**
		 * A second exam is required because the active exam cannot be its own source.
		 */
		public final String reasonNotEnabled(Object selection) {
			if (openPool.countExams() < 2) {
				return "Keine weitere Prüfung vorhanden.";
			}

			return null;
		}

		public final void action(Object selection) {

			// collect exams
			Object[] exams = new Object[openPool.countExams() - 1];

			int index = 0;
			// i walks the array while index walks the pool; on the active exam i is stepped back
			// so the slot is reused. Example with three exams and exam 1 active: slot 0 gets exam
			// 0, then i drops back to 0 and rises to 1 again, so slot 1 gets exam 2. If no exam is
			// active, equals never matches and the first countExams() - 1 exams are listed.
			for (int i = 0; i < exams.length; i++, index++) {
				Exam e = openPool.getExam(index);

				if (!e.equals(openPool.getActiveExam())) {
					exams[i] = e;
				} else {
					i--;
				}
			}

			JComboBox<?> box = new JComboBox<Object>(exams);

			// The combo box is the dialog's message component, so the user picks the source exam
			// inside an OK/Cancel dialog.
			int result = JOptionPane.showConfirmDialog(WindowsRegistry.getFrame(), box,
					"Quellprüfung auswählen", JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.INFORMATION_MESSAGE);

			// The selection is only used when the dialog was confirmed. JComboBox selects its first
			// item when given a non-empty array, so -1 only occurs for an empty list.
			int ind = box.getSelectedIndex();

			if (result == JOptionPane.OK_OPTION && ind >= 0) {
				Exam srcEx = (Exam) exams[ind];

				// Copies from the chosen exam into the active exam; the active exam is reloaded
				// afterwards by activate(), also after a cancel.
				openPool.importLayoutSetting(srcEx, openPool.getActiveExam(),
						preview);
			}

			// update
			activate();
		}

	}

	/**
	 * Opens a non-modal information popup explaining $$NAME$$ variables and when task variables
	 * are replaced.
	 */
	final class ShowFormattingHelp extends FredTool<Object> {

		@Override
		public final String getTooltip() {
			return "Hilfe zur Benutzung der Variablen";
		}

		@Override
		public final String getName() {
			return "Hilfe";
		}

		@Override
		final String getIconFilePrefix() {
			return "fred_toolbar_hilfe";
		}

		@Override
		public final void action(Object selection) {
			if (currentHelpDialog != null) {
				currentHelpDialog.cancelDialog();
			}

			String text = "Sie können in den Feldern auch Variablen einsetzen. Diese sind mit $$NAME DER VARIABLE$$ markiert.\n";
			text += "Beim Druck des Dokuments werden diese Variablen durch die entsprechenden Werte ersetzt. "
					+ "Zum Beispiel wird $$examName$$ durch den Namen der Prüfung ersetzt.\n Hinweis: Variablen, die sich auf Aufgaben beziehen werden nur \"Vor jeder Aufgabe\" bzw. \"Nach jeder Aufgabe\" ersetzt.";

			currentHelpDialog = GuiUtils.showInformationPopUp(
					"Variablen benutzen", text, false,
					WindowsRegistry.getFrame());
		}
	}

	/**
	 * Supplies its own toolbar component, a variable combo box plus a paste button; action() is
	 * empty because the button's listener does the pasting.
	 */
	class InsertVariable extends FredTool implements FredListener {

		private JComboBox<FredVariable> variables;

		private JButton paste;

		/**
		 * The editor whose focused text field receives pasted variables and whose focus decides
		 * whether the tool is enabled.
		 */
		private FredLayoutEditor layoutEditor;

		public InsertVariable(FredLayoutEditor layoutEditor) {
			this.layoutEditor = layoutEditor;
		}

		@Override
		public final String getTooltip() {
			return "Variable einfügen";
		}

		@Override
		public final Component createComponent() {
			JPanel varPan = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
			variables = new JComboBox<FredVariable>();

			// Registers as a pool metadata listener so the variable list is rebuilt whenever the
			// pool notifies it through actionPerformed(Object).
			openPool.addMetadataListener(this);

			updateComboBox();

			// Four icons cover the normal, rollover, disabled and pressed states.
			paste = new JButton(
					ImageLoader.getImageIcon("fred_toolbar_variable_unselect.png"));
			paste.setRolloverIcon(ImageLoader
					.getImageIcon("fred_toolbar_variable_rollover.png"));
			paste.setDisabledIcon(ImageLoader
					.getImageIcon("fred_toolbar_variable_inaktiv.png"));
			paste.setPressedIcon(ImageLoader
					.getImageIcon("fred_toolbar_variable_select.png"));
			paste.setToolTipText("Variable einfügen");
			paste.setMargin(new Insets(0, 0, 0, 0));
			paste.addActionListener(new ActionListener() {

				public final void actionPerformed(ActionEvent e) {

					// Example: a variable with key "__x" is pasted as "$$x$$".
					FredVariable selItem = (FredVariable) variables
							.getSelectedItem();

					// keys with a leading "__" are inserted without it
					String key = selItem.getKey();
					if (key.startsWith("__")) {
						key = key.substring(2);
					}

					layoutEditor.pasteIntoCurrentTextComponent("$$" + key + "$$");

				}
			});

			varPan.add(variables);
			varPan.add(paste);

			varPan.setBorder(
					new RoundedBorder(null, FredMain.BACKGROUND, null, 3, 1));
			varPan.setOpaque(false);
			// Caps the panel at its preferred size so the toolbar cannot stretch it.
			varPan.setMaximumSize(varPan.getPreferredSize());

			// Initial state only; later changes depend on the toolbar using actionComponent() and
			// reasonNotEnabled().
			paste.setEnabled(layoutEditor.hasActiveTextComponent());

			return varPan;
		}

		/**
		 * Rebuilds the combo from scratch, so variables that are no longer available disappear and
		 * none is listed twice.
		 */
		private void updateComboBox() {
			variables.removeAllItems();

			for (FredVariable fv : fredVariables.genAvailableVariables()) {
				variables.addItem(fv);
			}

			variables.validate();
		}

		@Override
		public final void action(Object selection) {

		}

		/**
		 * Checked in order: an active exam, then a focused text field, then whether the focused
		 * field's layout key allows the selected variable. A null result means enabled. If the
		 * focused field has no layout key, every variable is allowed.
		 */
		@Override
		public final String reasonNotEnabled(Object selection) {

			if (openPool.getActiveExam() == null) {
				return "Keine Prüfung aktiv.";
			} else if (!layoutEditor.hasActiveTextComponent()) {
				return "Keine Textkomponente gewählt.";
			} else {
				FredLayoutKey key = layoutEditor.getLayoutKeyInFocus();

				if (key != null) {
					FredVariable var = (FredVariable) variables
							.getSelectedItem();

					if (!key.supportsVariable(var)) {
						return "Die gewählte Variable ist in diesem Feld nicht erlaubt.";
					}
				}

				return null;
			}
		}

		/**
		 * Reports only the paste button rather than the whole panel as the tool's action
		 * component.
		 */
		@Override
		final JComponent actionComponent() {
			return paste;
		}

		public void refreshVariables() {

			updateComboBox();
		}

		/**
		 * Callback from the pool's metadata listener registration made in createComponent().
		 */
		@Override
		public void actionPerformed(Object arg0) {
			// refresh the variables

			refreshVariables();
		}
	}

}
