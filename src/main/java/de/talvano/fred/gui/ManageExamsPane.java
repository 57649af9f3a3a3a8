/*
 * Builds the exam management view: a sortable, single-selection table of the pool's exams with a
 * toolbar, and, when the blueprint feature is enabled, a table of blueprints with its own toolbar
 * below it in a vertical split. Each table's selection listener passes the selected item, or null,
 * to its toolbar's updateTools, so tool states follow the selection. A double click opens an exam
 * in the ExamPane or opens an edit dialog for a blueprint. The inner tool classes act on the
 * shared openPool and examPane fields. Blueprint events from the pool come back through a listener
 * that selects the matching row.
 */
package de.talvano.fred.gui;

import de.talvano.common.Feature;
import de.talvano.common.GenericFileLocator;
import de.talvano.common.GuiUtils;
import de.talvano.common.NaturalOrderStringComparator;
import de.talvano.common.Stuff;
import de.talvano.common.WindowsRegistry;
import de.talvano.common.actions.ActionRunner;
import de.talvano.common.gui.DialogSubmitListener;
import de.talvano.fred.FredMain;
import de.talvano.fred.export.ExportVignettes;
import de.talvano.fred.gui.metadata.ExamPropertiesDialog;
import de.talvano.fred.model.Blueprint;
import de.talvano.fred.model.BlueprintEvent;
import de.talvano.fred.model.Exam;
import de.talvano.fred.model.FredListener;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.Vignette;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableRowSorter;

import org.apache.log4j.Logger;

/**
 * Holds both tables with their models, windows and toolbars; the inner tool classes read openPool,
 * examPane and examPropDialog from here, so the constructor assigns these before building any
 * tool.
 */
public class ManageExamsPane implements ExamStepPane
{
	private	static	final	Logger						LOG	= Logger.getLogger (ManageExamsPane.class);

	/**
	 * Owning pane: its activate opens an exam, and its main frame is the parent of every dialog
	 * created here.
	 */
	ExamPane								examPane;

	/**
	 * Pool behind both table models, and the target of every add, update, duplicate and remove the
	 * tools perform.
	 */
	FredPool									openPool;

	// Table

	private	JTable								examsTable;

	/**
	 * Once the table is sorted, view rows no longer match model rows, so selectedExam converts
	 * indices through this sorter.
	 */
	private	TableRowSorter<ExamsTableModel>	examsTableSorter;
	private	ExamsTableModel					examsModel;

	// Dialog

	private	RoundedWindow						exams;

	// Toolbar

	FredToolbar<Exam>							examsToolbar;

	/**
	 * Created once in the constructor and reused for each exam; ExamProperties sets the exam on it
	 * before showing it.
	 */
	private	ExamPropertiesDialog				examPropDialog;

	// Table

	JTable										bluePrintsTable;
	/**
	 * This table has no row sorter, so its selected view row is used directly as the model row in
	 * bluePrint(row).
	 */
	BlueprintsTableModel					bluePrintsModel;

	// Dialog

	private	RoundedWindow						blueprints;

	// Toolbar

	FredToolbar<Blueprint>						bluePrintsToolbar;

	//==========================================================================
	//
	//==========================================================================

	public final	JComponent	getComponent ()
	{
		// Without the blueprint feature only the exams window is returned; the constructor still
		// builds the blueprints window, but it is never placed in the view.
		if (FredMain.checkFeature (Feature.FRED_BLUEPRINT))
		{
			final	JSplitPane	split	= new JSplitPane (JSplitPane.VERTICAL_SPLIT);

			split.setLeftComponent	(exams.getContent ());
			split.setRightComponent	(blueprints.getContent ());
			// A weight of 0.7 gives the upper exams window 70 percent of any extra height. For
			// example, 100 extra pixels go 70 to exams and 30 to blueprints.
			split.setResizeWeight (0.7);
			split.setOpaque	(false);
			split.setBorder	(BorderFactory.createEmptyBorder ());

			return split;
		}

		return exams.getContent ();
	}

	public final	void	activate ()
	{
		// Refreshes the exam tools from the current selection whenever this step is shown.
		examsToolbar.updateTools	(selectedExam ());
	}

	//##########################################################################
	//#
	//#	Konstruktor
	//#
	//##########################################################################

	public ManageExamsPane (final ExamPane examPane, final FredPool openPool)
	{
		this.examPane	= examPane;
		this.openPool	= openPool;

		examPropDialog	= new ExamPropertiesDialog (examPane.getMainFrame (), openPool);

		//==========================================================================
		//
		//==========================================================================

		examsModel			= new ExamsTableModel (openPool);
		examsTable			= new JTable (examsModel);
		// The sorter wraps the same model instance as the table, so row conversions in
		// selectedExam refer to examsModel.
		examsTableSorter	= new TableRowSorter<> (examsModel);

		examsTable.setRowSorter	(examsTableSorter);

		// Must run after the sorter exists, because it installs a comparator per column on
		// examsTableSorter.
		setColumnComparators ();

		examsTable.setSelectionMode (ListSelectionModel.SINGLE_SELECTION);

		// Every selection change, including a cleared selection, hands the current exam or null to
		// the toolbar, so tools that need an exam are enabled or disabled accordingly.
		examsTable.getSelectionModel ().addListSelectionListener (
			new ListSelectionListener ()
			{
				public void valueChanged (final ListSelectionEvent e)
				{
					examsToolbar.updateTools (selectedExam ());
				}
			});

		examsTable.addMouseListener (   new MouseAdapter () {
			public final	void	mouseClicked (final MouseEvent e)
			{
				// A click count above one is a double click; the null check skips it when no row
				// is selected.
				if (e.getClickCount () > 1 && selectedExam () != null)
					examPane.activate (selectedExam ());
			}});

		final	JScrollPane	scrollPane	=
			GuiUtils.createScrollPane (
				examsTable,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		//==========================================================================
		//
		//==========================================================================

{
		// Tools appear in the toolbar in the order they are added; the toggle list stays empty, so
		// this toolbar has no toggle tools.
		final	List<FredTool<Exam>>		common		=
			new ArrayList<> ();
		final	List<FredToggleTool<Exam>>	toggle	=
			new ArrayList<> ();

		common.add (new ChooseExam ());
		common.add (new NewExam ());
		common.add (new DuplicateExam ());
		common.add (new ExamProperties ());
		common.add (new Export ());
		common.add (new DelExam ());

		examsToolbar	= new FredToolbar<> (common, toggle);

		exams	= new RoundedWindow ("Prüfungen", scrollPane, examsToolbar.getComponent ());
}
		bluePrintsModel	= new BlueprintsTableModel (openPool);
		bluePrintsTable	= new JTable (this.bluePrintsModel);

		bluePrintsTable.setSelectionMode (ListSelectionModel.SINGLE_SELECTION);

		bluePrintsTable.getSelectionModel ().addListSelectionListener (
			new ListSelectionListener ()
			{
				public void valueChanged (final ListSelectionEvent e)
				{
					Blueprint	blueprint	= null;
					// getSelectedRow returns -1 when nothing is selected, so the toolbar then
					// receives null.
					final int row = bluePrintsTable.getSelectedRow ();
					if (0 <= row)
						blueprint	= bluePrintsModel.bluePrint (row);

					bluePrintsToolbar.updateTools (blueprint);
				}
			});

		bluePrintsTable.addMouseListener (   new MouseAdapter () {
			public final void mouseClicked (final MouseEvent e)
			{
				// Bearbeiten nur, wenn das Hauptkriterium der Blaupause im Pool existiert
				Blueprint	blueprint	= null;
				final int row = bluePrintsTable.getSelectedRow ();
				if (0 <= row)
					blueprint	= bluePrintsModel.bluePrint (row);

				// The single click that precedes a double click has already selected the row, so
				// by the second click the blueprint read above is the one under the mouse.
				if (e.getClickCount () > 1 && blueprint != null)
				{
					if (openPool.findBoundedMetadataSpec (blueprint.getMainConditionKey ()) != null)
					{
						// bp keeps the blueprint as it was before editing, so updateBlueprint can
						// replace it with the one the dialog builds on submit.
						final	Blueprint		bp			= blueprint;
						final	BluePrintDialog	dialog	=
							new BluePrintDialog (
								"Blaupause ändern", openPool, examPane.getMainFrame ());
						dialog.initBlueprint (blueprint);
						dialog.setSubListener (
							new DialogSubmitListener ()
							{
								public final	void	submitted ()
								{
									final	Blueprint	blueprint	= dialog.createBluePrint ();
									openPool.updateBlueprint (bp, blueprint);
								}});

						ActionRunner.execute (dialog);
					}
				}
			}});

		// Reacts to blueprint events from the pool by selecting the table row that holds the
		// event's blueprint. Changing the selection also fires the selection listener above, which
		// refreshes the blueprint toolbar.
		openPool.addBlueprintListener (
			new FredListener ()
			{
				public final	void	actionPerformed (final Object ev)
				{
					final	BlueprintEvent	event 		= (BlueprintEvent)ev;
					final	Blueprint		blueprint	= event.getBlueprint ();
					// An event without a blueprint leaves the current selection unchanged.
					if (blueprint != null)
					{
						// Suche zu der Blaupause die zugehört Zeile
						// und wähle sie aus

						final	BlueprintsTableModel	model	=
							(BlueprintsTableModel)bluePrintsTable.getModel ();
						// The loop compares with equals and does not stop at a match, so if
						// several rows are equal, the last one ends up selected, because
						// setSelectionInterval replaces the previous selection.
						for (int i = 0; i < model.getRowCount (); i++)
						{
							final	Blueprint	candidate	= model.bluePrint (i);
							if (candidate.equals (blueprint))
								bluePrintsTable.getSelectionModel ().setSelectionInterval (i, i);
						}
					}
				}
			});

		final JScrollPane bluePrintsScrollPane	=
			GuiUtils.createScrollPane (
				bluePrintsTable,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

{
		final List<FredTool<Blueprint>>			toolB		= new ArrayList<> ();
		final List<FredToggleTool<Blueprint>>	toggleTool	= new ArrayList<> ();

		toolB.add (new NewBluePrint ());
		toolB.add (new DuplicateBluePrint ());
		toolB.add (new BlueprintProperties ());
		toolB.add (new DelBlueprint ());
		toolB.add (new GenExamFromBlueprint ());

		bluePrintsToolbar	= new FredToolbar<Blueprint> (toolB, toggleTool);
		// Called with null so the blueprint tools start in their no-selection state; no selection
		// event fires until the user picks a row.
		bluePrintsToolbar.updateTools (null);

		blueprints =
			new RoundedWindow (
				"Blaupausen",
				bluePrintsScrollPane,
				bluePrintsToolbar.getComponent ());
}
	}

	//##########################################################################
	//#
	//#	Intern
	//#
	//##########################################################################

	final	Exam	selectedExam ()
	{
		final int	selectedRow = examsTable.getSelectedRow ();
		if (selectedRow < 0)
			return null;

		// Maps the view row to the model row. For example, if sorting moves model row 3 to the
		// top, selecting view row 0 returns the exam from model row 3.
		final	Exam	exam	= examsModel.exam (examsTableSorter.convertRowIndexToModel (selectedRow));

		return exam;
	}

	//==========================================================================
	//
	//==========================================================================

	private	void	setColumnComparators ()
	{
		// For each column, a comparator supplied by the model wins. String columns without one get
		// natural ordering, so "Exam 2" sorts before "Exam 10". Other columns get null, which
		// makes TableRowSorter fall back to its default comparison.
		for (int c = 0; c < examsModel.getColumnCount (); c++)
		{
			Comparator<?>	cp	= examsModel.getIndividualColumnComparator (c);
			if (cp == null && examsModel.getColumnClass (c).equals (String.class))
				cp	= NaturalOrderStringComparator.INSTANCE;
			examsTableSorter.setComparator (c, cp);
		}
	}

	//##########################################################################
	//#
	//#	Toolleisten
	//#		Blaupausen
	//#
	//##########################################################################

	//==========================================================================
	//#
	//#	eigentliche Implementierung
	//#
	//==========================================================================

	final class	NewBluePrint extends FredTool<Blueprint>
	{
		public final	String	getTooltip ()
		{
			return "Neue Blaupause anlegen";
		}

		public final	String	getName ()
		{
			return "Blaupause";
		}

		public final	String	getIconFilePrefix ()
		{
			return "fred_toolbar_neu";
		}

		/**
		 * The selected blueprint is not used: the dialog opens without initBlueprint, and on
		 * submit the blueprint it builds is added to the pool as a new one.
		 */
		public final	void	action (final Blueprint bluePrint)
		{
			final	BluePrintDialog	dialog	=
				new BluePrintDialog (
					"Neue Blaupause anlegen", openPool, examPane.getMainFrame ());
			dialog.setSubListener (		new DialogSubmitListener ()
			{
				public final	void	submitted ()
				{
					final	Blueprint bp	= dialog.createBluePrint ();

					openPool.addBluePrint (bp);

				} });

			ActionRunner.execute (dialog);
		}
	}

	final class	DuplicateBluePrint extends FredTool<Blueprint>
	{
		public final	String	getTooltip ()
		{
			return "Blaupause duplizieren";
		}

		public final	String	getName ()
		{
			return "Blaupause";
		}

		public final	String	getIconFilePrefix ()
		{
			return "fred_toolbar_duplizieren";
		}

		public	final	void	action (final Blueprint blueprint)
		{
			// The copy is added as a separate blueprint, and the original stays in the pool.
			final Blueprint copy = blueprint.createCopy ();

			openPool.addBluePrint (copy);
		}

		/**
		 * A null result enables the tool, and a message disables it and serves as the reason. The
		 * null check comes first so that getMainConditionKey is never called on null.
		 * BlueprintProperties and GenExamFromBlueprint apply the same two checks.
		 */
		public	final	String	reasonNotEnabled (final Blueprint blueprint)
		{
			if (blueprint == null)
				return "Nichts ausgewählt";
			else if (openPool.findBoundedMetadataSpec (blueprint.getMainConditionKey ()) == null)
				return "Im Pool gibt es keine passende Eigenschaft zu dem Hauptkriterium der Blaupause: " + blueprint.getMainConditionKey ();

			return null;
		}
	}

	final class	BlueprintProperties extends FredTool<Blueprint>
	{
		public final	String	getTooltip ()
		{
			return "Blaupause ändern";
		}

		public final	String	getName ()
		{
			return "Blaupause";
		}

		public final	String	getIconFilePrefix ()
		{
			return "fred_toolbar_edit";
		}

		public final	void	action (final Blueprint blueprint)
		{
			final	BluePrintDialog	dialog	=
				new BluePrintDialog (
					"Blaupause ändern", openPool, examPane.getMainFrame ());
			// The dialog is filled from the selected blueprint; on submit, a new blueprint built
			// from its fields replaces the selected one in the pool.
			dialog.initBlueprint (blueprint);
			dialog.setSubListener (
				new DialogSubmitListener ()
				{
					public final	void	submitted ()
					{
						final	Blueprint	bp	= dialog.createBluePrint ();

						openPool.updateBlueprint (blueprint, bp);
					}});

			ActionRunner.execute (dialog);
		}

		public	final	String	reasonNotEnabled (final Blueprint blueprint)
		{
			if (blueprint == null)
				return "Nichts ausgewählt";
			else if (openPool.findBoundedMetadataSpec (blueprint.getMainConditionKey ()) == null)
				return "Im Pool gibt es keine passende Eigenschaft zu dem Hauptkriterium der Blaupause: " + blueprint.getMainConditionKey ();

			return null;
		}
	}

	final class	DelBlueprint extends FredTool<Blueprint>
	{
		public final	String	getTooltip ()
		{
			return "Blaupause löschen";
		}

		public final	String	getName ()
		{
			return "Löschen";
		}

		public final	String	getIconFilePrefix ()
		{
			return "fred_toolbar_loeschen";
		}

		public final	void	action (final Blueprint blueprint)
		{
			openPool.removeBlueprint (blueprint);
		}

		public	final	String	reasonNotEnabled (final Blueprint blueprint)
		{
			// Unlike duplicate, edit and generate, no main-condition check is made here, so a
			// blueprint can be deleted even when the pool has no matching property for it.
			final	String	s	= noValueReason (true);
			if (s != null)
				return s;
			return null;
		}
	}

	final class	GenExamFromBlueprint extends FredTool<Blueprint>
	{
		public final	String	getTooltip ()
		{
			return "Neue Prüfung aus Blaupause anlegen";
		}

		public final	String	getName ()
		{
			return "Blaupause";
		}

		public final	String	getIconFilePrefix ()
		{
			return "fred_toolbar_blueprint";
		}

		public final	void	action (final Blueprint blueprintOld)
		{
			final GenerateFromBlueprintDialog dialog =
				new GenerateFromBlueprintDialog (openPool, examPane.getMainFrame ());

			// Code after setVisible reads the dialog's fields, so it expects the dialog to be
			// closed by then; a non-null newExam is opened at once in the exam pane.
			dialog.initBlueprint (blueprintOld);

			dialog.setVisible (true);

			if (dialog.newExam != null)
				examPane.activate (dialog.newExam);

			// Blaupause ggf. anpassen?
			final	Blueprint	blueprintNew	= dialog.createBluePrint ();

			if (! blueprintOld.equals (blueprintNew))
			{
				if	(GuiUtils.askForConfirmation (
						"Bestehnde Blaupause überschreiben",
						"Sie haben die Werte der Blaupase geändert. Sollen diese neuen Werte in die bestehende Blaupause ("
					+	blueprintOld.getName () + ") übernommen werden?"))
				{
					openPool.updateBlueprint (blueprintOld, blueprintNew);
				}
			}
		}

		public	final	String	reasonNotEnabled (final Blueprint blueprint)
		{
			if (blueprint == null)
				return "Nichts ausgewählt";
			else if (openPool.findBoundedMetadataSpec (blueprint.getMainConditionKey ()) == null)
				return "Im Pool gibt es keine passende Eigenschaft zu dem Hauptkriterium der Blaupause: " + blueprint.getMainConditionKey ();

			return null;
		}
	}

	//##########################################################################
	//#
	//#	Toolleisten
	//#		Prüfungen
	//#
	//##########################################################################

	//==========================================================================
	//#
	//#	eigentliche Implementierung
	//#
	//==========================================================================

	final class	ChooseExam extends FredTool<Exam>
	{
		public final	String	getTooltip ()
		{
			return "Gewählte Prüfung aktivieren";
		}

		final	String	getIconFilePrefix ()
		{
			return "fred_toolbar_pruefaktivieren";
		}

		public final	void	action (final Exam exam)
		{
			// Reads the table selection again through selectedExam instead of using the exam
			// parameter.
			examPane.activate (selectedExam ());
		}

		public	final	String	reasonNotEnabled (final Exam exam)
		{
			return noValueReason (true);
		}
	}

	final class	NewExam extends FredTool<Exam>
	{
		public final	String	getTooltip ()
		{
			return "Neue Prüfung anlegen";
		}

		public final	String	getName ()
		{
			return "Neu";
		}

		public final	String	getIconFilePrefix ()
		{
			return "fred_toolbar_neu";
		}

		public final	void	action (final Exam pe)
		{
			// getNewExam is read after setVisible returns; a null result leaves the active exam
			// unchanged.
			final CreateExamDialog ced = new CreateExamDialog (examPane.getMainFrame (), openPool);
			ced.setVisible (true);
			final	Exam	newExam	= ced.getNewExam ();
			if (newExam != null)
				examPane.activate (newExam);
		}
	}

	final class	DuplicateExam extends FredTool<Exam>
	{
		public final	String	getTooltip ()
		{
			return "Kopie der Prüfung erstellen";
		}

		public final	String	getName ()
		{
			return "Kopieren";
		}

		public final	String	getIconFilePrefix ()
		{
			return "fred_toolbar_duplizieren";
		}

		public final	void	action (final Exam exam)
		{
			// Stays false unless the exam is finalized, at least one of its vignettes has a newer
			// version in the pool, and the user answers Yes. The result is passed to
			// duplicateExam.
			boolean	copyRuntimeState	= false;

			final List<Vignette>	vignettesWithNewerVersion	= FredPool.findVignettesWithNewerVersion (exam);

			if	( exam.isFinalized ()
				&&vignettesWithNewerVersion.size () > 0)
			{
				// Lists the affected vignette names as HTML; each name goes through htmlEscape, so
				// characters such as < show as text.
				final StringBuilder html = new StringBuilder ();

				html.append ("<html>");
				html.append ("<p>Folgende Aufgaben dieser Prüfung haben im Pool eine neuere Version:</p>");
				html.append ("<ul>");

				for (final Vignette vignette : vignettesWithNewerVersion)
					html.append ("<li>")
						.append (Stuff.htmlEscape (vignette.getName ()))
						.append ("</li>");

				html.append ("</ul>");
				html.append ("<b>Sollen diese Aufgaben in der Prüfung, die beim Duplizieren erstellt wird, auf diese neuen Versionsstände aktualisiert werden?</b><br>");
				html.append ("</html>");

				// The editor pane is made transparent and read-only so it appears as plain message
				// content inside the confirm dialog.
				final JEditorPane pane = GuiUtils.createHtmlEditorPane (html.toString ());

				pane.setOpaque (false);
				pane.setEditable (false);

				// Only the Yes button yields true; No or closing the dialog keeps false.
				copyRuntimeState		=
						 JOptionPane.YES_OPTION
					==	JOptionPane.showConfirmDialog (
							WindowsRegistry.getFrame (), pane, "Aufgaben beim Duplizieren auf neue Versionen aktualisieren", JOptionPane.YES_NO_OPTION);
			}

			openPool.duplicateExam (exam, copyRuntimeState);
		}

		public	final	String	reasonNotEnabled (final Exam exam)
		{
			final	String	s	= noValueReason (true);
			if (s != null)
				return s;
			return null;
		}
	}

	final class	DelExam extends FredTool<Exam>
	{
		public final	String	getTooltip ()
		{
			return "Prüfung löschen";
		}

		public final	String	getName ()
		{
			return "Löschen";
		}

		public final	String	getIconFilePrefix ()
		{
			return "fred_toolbar_loeschen";
		}

		public final	void	action (final Exam exam)
		{
			openPool.removeExam (exam);
		}

		public	final	String	reasonNotEnabled (final Exam exam)
		{
			final	String	s	= noValueReason (true);
			if (s != null)
				return s;
			return null;
		}
	}

	final class	ExamProperties extends FredTool<Exam>
	{
		public final	String	getTooltip ()
		{
			return "Eigenschaften der Prüfung bearbeiten";
		}

		public final	String	getName ()
		{
			return "Eigenschaften";
		}

		public final	String	getIconFilePrefix ()
		{
			return "fred_toolbar_eigenschaft";
		}

		public final	void	action (final Exam exam)
		{
			// The shared dialog is pointed at the chosen exam each time before it is shown.
			examPropDialog.setExam (exam);
			examPropDialog.setVisible (true);
		}

		public	final	String	reasonNotEnabled (final Exam exam)
		{
			return noValueReason (true);
		}
	}

	//----------------------------------------------------------------------
	//
	//----------------------------------------------------------------------


	final class	Export extends FredTool<Exam>
	{
		public final	String	getTooltip ()
		{
			return "Aufgaben dieser Prüfung exportieren";
		}

		public final	String	getName ()
		{
			return "Export";
		}

		public final	String	getIconFilePrefix ()
		{
			return "fred_toolbar_export";
		}

		public	final	void	action (final Exam exam)
		{
			// Offers a save dialog for xml files whose suggested name is the normalized exam name
			// plus ".xml".
			final FredExamExportFileLocator fseel =
				new FredExamExportFileLocator (
					GenericFileLocator.FileLocatorType.SAVE_FILE, "xml",
					Stuff.normalizeFilename (exam.getName ()) + ".xml",
						"export.vignettes");

			fseel.selectNewFile ();

			// A null filename means no file was chosen, and nothing is exported.
			final String filename = fseel.getFilename ();

			if (filename != null)
			{
				// Walks the exam's vignettes by index, works on the result of copyVignette for
				// each, and leaves out headings, so only task vignettes are passed to the
				// exporter.
				final List<Vignette> vignettesWithoutHeadings = new ArrayList<Vignette> ();

				for (int i = 0; i < exam.countVignettes (); i++)
				{
					final Vignette vignette = exam.getVignette (i).copyVignette ();

					if (! vignette.isHeading ())
						vignettesWithoutHeadings.add (vignette);
				}

				final ExportVignettes export = new ExportVignettes ();

				try
				{
					// If init throws, the error is logged, shown in a message dialog, and the
					// method returns before the export action is run; otherwise ActionRunner
					// executes the prepared export.
					export.init (filename, vignettesWithoutHeadings);
				}
				catch (final IOException e)
				{
					LOG.error (e);
					JOptionPane.showMessageDialog (
						WindowsRegistry.getFrame (), "Export fehlgeschlagen: " + e.getMessage (), "Export", JOptionPane.ERROR_MESSAGE);
					return;
				}

				ActionRunner.executeAction (export);
			}
		}

		public	final	String	reasonNotEnabled (final Exam exam)
		{
			return noValueReason (true);
		}
	}
}
