/*
 * Runs a step-by-step import of vignettes, which are tasks holding one or more questions, into a
 * FredPool. The inner step classes all read and write one shared ImportFredQuestionsState: the
 * source, the text format, the file, the encoding, the parsed vignettes, the importer, the round
 * method and the metadata choice. gotoNextStep picks the next step by comparing currentStep
 * against the step instances held in fields. The order is choose source, then text settings for
 * TXT or clipboard, then file selection except for the clipboard, then rounding if any points do
 * not fit the pool, then the preview, then for XML a metadata choice, and last the metadata
 * editing. Parsing happens in the actions returned when leaving the text settings step or the file
 * step. The action from configureAction then rounds points and writes the vignettes into the pool.
 */
package de.talvano.fred.gui;

import com.thoughtworks.xstream.io.StreamException;
import com.thoughtworks.xstream.mapper.CannotResolveClassException;

import de.talvano.common.GenericFileLocator;
import de.talvano.common.GuiUtils;
import de.talvano.common.ImportException;
import de.talvano.common.Intl;
import de.talvano.common.PointsInterval;
import de.talvano.common.RoundMethod;
import de.talvano.common.Stuff;
import de.talvano.common.TextEncoding;
import de.talvano.common.actions.AbstractAction;
import de.talvano.common.actions.ExecutionFailedException;
import de.talvano.common.actions.PopupExecutionFailedException;
import de.talvano.common.gui.components.TextEncodingChooser;
import de.talvano.common.wizard.AbstractWizardStep;
import de.talvano.common.wizard.WizardState;
import de.talvano.fred.FredMain;
import de.talvano.fred.export.FredImporter;
import de.talvano.fred.export.FredKlausImporter;
import de.talvano.fred.export.FredPsavImporter;
import de.talvano.fred.export.FredPslvImporter;
import de.talvano.fred.export.FredSimpleTextImporter;
import de.talvano.fred.export.FredXmlImporter;
import de.talvano.fred.gui.metadata.MetaDataPanel;
import de.talvano.fred.model.FredAnswer;
import de.talvano.fred.model.FredFreetextQuestion;
import de.talvano.fred.model.FredMcQuestion;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.FredQuestion;
import de.talvano.fred.model.FredQuestionType;
import de.talvano.fred.model.Vignette;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

/**
 * The wizard-based import GUI.
 */
public final class ImportVignettesWizard extends FredWizard {

	/**
	 * Each step is created once and reused, so gotoNextStep can compare currentStep against these
	 * fields by identity; chooseSource is instead created on the first call to gotoFirstStep.
	 */
	private SelectInputFile selectInputFile = new SelectInputFile();
	private TextImportConfig textImportConfig = new TextImportConfig();
	private ChooseSource chooseSource;
	private ImportPreview importPreview = new ImportPreview();
	private TellMetadata tellMetaStep = new TellMetadata();
	private AskMetadata askWhichMetadata = new AskMetadata();
	private DecideRounding decideRounding = new DecideRounding();

	/**
	 * C'tor.
	 * 
	 * @param parent
	 *            The parent frame.
	 * @param pool
	 *            The pool to import into.
	 */
	public ImportVignettesWizard(JFrame parent, FredPool pool) {
		super(parent, "Aufgaben importieren", pool);
	}

	public final String getName() {
		return "Aufgaben importieren";
	}

	public final AbstractAction configureAction() {
		// On finish, the pool first receives the importer's required metadata. A source that
		// carries its own metadata adds each vignette as it is and returns, skipping metadata
		// filtering, rounding and importVignettes. Otherwise the vignettes' metadata is cut down,
		// points are rounded if a round method was chosen, and pool.importVignettes gets the
		// vignettes, the metadata edited in TellMetadata and the importer.
		return new AbstractAction() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			public final void execute() throws ExecutionFailedException {
				// add to pool
				pool.ensureMetadata(((ImportFredQuestionsState) state).importer.requiredMetadata());

				// import the same metadata as in imported file?
				if (((ImportFredQuestionsState) state).source.hasMetadata()) {
					for (Vignette v : ((ImportFredQuestionsState) state).vignettes) {
						pool.addVignette(v, null, null);
					}

					return;
				}

				// select new metadata or import?
				if (((ImportFredQuestionsState) state).selectNewMetadata) {
					// An empty key list makes each vignette drop all of its metadata, so only the
					// values entered in TellMetadata apply; the else branch keeps only keys the
					// pool already knows.
					retainMetada(((ImportFredQuestionsState) state).vignettes, new ArrayList());
				} else {
					retainMetada(((ImportFredQuestionsState) state).vignettes, pool.getMetadataKeys());
				}

				// perform rounding if needed
				if (((ImportFredQuestionsState) state).roundMethod != null) {
					// Only points that the pool interval rejects are rounded. The result is
					// written back only to multiple choice questions and FREE questions, so a
					// question of any other type keeps its points.
					PointsInterval in = pool.getPointsInterval();
					for (Vignette v : ((ImportFredQuestionsState) state).vignettes) {
						for (int i = 0; i < v.countQuestions(); i++) {
							FredQuestion q = v.getQuestion(i);
							int points = q.getPoints();
							if (!in.allowThreeDecimal(points)) {
								points = roundPointsAsThreeDecimal(points,
										((ImportFredQuestionsState) state).roundMethod);
							}

							if (q.isMc()) {
								FredMcQuestion mq = (FredMcQuestion) q;
								mq.setPointsAsThreeDecimal(points);
							}

							if (q.getType() == FredQuestionType.FREE) {
								FredFreetextQuestion fq = (FredFreetextQuestion) q;
								fq.setPointsAsThreeDecimal(points);
							}
						}
					}
				}

				// add vignettes
				pool.importVignettes(((ImportFredQuestionsState) state).vignettes,
						((ImportFredQuestionsState) state).getMetadata(), ((ImportFredQuestionsState) state).importer);
			}

			/**
			 * Retain only required metadata.
			 * 
			 * @param vs
			 *            The vignettes.
			 * @param m
			 *            Keys to retain
			 */
			private void retainMetada(List<Vignette> vs, List<String> m) {
				// Changes the vignettes in place; callers rely on this because the same list is
				// passed on to the pool afterwards.
				for (Vignette v : vs) {
					v.retainMetadata(m);
				}
			}

			public final String getName() {
				return ImportVignettesWizard.this.getName();
			}

			public final int progressDialogLevel() {
				return 0;
			}
		};
	}

	/**
	 * Round question points as three decimals.
	 * 
	 * @param points
	 *            The points to round.
	 * @param rm
	 *            The method to use.
	 * @return The rounded number.
	 */
	private int roundPointsAsThreeDecimal(int points, RoundMethod rm) {
		// Divides by the interval value, applies the chosen rounding and multiplies back, so the
		// result is a multiple of that value. With points 1200 and value 500 the quotient is 2.4:
		// NORMAL gives 1000, UP gives 1500, and the final branch gives 1000. Any method other than
		// NORMAL or UP takes the floor branch.
		PointsInterval in = pool.getPointsInterval();
		int res = 0;
		if (rm == RoundMethod.NORMAL) {
			// Math.round rounds a half upward: 1250 with value 500 gives the quotient 2.5, which
			// becomes 3, so the result is 1500.
			res = (int) Math.round(points / (double) in.value) * in.value;
		} else if (rm == RoundMethod.UP) {
			res = (int) Math.ceil(points / (double) in.value) * in.value;
		} else {
			res = (int) Math.floor(points / (double) in.value) * in.value;
		}
		return res;
	}

	protected final boolean nextButtonEnabled() {
		// Next is enabled exactly when Finish is not, so on the last step only Finish can be
		// pressed.
		return !finishable();
	}

	protected final boolean finishButtonEnabled() {
		return finishable();
	}

	/**
	 * Can wizard be finished?
	 */
	private boolean finishable() {
		// The wizard can finish either on the metadata step or already on the preview when the
		// source brings its own metadata; gotoNextStep offers no step after the preview in that
		// case.
		return (currentStep == tellMetaStep)
				|| (currentStep == importPreview && ((ImportFredQuestionsState) state).source.hasMetadata());
	}

	protected final AbstractWizardStep gotoFirstStep() {
		// Lazy creation keeps the same ChooseSource instance when the first step is requested
		// again, so the chosen radio button is preserved.
		if (chooseSource == null) {
			chooseSource = new ChooseSource();
		}
		return chooseSource;
	}

	protected final AbstractWizardStep gotoNextStep() {
		// after choose source: select input file
		if (currentStep == chooseSource) {

			// simple text import -> config
			if (((ImportFredQuestionsState) state).source == ImportFredQuestionsState.TXT
					|| ((ImportFredQuestionsState) state).source == ImportFredQuestionsState.CLIPBOARD) {
				// Both text-based sources need the format choice before anything can be parsed.
				return textImportConfig;

			} else {
				return selectInputFile;
			}
			// after simple text import config
		} else if (currentStep == textImportConfig) {
			// The clipboard has no file to pick; its text is parsed by the action returned from
			// TextImportConfig, and the wizard goes straight to the preview.
			if (((ImportFredQuestionsState) state).source == ImportFredQuestionsState.CLIPBOARD) {
				return importPreview;
			} else {
				return selectInputFile;
			}
			// after select input file step: test if two decimals are OK
		} else if (currentStep == selectInputFile) {
			// Scans every question of the parsed vignettes and stops at the first one whose points
			// the pool interval rejects. Clipboard imports reach the preview from the text
			// settings step, so this check runs only for file-based sources.
			boolean twoDecimalsOK = true;
			for (Vignette v : ((ImportFredQuestionsState) state).vignettes) {
				for (int i = 0; i < v.countQuestions(); i++) {
					FredQuestion q = v.getQuestion(i);
					if (!pool.getPointsInterval().allowThreeDecimal(q.getPoints())) {
						twoDecimalsOK = false;
						break;
					}
				}
				if (!twoDecimalsOK) {
					break;
				}
			}

			// not ok: decide how to round
			if (!twoDecimalsOK) {
				// At least one question does not fit the interval, so the user must choose a round
				// method before the preview, which then shows old and new points.
				return decideRounding;
				// two decimals OK
			} else {
				return importPreview;
			}
			// after decide rounding: preview 
		} else if (currentStep == decideRounding) {
			return importPreview;
			// after import preview: ask for metadata
		} else if (currentStep == importPreview) {
			// XML import: allow user to choose metadata
			if (((ImportFredQuestionsState) state).source == ImportFredQuestionsState.XML) {
				// Only XML imports get the choice between keeping and replacing metadata;
				// AskMetadata then leads to TellMetadata.
				return askWhichMetadata;
				// all other imports: don't import any metadata -> show it
			} else if (!((ImportFredQuestionsState) state).source.hasMetadata()) {
				// A source without metadata always goes to the editing step. A source with
				// metadata that is not XML falls through to null, and finishable already allows
				// finishing on the preview.
				return tellMetaStep;
			}
			// after ask metadata step: tell metadata step
		} else if (currentStep == askWhichMetadata) {
			return tellMetaStep;
		}
		// Null means there is no further step.
		return null;
	}

	protected final WizardState createInitialState() {
		return new ImportFredQuestionsState();
	}

	/**
	 * Let user decide how to round.
	 */
	final class DecideRounding extends FredWizardStep<ImportFredQuestionsState> {

		/**
		 * Filled from RoundMethod.getAll(); JComboBox selects the first added item, so that method
		 * is the default.
		 */
		private JComboBox<RoundMethod> roundBox;

		protected final JComponent createContent() {
			roundBox = new JComboBox<RoundMethod>();
			for (RoundMethod rm : RoundMethod.getAll()) {
				roundBox.addItem(rm);
			}

			JLabel label = new JLabel("<html><p>Die Aufgaben, die Sie importieren möchten, haben Punktzahlen, die nicht" + "<br> zur aktuellen Punktegenauigkeit Ihres Aufgabenpools passen ("
					+ pool.getPointsInterval() + ")." + "<br><br>" + "Wählen Sie bitte nun die Rundungsmethode aus, mit der die Punkte auf die"
					+ "<br> " + "Punktegenauigkeit des Aufgabenpools gerundet werden sollen.</p></html>");
			JPanel p = new JPanel(new MigLayout());

			p.add(label, new CC().span(2).gapBottom("10").wrap());
			p.add(new JLabel("Rundungsmethode"), new CC().gapAfter("5"));
			p.add(roundBox, new CC().spanX().wrap());
			return p;
		}

		public final String getTitle() {
			return "Punktegenauigkeit ausgleichen";
		}

		public final String reasonNotProceed() {
			return null;
		}

		public final AbstractAction updateStateAndConfigureActionOnNext() {
			// The chosen method is used both by the preview, to show rounded points, and by the
			// finishing action, to apply them.
			state.roundMethod = (RoundMethod) roundBox.getSelectedItem();
			return null;
		}
	}

	/**
	 * Wizard content where metadata is edited.
	 */
	final class TellMetadata extends FredWizardStep<ImportFredQuestionsState> {

		private MetaDataPanel metaP;

		/**
		 * With new metadata chosen, an empty list is passed so the panel starts blank rather than
		 * showing the imported values.
		 */
		public final void entered() {
			super.enter();
			if (!state.selectNewMetadata) {
				metaP.fillFields(state.vignettes);
			} else {
				metaP.fillFields(new ArrayList<Vignette>());
			}
		}

		protected final JComponent createContent() {
			if (metaP == null) {
				metaP = new MetaDataPanel(pool, MetaDataPanel.Mode.ONLY_EDITABLE, false);
			}
			return metaP.createComponent();
		}

		public final String getTitle() {
			return "Eigenschaften festlegen";
		}

		public final String reasonNotProceed() {
			return null;
		}

		public final AbstractAction updateStateAndConfigureActionOnNext() {
			// These values come back through state.getMetadata() when configureAction calls
			// importVignettes.
			state.setMetadata(metaP.createValues());
			return null;
		}
	}

	/**
	 * Wizard content where configuration of simple text import is done.
	 */
	final class TextImportConfig extends FredWizardStep<ImportFredQuestionsState> {

		private JPanel p;
		private JRadioButton complex;

		/**
		 * The panel is built once and reused when the step is shown again, so the previous format
		 * choice survives going back.
		 */
		protected final JComponent createContent() {
			if (p == null) {
				p = new JPanel(new GridLayout(3, 1));

				complex = new JRadioButton("Format 1: Sowohl Einzelaufgaben als auch komplexe Aufgaben");
				JRadioButton simple = new JRadioButton("Format 2: Nur Einzelaufgaben");
				
				JPanel p1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
				JPanel p2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
				JPanel p3 = new JPanel(new FlowLayout(FlowLayout.LEFT));
				
				p1.add(new JLabel("Wählen Sie bitte aus, in welchem Format Sie Aufgaben importieren möchten."));
				p1.add(GuiUtils.createHelpButton(
						"Erläuterung zum Importformat",
						"<html><h2>Hinweis zum Import von Aufgaben aus " + "Textdateien</h2>"
								+ "<p>Es gibt zwei verschiedene Dateiformate für "
								+ "den Import aus Textdateien:</p><p>"
								+ "<b>Format 1: Sowohl Einzelaufgaben als auch komplexe Aufgaben importieren</b><br>"
								+ "Aufgaben sind durch zwei Leerzeilen getrennt, " +
										"Fragen innerhalb von Aufgaben sind durch eine Leerzeile getrennt, " +
										"der Fragetext steht in der ersten Zeile, die Antwortoptionen in den Folgezeilen."
								+ "<p><b>Format 2: Nur Einzelaufgaben importieren</b><br>"
								+ "Aufgaben sind durch eine Leerzeile getrennt, " +
										"Der Fragetext steht in der ersten Zeile, die Antwortoptionen in den Folgezeilen." +
										"<p>" +
										"<b>Wahre Antwortoptionen</b><br>" +
										"Steht an irgendeiner Stelle in einer Antwortoption " +
										"ein [X], so wird dieses herausgeschnitten und " +
										"die Antwortoption als wahr markiert." +
										"<p>" +
										"<b>Musterlösung (bei Freitextfragen)</b><br>" +
										"Eine Freitextfrage besteht aus einer einzelnen Zeile. " +
										"Folgt eine zweite Zeile, so wird diese als Musterlösung übernommen.</html>"));
				p2.add(complex);
				p2.add(GuiUtils.createHelpButton(
						"Beispiel",
						"<html><h2>Beispiel für Format 1: Sowohl Einzelaufgaben als auch komplexe Aufgaben</h2>"
								+ "Drei Aufgaben: eine einzelne MC-Aufgabe, eine " +
										"komplexe Aufgabe mit drei Fragen (eine MC, eine Freitext, eine MC), " +
										"am Schluss eine einfache MC-Aufgabe.<br>" + "Das Format der Textdatei wäre zum Beispiel so:<pre>"
								+ "Wo geht die Sonne auf?\n" + "Im Osten[X]\n" + "Im Westen\n" + "Im Süden\n" + "Im Norden\n" + "\n" + "\n" + "Was ergibt 3 + 5?\n"
								+ "Vier\n" + "Sieben\n" + "[X]Acht\n" + "Neun\n" + "\n" + "Definieren Sie den folgenden Begriff: Zweite Ableitung\n" + "\n"
								+ "Welcher Ausdruck ist nicht numerisch?\n" + "55348\n" + "342B3[X]\n" + "6633\n" + "\n" + "\n" + "Was umkreist die Erde?\n"
								+ "Die Sonne\n" + "Der Mo[X]nd\n" + "Die Sterne</pre>"));
				
				
				p3.add(simple);
				p3.add(GuiUtils.createHelpButton(
						"Beispiel",
						"<html><h2>Format 2: Nur Einzelaufgaben</h2>"
								+ "Drei Aufgaben: eine MC-Aufgabe, eine " +
										"Freitext-Aufgabe mit Musterlösung, " +
										"am Schluss eine MC-Aufgabe:<br>" + "Das Format der Textdatei wäre zum Beispiel so:<pre>"
								+ "Wo geht die Sonne auf?\n" + "Im Osten[X]\n" + "Im Westen\n" + "Im Süden\n" + "Im Norden\n" + "\n" 
								+ "Definieren Sie den folgenden Begriff: Zweite Ableitung\n" + "Krümmung bzw. Steigung der Steigung\n" + "\n"
								+ "Was umkreist die Erde?\n"
								+ "Die Sonne\n" + "Der Mo[X]nd\n" + "Die Sterne</pre>"));
				p.add(p1);
				p.add(p2);
				p.add(p3);

				ButtonGroup group = new ButtonGroup();
				group.add(complex);
				group.add(simple);
				// The simple format is the default.
				simple.setSelected(true);
			}
			return p;
		}

		public final String getTitle() {
			return "Einstellungen für den Import";
		}

		public final String reasonNotProceed() {
			return null;
		}

		public final AbstractAction updateStateAndConfigureActionOnNext() {

			// The format must be stored before the clipboard action runs, because that action
			// reads state.textFormat when creating the importer.
			state.textFormat = complex.isSelected() ? ImportFredQuestionsState.TextFormat.COMPLEX
					: ImportFredQuestionsState.TextFormat.SIMPLE;

			// Only the clipboard is parsed here; for TXT the file step parses later, so null is
			// returned and no action runs.
			if (state.source == ImportFredQuestionsState.CLIPBOARD) {
				return new AbstractAction() {
					public final void execute() throws ExecutionFailedException {
						try {
							String title = "Importiere Fragen";
							fireProgress(10, title, "Lese Fragen ein");

							// An empty clipboard yields no flavors, so selectBestTextFlavor
							// returns null and the import fails with a message instead of a null
							// access.
							Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
							Transferable contents = clipboard.getContents(null);
							DataFlavor[] flavors = contents == null ? new DataFlavor[0] : contents.getTransferDataFlavors();
							DataFlavor f = DataFlavor.selectBestTextFlavor(flavors);
							if (f == null) {
								throw new ImportException("Zwischenablage konnte nicht verwendet werden");
							} else {
								try {
									// Both flavor exceptions are turned into ImportException,
									// which the outer catch then wraps in ExecutionFailedException
									// with its message.
									Object obj = contents.getTransferData(f);
									if (obj == null) {
										throw new ImportException("Zwischenablage enthält keine Fragen");
									} else {
										String data = obj.toString();
										// Rejects data whose toString gives a java.io class name,
										// as a reader or stream object does, instead of the
										// clipboard text.
										if (data.startsWith("java.io")) {
											// such charsequences are not fine
											throw new ImportException("Zwischenablage enthält keine Fragen");
										}
										// The format choice becomes the boolean that switches the
										// parser between complex and simple vignettes.
										FredSimpleTextImporter imp = new FredSimpleTextImporter(data,
												pool.getUser(),
												state.textFormat == (ImportFredQuestionsState.TextFormat.COMPLEX));

										// Passing this action lets the parser report progress; the
										// parsed vignettes and the importer are kept for the later
										// steps and for finishing.
										state.vignettes = imp.parse(this);
										state.importer = imp;
									}
								} catch (UnsupportedFlavorException e) {
									throw new ImportException("Zwischenablage konnte nicht verwendet werden");
								} catch (IOException e) {
									throw new ImportException("Zwischenablage konnte nicht gelesen werden");
								}
							}

						} catch (ImportException e) {
							throw new ExecutionFailedException(e.getMessage(), e);
						}
					}

					public final String getName() {
						return "Importiere Fragen";
					}

					public final int progressDialogLevel() {
						return 1;
					}
				};
			} else {
				return null;
			}
		}
	}

	/**
	 * Ask which metadata to select.
	 */
	final class AskMetadata extends FredWizardStep<ImportFredQuestionsState> {

		private JPanel p;
		private JRadioButton choose;
		private JRadioButton importMetadata;

		protected final JComponent createContent() {
			if (p == null) {
				p = new JPanel(new GridLayout(2, 1));
				ButtonGroup group = new ButtonGroup();
				choose = new JRadioButton("Eigenschaften verwerfen und neue vergeben");
				importMetadata = new JRadioButton("Eigenschaften erhalten");
				group.add(choose);
				group.add(importMetadata);
				p.add(choose);
				p.add(importMetadata);

				// Both buttons update the shared flag on every click and refresh the buttons,
				// since reasonNotProceed depends on which button is selected.
				choose.addActionListener(new ActionListener() {
					public final void actionPerformed(ActionEvent e) {
						state.selectNewMetadata = choose.isSelected();
						updateButtons();
					}
				});

				importMetadata.addActionListener(new ActionListener() {
					public final void actionPerformed(ActionEvent e) {
						state.selectNewMetadata = choose.isSelected();
						updateButtons();
					}
				});

				// Replacing metadata is the default, matching a flag that TellMetadata and
				// configureAction read.
				choose.setSelected(true);
			}
			return p;
		}

		public final String getTitle() {
			return "Vergabe der Eigenschaften wählen";
		}

		public final void entered() {
			super.entered();
			updateButtons();
		}

		public final String reasonNotProceed() {
			// Keeping metadata is allowed only if every key used by any vignette already exists in
			// the pool.
			if (importMetadata.isSelected()) {
				// Collects distinct keys across all vignettes, keeping the order in which they are
				// first seen.
				ArrayList<String> importKeys = new ArrayList<String>();
				for (Vignette v : state.vignettes) {
					Set<String> s = v.getMetadataKeys();
					for (String key : s) {
						if (!importKeys.contains(key)) {
							importKeys.add(key);
						}
					}
				}

				// Whatever remains is unknown to the pool. For unknown keys a and b the message
				// contains (|a|b|), and the step cannot proceed.
				importKeys.removeAll(pool.getMetadataKeys());
				if (importKeys.size() > 0) {
					StringBuffer message = new StringBuffer(
							"Die Eigenschaften sind nicht kompatibel. Folgende Eigenschaften sind in diesem Pool nicht bekannt:\n ");
					message.append("(|");
					for (String s : importKeys) {
						message.append(s).append("|");
					}
					message.append(")\n");
					message.append("Sie können diese Eigenschaften selbst anlegen und den Import neu starten.");
					return message.toString();
				}
			}
			return null;
		}

		public final AbstractAction updateStateAndConfigureActionOnNext() {
			state.selectNewMetadata = choose.isSelected();
			return null;
		}
	}

	/**
	 * Wizard content where import source is selected.
	 */
	final class ChooseSource extends FredWizardStep<ImportFredQuestionsState> {

		private JPanel p;
		private List<JRadioButton> buttons;

		protected final JComponent createContent() {
			if (p == null) {
				// One grid row per available source, in the order that reasonNotProceed uses to
				// map a button index back to a source.
				p = new JPanel(new GridLayout(ImportFredQuestionsState.availalbeImportSources().size(), 1));
				ButtonGroup group = new ButtonGroup();

				buttons = new ArrayList<JRadioButton>();

				for (ImportFredQuestionsState.ImportSource is : ImportFredQuestionsState.availalbeImportSources()) {
					JRadioButton rb = new JRadioButton(is.getDescription());
					group.add(rb);
					p.add(rb);
					buttons.add(rb);
				}

				// The first source is preselected, so a source is set even if the user clicks
				// nothing.
				buttons.get(0).setSelected(true);
			}
			return p;
		}

		public final String getTitle() {
			return "Quelle wählen";
		}

		public final String reasonNotProceed() {
			// Besides its check, this method writes the selected source into the state;
			// gotoNextStep reads state.source right after this step.
			for (int i = 0; i < buttons.size(); i++) {
				if (buttons.get(i).isSelected()) {
					// The index lines up because the buttons were added in the same order as
					// availalbeImportSources().
					state.source = ImportFredQuestionsState.availalbeImportSources().get(i);
				}
			}
			return null;
		}

		public final AbstractAction updateStateAndConfigureActionOnNext() {
			return null;
		}
	}

	/**
	 * Display what will be imported.
	 */
	final class ImportPreview extends FredWizardStep<ImportFredQuestionsState> {

		/**
		 * Content is rebuilt in entered each time the step is shown, so it always reflects the
		 * latest parse and round method.
		 */
		private JEditorPane pane = new JEditorPane("text/html", "<html><p></html>");

		/**
		 * Builds an HTML summary: the vignette count, then each question. Complex vignettes get a
		 * numbered heading, the counter cnti, and a rule after them.
		 */
		public final void entered() {
			StringBuilder b = new StringBuilder();
			b.append("<html>");
			b.append("<b>");
			b.append(Intl.intl("fredimport.ti.num.vignettes")).append(" ");
			b.append(state.vignettes.size());
			b.append("</b>");

			// cnt counts each vignette and, for complex ones, each of their questions too, so it
			// is the limit that stops output after about 100 items.
			int cnt = 0;
			int cnti = 1;
			for (Vignette v : state.vignettes) {
				// The increment happens before the test, so a vignette that starts past the limit
				// is not shown and the loop ends.
				if (++cnt <= 100) {
					if (v.isComplex()) {
						b.append("<h3>");
						b.append(cnti++);
						b.append(Intl.intl("fredimport.it.vignette"));
						b.append("</h3>");
						for (int i = 0; i < v.countQuestions(); i++) {
							appendQ(b, v.getQuestion(i));

							// Leaves a complex vignette part way once the limit is passed.
							// Example: after 99 simple vignettes a complex one raises cnt to 100,
							// its first question makes it 101, and the loop breaks.
							if (++cnt > 100) {
								break;
							}
						}
						b.append("<hr>");
					} else {
						// A vignette that is not complex is shown by its first question only.
						appendQ(b, v.getQuestion(0));
					}
				} else {
					break;
				}
			}

			// cnt above 100 means something was cut off, so a note with the total vignette count
			// is appended.
			if (cnt > 100) {
				b.append("<hr><h1>" + Intl.intl("generic.note") + "</h1>");
				b.append("<p>");
				b.append(Intl.intl("fredimport.it.only.first.100.questions.shown", state.vignettes.size()));
				b.append("</p>");
			}
			b.append("</html>");
			pane.setText(b.toString());

			GuiUtils.scrollAreaToTopLeft(pane);
		}

		private void appendQ(StringBuilder b, FredQuestion q) {
			b.append("\n<p>");
			b.append("<b>");
			b.append(q.getText());
			b.append("</b>");

			// points?
			if (state.roundMethod != null && q.hasPoints()) {
				// Shows the points before and after rounding with the chosen method. The preview
				// only displays this; the points change in configureAction.
				int p = roundPointsAsThreeDecimal(q.getPoints(), state.roundMethod);
				b.append(" (Punkte: ").append(PointsInterval.displayPointsThreeDigits(q.getPoints())).append(" => ")
						.append(PointsInterval.displayPointsThreeDigits(p)).append(" )");
			}

			// mc?
			if (q.isMc()) {
				FredMcQuestion mq = (FredMcQuestion) q;
				b.append("\n<ul>");
				for (FredAnswer a : mq.getAnswers()) {
					b.append("\n<li>");
					// Correct answers are marked [X], the same marker the text format uses for
					// true options.
					if (a.isCorrect()) {
						b.append("[X] ");
					} else {
						b.append("[ ] ");
					}
					b.append(a.getText());
					b.append("</li>");
				}
				b.append("</ul>");
			}

			// sample solution?
			if (q.getType() == FredQuestionType.FREE) {
				FredFreetextQuestion fq = (FredFreetextQuestion) q;
				// A sample solution is shown only when it is not empty.
				if (!Stuff.isEmptyString(fq.getSampleSolution())) {
					b.append("\n<br><i>").append(fq.getSampleSolution()).append("</i>");
				}
			}
		}

		protected final JComponent createContent() {
			HTMLDocument doc = (HTMLDocument) pane.getDocument();
			StyleSheet css = doc.getStyleSheet();
			// The pane's stylesheet uses the application's default font so the HTML matches the
			// rest of the GUI.
			css.addRule("body {font-family: " + FredMain.FONT_DEFAULT.getFamily() + "; font-size: " + FredMain.FONT_DEFAULT.getSize() + ";}");
			pane.setEditable(false);
			pane.setOpaque(false);

			// The horizontal scrollbar is always shown; the empty border keeps the text away from
			// the viewport edges.
			JScrollPane p = GuiUtils.createScrollPane(pane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
			p.setViewportBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
			p.setPreferredSize(new Dimension(700, 300));
			return p;
		}

		public final String getTitle() {
			return "Voransicht";
		}

		public final String reasonNotProceed() {
			return state.vignettes.isEmpty() ? "Die Quelle enthält keine Aufgaben." : null;
		}

		public final AbstractAction updateStateAndConfigureActionOnNext() {
			return null;
		}
	}

	/**
	 * Wizard content where input file is selected.
	 */
	final class SelectInputFile extends FredWizardStep<ImportFredQuestionsState> {

		private JPanel p;
		private FredFileLocator imp;
		private String fProperty;
		private JLabel encodingLabel;
		private TextEncodingChooser textEncodingChooser;

		protected final JComponent createContent() {
			if (p == null) {
				p = new JPanel(new GridLayout(3, 1));

				// The property key includes the source's extension, so each source type remembers
				// its own last file.
				fProperty = "import.source." + state.source.getExtension();
				// The locator is built from the source chosen at this moment; entered
				// reinitializes it because the panel is built only once.
				imp = new FredFileLocator(GenericFileLocator.FileLocatorType.OPEN_FILE, state.source.getExtension(),
						state.source.getDefaultName(), fProperty);
				imp.initLabelText();
				textEncodingChooser = new TextEncodingChooser();

				JPanel labels = new JPanel(new FlowLayout(FlowLayout.LEFT));
				JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
				JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT));

				encodingLabel = new JLabel("Zeichensatz:");

				labels.add(new JLabel("Quelldatei:"));
				labels.add(imp.getLabel());
				buttons.add(imp.getButton());
				controls.add(encodingLabel);
				controls.add(textEncodingChooser);
				p.add(labels);
				p.add(buttons);
				p.add(controls);
			}

			return p;
		}

		public final String getTitle() {
			return "Quelldatei wählen";
		}

		public final void entered() {

			// Rebinds the locator to the current source, which may have changed after the user
			// went back to ChooseSource.
			fProperty = "import.source." + state.source.getExtension();
			imp.reInit(state.source.getExtension(), state.source.getDefaultName(),
					fProperty);
			imp.initLabelText();

			// encoding
			textEncodingChooser.setVisible(!(state.source == ImportFredQuestionsState.KLAUS
					|| state.source == ImportFredQuestionsState.PSAV));
			encodingLabel.setVisible(!(state.source == ImportFredQuestionsState.KLAUS
					|| state.source == ImportFredQuestionsState.PSAV));

			// select default encoding
			if (!(state.source == ImportFredQuestionsState.KLAUS
					|| state.source == ImportFredQuestionsState.PSAV)) {
				// The encoding is stored in the state here and read again from the chooser on
				// next, so the stored value follows the user's choice.
				state.textEncondig = TextEncoding.defaultEncoding();
			} else {
				state.textEncondig = TextEncoding.UTF_8;
			}
			textEncodingChooser.setSelectedItem(state.textEncondig);
		}

		public final String reasonNotProceed() {
			// Proceeding needs a chosen file name that Stuff.fileValid accepts.
			if (imp.getFilename() == null || !Stuff.fileValid(new File(imp.getFilename()))) {
				return "Bitte wählen Sie eine gültige Datei.";
			}
			return null;
		}

		public final void enter() {
			fProperty = "import.source." + state.source.getExtension();
			// imp is null until createContent has run, so only the property key is updated then.
			if (imp != null) {
				imp.propertyKey = fProperty;
				imp.initLabelText();
			}
		}

		public final AbstractAction updateStateAndConfigureActionOnNext() {
			// File and encoding are stored before the action is returned, because the action reads
			// them from the state when it runs.
			state.sourceFile = imp.getFile();
			state.textEncondig = (TextEncoding) textEncodingChooser.getSelectedItem();
			return new AbstractAction() {
				public final void execute() throws ExecutionFailedException {
					try {
						String title = "Importiere Aufgaben";
						fireProgress(10, title, "Lade Aufgaben");

						// Saves the chosen path under the source's property key so the locator can
						// offer it next time.
						FredMain.saveProperty(fProperty, state.sourceFile.getAbsolutePath());

						FredImporter imp = null;

						// Picks the importer by source; every importer is used only through parse,
						// and the instance is kept so configureAction can ask it for required
						// metadata.
						if (state.source == ImportFredQuestionsState.XML) {
							imp = new FredXmlImporter(state.sourceFile, pool);
						} else if (state.source == ImportFredQuestionsState.KLAUS) {
							imp = new FredKlausImporter(state.sourceFile, pool.getUser(), pool);
						} else if (state.source == ImportFredQuestionsState.PSAV) {
							imp = new FredPsavImporter(state.sourceFile, pool.getUser());
						} else if (state.source == ImportFredQuestionsState.KAISEREXAM) {
							imp = new FredPslvImporter(state.sourceFile, pool.getUser());
						} else if (state.source == ImportFredQuestionsState.TXT) {
							imp = new FredSimpleTextImporter(state.sourceFile, pool.getUser(),
									state.textFormat == (ImportFredQuestionsState.TextFormat.COMPLEX),
									state.textEncondig);
						} else {
							// Clipboard branch: reads the clipboard like the text settings step,
							// but without the empty and java.io checks.
							Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
							Transferable contents = clipboard.getContents(null);
							DataFlavor[] flavors = contents == null ? new DataFlavor[0] : contents.getTransferDataFlavors();
							DataFlavor f = DataFlavor.selectBestTextFlavor(flavors);
							if (f == null) {
								throw new ImportException("Zwischenablage konnte nicht verwendet werden");
							} else {
								Object obj;
								try {
									obj = contents.getTransferData(f);
								} catch (UnsupportedFlavorException e) {
									throw new ImportException("Zwischenablage konnte nicht verwendet werden");
								} catch (IOException e) {
									throw new ImportException("Zwischenablage konnte nicht gelesen werden");
								}
								String data = obj.toString();
								imp = new FredSimpleTextImporter(data, pool.getUser(),
										state.textFormat == (ImportFredQuestionsState.TextFormat.COMPLEX));
							}
						}

						// Parsing runs inside the action so its progress is reported through this
						// action.
						state.vignettes = imp.parse(this);
						state.importer = imp;
					} catch (CannotResolveClassException | StreamException e) {
						// for XML import
						throw new PopupExecutionFailedException("Sie haben versucht, eine ungültige XML-Datei zu importieren.");
					} catch (ImportException e) {
						// XStream failures on a bad XML file become a popup message;
						// ImportException is wrapped so the wizard reports the failure.
						throw new ExecutionFailedException(e);
					}
				}

				public final String getName() {
					return "Importiere Fragen";
				}

				public final int progressDialogLevel() {
					return 1;
				}
			};
		}
	}
}
