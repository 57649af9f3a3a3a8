/*
 * Wraps one FredPoolData and routes most edits through undo actions: each public edit method
 * builds an action, and doAction runs it against the data. handleActionDone then either merges the
 * action into the top of the undo stack or pushes it, clears redo, and passes the returned
 * FredEvents to per-kind listener lists. Loading copies the pool file into a temp file with
 * control-character references removed, and XStream deserializes that copy while reporting
 * progress. It then applies migrations not yet recorded, resets undo, fires load events and
 * derives demo mode from the stored licence string. Saving writes the data with the same XStream
 * configuration that loading uses.
 */
package de.talvano.fred.model;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.Annotations;
import com.thoughtworks.xstream.io.xml.DomDriver;

import de.talvano.common.GuiUtils;
import de.talvano.common.Intl;
import de.talvano.common.PointsInterval;
import de.talvano.common.ProgressSource;
import de.talvano.common.Stuff;
import de.talvano.common.UserPreferences;
import de.talvano.common.secure.Licence;
import de.talvano.fred.PoolSource;
import de.talvano.fred.export.FredImporter;
import de.talvano.fred.export.QualityDataSetLine;
import de.talvano.fred.filter.DateFilter;
import de.talvano.fred.filter.FilterCondition;
import de.talvano.fred.filter.NumberFilter;
import de.talvano.fred.filter.TextFilter;
import de.talvano.fred.model.metadata.BuiltinMetadata;
import de.talvano.fred.model.metadata.MetadataSpec;
import de.talvano.fred.model.metadata.MetadataSpecBoundedString;
import de.talvano.fred.model.metadata.MetadataSpecDate;
import de.talvano.fred.model.metadata.MetadataSpecDouble;
import de.talvano.fred.model.metadata.MetadataSpecInt;
import de.talvano.fred.model.metadata.MetadataSpecString;
import de.talvano.fred.model.metadata.MetadataSpecText;
import de.talvano.fred.model.metadata.MetadataType;
import de.talvano.klaus.kdk.ExamSettings;

import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Serves as its own PoolSource by returning itself from getPool.
 */
public class FredPool implements PoolSource {

	private static final Logger LOG = Logger.getLogger(FredPool.class);
	/**
	 * The whole persistent state; loadInternal replaces it wholesale, and save serializes nothing
	 * else.
	 */
	private FredPoolData data;

	/**
	 * Undo stack whose top is the latest action; that top may absorb later actions through merge,
	 * so one undo can revert several edits.
	 */
	private Stack<UndoAction> performedActions = new Stack<UndoAction>();
	/**
	 * Filled only by doUndo and emptied whenever a new action completes, so redo is only possible
	 * straight after undos.
	 */
	private Stack<UndoAction> redoActions = new Stack<UndoAction>();

	/**
	 * The add methods skip listeners already present (by equals), so each listener is notified at
	 * most once per event.
	 */
	private List<VignetteListener> vignetteListeners = new LinkedList<VignetteListener>();
	private List<FredListener<ExamEvent>> examListeners = new LinkedList<FredListener<ExamEvent>>();
	private List<FredListener<MetadataEvent>> metadataListeners = new LinkedList<FredListener<MetadataEvent>>();
	private List<FredListener<FilterEvent>> filterListeners = new LinkedList<FredListener<FilterEvent>>();
	private List<FredListener<BlueprintEvent>> blueprintListeners = new LinkedList<FredListener<BlueprintEvent>>();

	/**
	 * Assigned only in loadInternal; together with inDemoMode it drives isDemo and
	 * isInstitutionalLicence.
	 */
	private Licence licence;
	private boolean inDemoMode = false;

	/**
	 * Starts an empty pool for the given author; licence and the demo flag keep their field
	 * defaults.
	 */
	public FredPool(FredAuthor user) {
		data = new FredPoolData(user);
	}

	/**
	 * Builds the pool from a file; any read, parse or migration failure arrives as an IOException.
	 */
	public FredPool(File poolFile, ProgressSource progresssource) throws IOException {
		loadInternal(poolFile, progresssource);
	}

	/**
	 * Returns the first localized error for a multiple-choice question, or null when all pass;
	 * questions of other types are not checked. An MC question needs at least two answers, no two
	 * answers with identical text, and at least one correct answer. Example: answers "A" (correct)
	 * and "A" return the duplicate message on the second "A". The question text in the message is
	 * shortened to 20 characters by smartTruncate.
	 */
	public static String reasonNotAddToExam(List<Vignette> list) {
		for (Vignette v : list) {
			for (int i = 0; i < v.countQuestions(); i++) {
				FredQuestion question = v.getQuestion(i);
				String qn = Stuff.smartTruncate(question.getText(), 20);
				if (question.getType() == FredQuestionType.MC) {
					FredMcQuestion mcQuest = (FredMcQuestion) question;
					int ac = mcQuest.countAnswers();
					if (ac < 2) {
						return Intl.intl("fredexam.er.question.needs.at.least.two.answers", qn);
					}
					boolean hasCorrectAnswer = false;
					// Texts seen so far in this question; answers count as duplicates only when
					// their text matches exactly.
					HashSet<String> answerTexts = new HashSet<String>();
					for (int j = 0; j < ac; j++) {
						FredAnswer a = mcQuest.getAnswer(j);
						if (answerTexts.contains(a.getText())) {
							return Intl.intl("fredexam.er.question.has.duplicate.answer", qn, a.getText());
						}
						answerTexts.add(a.getText());
						if (a.isCorrect()) {
							hasCorrectAnswer = true;
						}
					}
					if (!hasCorrectAnswer) {
						return Intl.intl("fredexam.er.question.needs.at.least.one.correct.answer", qn);
					}
				}
			}
		}
		return null;
	}

	public final int countVignettes() {
		return data.vignettes.size();
	}

	public final Vignette getVignette(int index) {
		return data.vignettes.get(index);
	}

	public final void addQuestion(Vignette vignette, FredQuestion q, FredQuestion order) {
		AddQuestionAction a = new AddQuestionAction(vignette, q, order);
		doAction(a);
	}

	public final void updatePointsInterval(PointsInterval multiple, Vignette vignette) {
		UpdatePointsIntervalAction a = new UpdatePointsIntervalAction(vignette, multiple);
		doAction(a);
	}

	public final void importVignettes(List<Vignette> list, HashMap<String, String> metadata, FredImporter importer) {
		ImportVignettesAction a = new ImportVignettesAction(list, metadata, importer);
		doAction(a);
	}

	public final void removeQuestions(Vignette vignette, List<FredQuestion> list) {
		RemoveQuestionsAction a = new RemoveQuestionsAction(vignette, list);
		doAction(a);
	}

	/**
	 * An empty selection creates no action, so the undo history gets no empty step;
	 * moveQuestionsDown uses the same guard.
	 */
	public final void moveQuestionsUp(Vignette vignette, List<FredQuestion> list) {
		if (!list.isEmpty()) {
			MoveQuestionAction a = new MoveQuestionAction(vignette, list, true);
			doAction(a);
		}
	}

	public final void moveQuestionsDown(Vignette vignette, List<FredQuestion> list) {
		if (!list.isEmpty()) {
			MoveQuestionAction a = new MoveQuestionAction(vignette, list, false);
			doAction(a);
		}
	}

	/**
	 * The exam is passed both as owner and as the sequence to reorder; the action runs when either
	 * list is non-empty.
	 */
	public final void reorderExamUp(Exam exam, List<PermutedVignette> reorderlist,
			List<PermuVignQuestTuple> precondition) {
		if (!reorderlist.isEmpty() || !precondition.isEmpty()) {
			ReorderPermuVignSourceAction a = new ReorderPermuVignSourceAction(exam, exam, reorderlist, precondition, true);
			doAction(a);
		}
	}

	public final void reorderExamDown(Exam exam, List<PermutedVignette> reorderlist,
			List<PermuVignQuestTuple> precondition) {
		if (!reorderlist.isEmpty() || !precondition.isEmpty()) {
			ReorderPermuVignSourceAction a = new ReorderPermuVignSourceAction(exam, exam, reorderlist, precondition, false);
			doAction(a);
		}
	}

	/**
	 * Same as the exam variant, but the permutation is the sequence being reordered inside the
	 * given exam.
	 */
	public final void reorderPermutationUp(FredPermutation perm, Exam exam, List<PermutedVignette> reorderlist,
			List<PermuVignQuestTuple> precondition) {
		if (!reorderlist.isEmpty() || !precondition.isEmpty()) {
			ReorderPermuVignSourceAction a = new ReorderPermuVignSourceAction(exam, perm, reorderlist, precondition, true);
			doAction(a);
		}
	}

	public final void reorderPermutationDown(FredPermutation perm, Exam exam, List<PermutedVignette> reorderlist,
			List<PermuVignQuestTuple> precondition) {
		if (!reorderlist.isEmpty() || !precondition.isEmpty()) {
			ReorderPermuVignSourceAction a = new ReorderPermuVignSourceAction(exam, perm, reorderlist, precondition, false);
			doAction(a);
		}
	}

	/**
	 * Questions equal by equals produce no action, so an edit dialog closed without changes leaves
	 * undo untouched.
	 */
	public final void updateQuestion(Vignette vignette, FredQuestion oldQuest, FredQuestion newQuest) {
		if (!oldQuest.equals(newQuest)) {
			LOG.debug("Update Question, they are not eq, doing update");
			UpdateQuestionAction a = new UpdateQuestionAction(vignette, oldQuest, newQuest);
			doAction(a);
		}
	}

	/**
	 * Changing the question and the vignette parts together becomes a single undo step.
	 */
	public final void updateComplexVignette(Vignette vignette, FredQuestion oldQuest, FredQuestion newQuest,
			String heading, String intro, FredQuestion image, String outro) {
		// Any non-null old question counts as a change; old and new questions are not compared
		// here.
		boolean questionChanged = oldQuest != null;
		String compare = heading;
		FredQuestion headQuest = vignette.getHeading();
		// The flag stays true only while every part matches. A text part matches when the vignette
		// lacks it and the new text is empty, or has it with equal text. Example: no intro plus
		// intro "" matches; no intro plus "Hi" does not.
		boolean headingChanged = (headQuest != null || compare.isEmpty())
				&& (headQuest == null || headQuest.getText().equals(compare));

		compare = intro;
		headQuest = vignette.getIntro();
		headingChanged = headingChanged
				&& (headQuest != null || compare.isEmpty()) && (headQuest == null || headQuest.getText().equals(compare));

		compare = outro;
		headQuest = vignette.getOutro();
		headingChanged = headingChanged
				&& (headQuest != null || compare.isEmpty()) && (headQuest == null || headQuest.getText().equals(compare));

		// The image matches when both are null, or when the current one equals the new one.
		FredQuestion imageQuest = vignette.getImage();
		headingChanged = headingChanged && (imageQuest != null || image == null)
				&& (imageQuest == null || imageQuest.equals(image));

		boolean vignetteChanged = !headingChanged;

		UpdateComplexVignetteAction up = new UpdateComplexVignetteAction(vignette, heading, intro, image, outro);
		// With a question change, the vignette update is bundled in even if its parts match, so
		// one undo reverts both.
		if (questionChanged) {
			UpdateQuestionAction upQuest = new UpdateQuestionAction(vignette, oldQuest, newQuest);
			UndoMultiAction undoa = new UndoMultiAction(upQuest, up);
			doAction(undoa);
		} else if (vignetteChanged) {
			doAction(up);
		}
	}

	public final void updateMetadata(List<Vignette> vignettes, HashMap<String, String> changes, String keyAdd,
			String valueAdd) {
		// && binds tighter than ||: the action runs when there are changes, or when both the new
		// key and its value are non-null.
		if (!changes.isEmpty() || keyAdd != null && valueAdd != null) {
			UpdateMetaData a = new UpdateMetaData(vignettes, changes, keyAdd, valueAdd);
			doAction(a);
		}
	}

	/**
	 * Renaming to the current name is skipped, so it leaves no undo step.
	 */
	public final void updateExam(Exam exam, String text) {
		if (!exam.getName().equals(text)) {
			UpdateExam a = new UpdateExam(exam, text);
			doAction(a);
		}
	}

	/**
	 * If the new metadata key would exceed the quota, the user is told and key and value are
	 * dropped, but the vignette is still added.
	 */
	public final void addVignette(Vignette vignette, String metadatakeyAdd, String metadatavalueAdd) {
		if (metadatakeyAdd != null && metadatavalueAdd != null && !allowNewMetaData()) {
			GuiUtils.showErrorPopup("Die neue Eigenschaft " + metadatakeyAdd
					+ " kann nicht angelegt werden, da die Zahl der erlaubten Eigenschaften bereits erschöpft ist.\nLöschen Sie ggf. eine ungenutze Eigenschaft.");
			metadatakeyAdd = null;
			metadatavalueAdd = null;
		}
		AddVignetteAction a = new AddVignetteAction(vignette, metadatakeyAdd, metadatavalueAdd);
		doAction(a);
	}

	public final void removeVignettes(List<Vignette> list) {
		RemoveVignettesAction a = new RemoveVignettesAction(list);
		doAction(a);
	}

	/**
	 * Null to null and the same exam again are no-ops; switching to null from an active exam is a
	 * real, undoable action.
	 */
	public final void setActive(Exam exam) {
		if (exam == null && data.activeExam == null) {
			return;
		}
		if (!(data.activeExam != null && exam != null && data.activeExam.equals(exam))) {
			ActivateExamAction a = new ActivateExamAction(exam);
			doAction(a);
		}
	}

	public final void addVignettesToExam(List<Vignette> list, Exam exam) {
		AddVignettesToExam a = new AddVignettesToExam(list, exam, null);
		doAction(a);
	}

	/**
	 * Wraps one vignette in a list so the same action type inserts it at the given permuted
	 * vignette.
	 */
	public final void addNonPoolElement(Exam exam, Vignette v, PermutedVignette insertAtThis) {

		List<Vignette> content = new ArrayList<Vignette>();
		content.add(v);
		AddVignettesToExam a = new AddVignettesToExam(content, exam, insertAtThis);
		doAction(a);
	}

	public final void removeVignettesFromExam(List<Vignette> vignettes, Exam exam) {
		RemoveVignettesFromExam a = new RemoveVignettesFromExam(vignettes, exam);
		doAction(a);
	}

	/**
	 * Maps each permuted vignette back to its base vignette, so removal goes through the same
	 * action as removeVignettesFromExam.
	 */
	public final void removePermutedVignettesFromExam(List<PermutedVignette> remove, Exam exam) {

		List<Vignette> newVignettes = new ArrayList<Vignette>(remove.size());
		for (PermutedVignette pv : remove) {
			newVignettes.add(pv.getVignette());
		}
		RemoveVignettesFromExam a = new RemoveVignettesFromExam(newVignettes, exam);
		doAction(a);
	}

	public final void createNewExam(Exam vs, List<Vignette> list) {
		CreateExamAction a = new CreateExamAction(vs, list);
		doAction(a);
	}

	/**
	 * Skipped for a null or finalized exam, and when all three styles already equal the current
	 * scheme.
	 */
	public final void setNumberingScheme(Exam exam, NumberingType blockStyle, NumberingType vignetteStyle,
			NumberingType questionStyle) {

		if (exam != null && !exam.isFinalized()) {
			NumberingScheme scheme = exam.getNumberingScheme();
			if (!blockStyle.equals(scheme.getBlocks()) || !vignetteStyle.equals(scheme.getVignettes())
					|| !questionStyle.equals(scheme.getQuestions())) {

				ChangeNumberingScheme a = new ChangeNumberingScheme(exam, blockStyle, vignetteStyle, questionStyle);
				doAction(a);
			}
		}
	}

	/**
	 * Creation and activation form one compound action, so one undo removes the exam and restores
	 * the previous activation.
	 */
	public final void createAndActivateNewExam(String examName, List<Vignette> list) {
		Exam newExam = new Exam(examName);
		UndoAction createExamAction = new CreateExamAction(newExam, list);
		UndoAction activateExamAction = new ActivateExamAction(newExam);
		UndoMultiAction compoundAction = new UndoMultiAction(createExamAction, activateExamAction);
		doAction(compoundAction);
	}

	public final void removeExam(Exam vs) {
		RemoveExamAction a = new RemoveExamAction(vs);
		doAction(a);
	}

	public final void duplicateExam(Exam source, boolean doClone) {
		DuplicateExamAction a = new DuplicateExamAction(source, doClone);
		doAction(a);
	}

	public final void createNewPermutations(Exam permuExam, ArrayList<FredPermutation> list) {
		CreatePermusAction a = new CreatePermusAction(permuExam, list);
		doAction(a);
	}

	/**
	 * A null target path returns without doing anything. The three document formats share one
	 * export action; KLAUS uses the pool's points interval. Both exports receive the current demo
	 * state.
	 */
	public final void doFredExport(Exam permuExam, FredExportType target, boolean showEmpty, boolean addEmptyPage,
			ActionListener atEnd, String whereTo, ExamSettings klausSettings) {
		if (whereTo == null) {
			return;
		}
		switch (target) {
		case DOC:
		case ODT:
		case PDF:
			doAction(new FredExportAction(permuExam, whereTo, target, showEmpty, atEnd, isDemo(), addEmptyPage));
			break;
		case KLAUS:
			PointsInterval pi = getPointsInterval();
			doAction(new KlausExportAction(pi, permuExam, isDemo(), whereTo, atEnd, klausSettings));
			break;
		default:
			throw new IllegalArgumentException("unknown export type " + target);
		}
	}

	public final void doImportQualityDataSet(FredSetQualityDataAction action) {
		doAction(action);
	}

	public final void updateMetadatas(List<MetadataSpec> newset, MetadataListMapping mapping) {
		UpdateMetadatasAction a = new UpdateMetadatasAction(newset, mapping);
		doAction(a);
	}

	public final void removePermutations(Exam permuExam, List<FredPermutation> permutations) {
		RemovePermusAction a = new RemovePermusAction(permuExam, permutations);
		doAction(a);
	}

	public final void finalizeExam(Exam source) {
		FinalizeExam a = new FinalizeExam(source);
		doAction(a);
	}

	/**
	 * Runs the action synchronously, then records it and fires its events.
	 */
	private void doAction(UndoAction a) {
		Collection<FredEvent> fredEvents = a.doIt(data);
		handleActionDone(a, fredEvents);
	}

	/**
	 * Java picks this overload when the argument's static type is LongUndoAction. Stacks and
	 * listeners are updated only when the action calls back, not when this method returns.
	 */
	private void doAction(final LongUndoAction a) {
		a.doIt(data, new FredActionDoneListener() {

			@Override
			public void actionDone(Collection<FredEvent> fredEvents) {
				handleActionDone(a, fredEvents);
			}
		});
	}

	/**
	 * If the previous action's merge accepts this one, it is absorbed and the stack size stays the
	 * same; otherwise it is pushed. Redo is cleared in both cases because the history has
	 * branched.
	 */
	private void handleActionDone(UndoAction a, Collection<FredEvent> fredEvents) {
		boolean undoUnited = false;
		if (!performedActions.isEmpty()) {
			UndoAction peek = performedActions.peek();
			undoUnited = peek.merge(a);
		}

		if (!undoUnited) {
			performedActions.push(a);
		}
		redoActions.clear();

		fireFredEvents(fredEvents);
	}

	/**
	 * Does nothing on an empty stack; the undone action moves to the redo stack so doRedo can run
	 * it again.
	 */
	public final void doUndo() {
		if (!performedActions.isEmpty()) {
			UndoAction a = performedActions.pop();
			Collection<FredEvent> fredEvents = a.undoIt(data);
			redoActions.push(a);
			fireFredEvents(fredEvents);
		}
	}

	/**
	 * Pops without checking, so an empty redo stack throws EmptyStackException; callers check
	 * redoAvailable first. Redone actions are pushed directly, without trying merge.
	 */
	public final void doRedo() {
		UndoAction a = redoActions.pop();
		Collection<FredEvent> fredEvents = a.doIt(data);
		performedActions.push(a);
		fireFredEvents(fredEvents);
	}

	public final void addVignetteListener(VignetteListener l) {
		if (!vignetteListeners.contains(l)) {
			vignetteListeners.add(l);
		}
	}

	public final void addExamListener(FredListener<ExamEvent> l) {
		if (!examListeners.contains(l)) {
			examListeners.add(l);
		}
	}

	public final void addMetadataListener(FredListener<MetadataEvent> l) {
		if (!metadataListeners.contains(l)) {
			metadataListeners.add(l);
		}
	}

	public final void addFilterListener(FredListener<FilterEvent> l) {
		if (!filterListeners.contains(l)) {
			filterListeners.add(l);
		}
	}

	public final void addBlueprintListener(FredListener<BlueprintEvent> fredListener) {
		if (!blueprintListeners.contains(fredListener)) {
			blueprintListeners.add(fredListener);
		}
	}

	/**
	 * For each event, every kind is dispatched in a fixed order: vignette, exam, metadata, filter,
	 * blueprint. Kinds that are null in the event are skipped.
	 */
	private void fireFredEvents(Collection<FredEvent> fredEvents) {
		for (FredEvent fe : fredEvents) {
			VignetteEvent vignetteEvent = fe.getVignetteEvent();
			fireVignetteEvent(vignetteEvent);
			ExamEvent examEvent = fe.getExamEvent();
			fireEvent(examListeners, examEvent);
			MetadataEvent metadataEvent = fe.getMetadataEvent();
			fireEvent(metadataListeners, metadataEvent);
			FilterEvent filterEvent = fe.getFilterEvent();
			fireEvent(filterListeners, filterEvent);
			BlueprintEvent systemPropertyEvent = fe.getBlueprintEvent();
			fireEvent(blueprintListeners, systemPropertyEvent);

		}
	}

	// model-tier listeners are notified before gui-tier listeners
	private void fireVignetteEvent(VignetteEvent vignetteEvent) {
		// Two passes over the list; a listener whose tier is neither MODEL nor GUI receives
		// nothing.
		if (vignetteEvent == null) {
			return;
		}
		for (VignetteListener l : vignetteListeners) {
			int currenttier = l.getTier();
			if (currenttier == VignetteListener.Tier.MODEL) {
				l.actionPerformed(vignetteEvent);
			}
		}
		for (VignetteListener l : vignetteListeners) {
			int currenttier = l.getTier();
			if (currenttier == VignetteListener.Tier.GUI) {
				l.actionPerformed(vignetteEvent);
			}
		}
	}

	/**
	 * Listeners are called in registration order; a null event reaches none of them.
	 */
	private static <T> void fireEvent(List<FredListener<T>> listeners, T e) {
		if (e == null) {
			return;
		}
		for (FredListener<T> l : listeners) {
			l.actionPerformed(e);
		}
	}

	/**
	 * Writes the XML declaration by hand before XStream's output, so the file declares UTF-8. An
	 * IOException is only logged, so callers cannot tell a failed save. SAVE is fired only after
	 * the writer has closed successfully.
	 */
	public final void save(String fileName) {

		XStream xStream = createXStreamInstance();
		FileOutputStream out;
		try {
			out = new FileOutputStream(fileName);
			OutputStreamWriter w = new OutputStreamWriter(out, "UTF-8");
			try {
			w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			xStream.toXML(data, w);
			// Serializes the data a second time just for the debug log.
			LOG.debug(xStream.toXML(data));
			} finally {
				w.close();
			}
			List<FredEvent> fredEvents = new LinkedList<FredEvent>();
			fredEvents.add(FredEvent.createExamEvent(EventType.SAVE));
			fireFredEvents(fredEvents);
		} catch (IOException e) {
			LOG.error("", e);
			return;
		}

	}

	/**
	 * Both save and load use this configuration; aliases come from the annotations on the listed
	 * classes, so a class left off the list is written under its full name.
	 */
	public static XStream createXStreamInstance() {
		XStream xs = new XStream(new DomDriver("UTF-8"));
		Annotations.configureAliases(
				xs,
				new Class[] { Vignette.class, FredPool.class, FredQuestion.class, FredExplanationQuestion.class,
						FredFreetextQuestion.class, FredHeadingQuestion.class, FredImageQuestion.class,
						FredMcQuestion.class, FredAnswer.class, FredPoolData.class, Exam.class,
						FredOutroQuestion.class, ExamState.class, FreeQuestSpace.class, PermutedVignette.class,
						FredPermutation.class, NumberingScheme.class, VignetteVersion.class, MetadataSpecDate.class,
						MetadataSpecInt.class, FreeQuestionSpaceConverter.class, MetadataSpecString.class,
						MetadataSpecText.class, MetadataSpecBoundedString.class, MetadataSpec.class,
						VignetteFilter.class, DateFilter.class, NumberFilter.class, TextFilter.class,
						FilterCondition.class, FredAuthor.class, VignettesExport.class,
						FredQuestionQualityData.class, MetadataSpecDouble.class, Blueprint.class,
						CheckCondition.class, MinMaxTupel.class, });

		// The field is neither written nor read, so any older file that contains it still loads.
		xs.omitField(FredMcQuestion.class, "fixedAnswerNum");
		// XStream reads only the types it is told to allow: the pool's own.
		xs.allowTypesByWildcard(new String[] { "de.talvano.**" });
		return xs;
	}

	/**
	 * First phase: copies the file line by line through stripNonValidXMLCharacters into a temp
	 * file, which normalizes line endings to '\n'. deleteOnExit covers the case where the later
	 * explicit delete is never reached.
	 */
	private void loadInternal(final File poolFile, final ProgressSource progressSource) throws IOException {

		InputStreamReader is = null;
		OutputStreamWriter w = null;
		File destFile = null;
		try {
			is = new InputStreamReader(new FileInputStream(poolFile), "UTF-8");
			BufferedReader reader = new BufferedReader(is);
			destFile = File.createTempFile("fred-in", ".xml");
			w = new OutputStreamWriter(new FileOutputStream(destFile), "UTF-8");
			destFile.deleteOnExit();
			String line;
			while ((line = reader.readLine()) != null) {
				String fixed = stripNonValidXMLCharacters(line);
				w.write(fixed);
				w.write('\n');
			}
		} catch (IOException e) {
			throw e;
		} finally {
			if (is != null) {
				is.close();
			}
			if (w != null) {
				w.close();
			}
		}

		// Length is in bytes while the reader counts chars, so the progress ratio is only an
		// estimate.
		final long length = destFile.length();
		XStream xStream = FredPool.createXStreamInstance();
		Reader fileReader = null;

		try {
			final Reader utf8Reader = new InputStreamReader(new FileInputStream(destFile), "UTF-8");

			// reports reading progress while XStream parses the cleaned file
			fileReader = new Reader() {

				// Below 98% of the length, progress is reported proportionally; after that a fixed
				// 95 with the consistency-check message is shown. Example: for 1000 bytes the
				// switch happens once done reaches 980. done adds the requested len before each
				// read.
				private double maxValue = length * 0.98;
				private long done = 0;

				@Override
				public int read(char[] cbuf, int off, int len) throws IOException {
					done += len;
					if (done < maxValue) {
						progressSource.fireProgress(done, length, 90, 100, "Lese Fragenpool", "Lese Fragenpool");
					} else {
						progressSource.fireProgress(95.0, 100.0, "Lese Fragenpool", "Prüfe Konsistenz");
					}
					return utf8Reader.read(cbuf, off, len);
				}

				@Override
				public void close() throws IOException {
					utf8Reader.close();
				}
			};
			// Any parse or cast failure is wrapped in an IOException, leaving data as it was
			// before the call.
			Object loadedObject = xStream.fromXML(fileReader);
			data = (FredPoolData) loadedObject;
		} catch (Exception e) {
			LOG.error("parsing XML", e);
			throw new IOException("Fehler beim Laden der Fred-Datei", e);
		} finally {
			if (fileReader != null) {
				fileReader.close();
			}
		}

		// Third phase: removes the temp file, migrates, resets undo and fires load events, then
		// sets up the licence. A blank licence string means demo mode. Otherwise the licence is
		// checked against the product identifier and major version from UserPreferences, and a
		// validation error means demo mode plus a popup.
		try {
			destFile.delete();
			repairPool();
			initPool();
			is.close();

			if (Stuff.isEmptyString(data.licenceString)) {
				licence = new Licence("");
				inDemoMode = true;
			} else {
				licence = new Licence(data.licenceString);

				String validationError = Licence.validateUserLicence(licence,
						UserPreferences.getProperty("release.product.identifier"),
						UserPreferences.getIntProperty("release.version.major"));

				if (validationError != null) {
					inDemoMode = true;
					GuiUtils.showErrorPopup("Ihr Lizenzschlüssel ist nicht gültig\nGrund: " + validationError);
				}
			}
		} catch (Exception e) {
			LOG.error("parsing XML", e);
			throw new IOException("Fehler beim Laden der Fred-Datei", e);
		}
	}

	/**
	 * Migrations whose id is already recorded in the data are skipped. The rest go into a TreeSet,
	 * so they run in PoolMigration's natural order, and entries that compare as equal run only
	 * once. Each id is recorded after it is applied, so later saves and loads skip it.
	 */
	private void repairPool() {
		PoolMigration[] migrations = new PoolMigration[] { new PmPermuVignsHaveOrderedQuestions(),
				new PmUnDoubleHeadings(), new PmRowsFromSpace(), new PmPointsAsHundreds(),
				new PmPointsAsHundredsAlsoOldVersion(), new PmRenameNameClashingMetadata(),
				new PmUniqueQuestionObjects(), new PmUniqueQuestionsInComplexVign(),
				new PmPointsAsHundredsAlsoOldExams(), new PmPointsAsThousandth() };

		TreeSet<PoolMigration> sorted = new TreeSet<PoolMigration>();
		for (PoolMigration pm : migrations) {
			if (!data.migrations.contains(pm.getId())) {
				sorted.add(pm);
			}
		}

		for (PoolMigration pm : sorted) {
			pm.apply(data);
			data.migrations.add(pm.getId());
		}
	}

	// drops numeric character references to control characters (code <= 31)
	private static String stripNonValidXMLCharacters(String input) {

		// A line that Stuff.isEmptyString(input, true) accepts becomes an empty line.
		if (Stuff.isEmptyString(input, true)) {
			return "";
		}
		StringBuilder out = new StringBuilder();
		char current;
		int length = input.length();
		for (int i = 0; i < length; i++) {
			current = input.charAt(i);

			if (current != '&') {
				out.append(current);
				continue;
			}
			// An '&' with no later ';' is copied literally.
			int semicolonindex = input.indexOf(';', i + 1);

			if (semicolonindex == -1) {
				out.append(current);
				continue;
			}
			int lastindex = input.indexOf('&', i + 1);

			// Another '&' before the ';' means this one does not start a reference, so it is
			// copied literally.
			if (lastindex != -1 && lastindex < semicolonindex) {
				out.append(current);
				continue;
			}
			// The text between '&' and ';'. Named references such as "amp", an empty "&;", and a
			// bare "&#;" all keep replacement at -1 and are copied back unchanged.
			String entity = input.substring(i + 1, semicolonindex);
			int entitylength = entity.length();
			int replacement = -1;
			if (entitylength > 0) {
				if (entity.charAt(0) == '#') {
					if (entitylength > 1) {
						char secondChar = entity.charAt(1);
						try {
							switch (secondChar) {
							case 'x':
							case 'X':
								// After 'x' or 'X' the digits are read as hex, otherwise as
								// decimal. Example: "&#x1F;" gives 31.
								replacement = Integer.parseInt(entity.substring(2), 16);
								break;
							default:
								replacement = Integer.parseInt(entity.substring(1));
							}
							// Values up to 31 are dropped by jumping i to the ';'. Example:
							// "a&#7;b" becomes "ab".
							if (replacement <= 31) {
								i = semicolonindex;
								continue;
							}
							// Values above 65535 and unparsable digits are copied back unchanged
							// as the original reference.
							if (replacement > 65535) {
								replacement = -1;
							}
						} catch (NumberFormatException e) {
							replacement = -1;
						}
					}
				} else {
					replacement = -1;
				}
			}
			if (replacement == -1) {
				out.append('&');
				out.append(entity);
				out.append(';');
			} else {
				out.append(replacement);
			}
			// Moves i to the ';' so the loop's increment resumes just after the reference.
			i = semicolonindex;
		}
		return out.toString();
	}

	/**
	 * Clears undo so the loaded state becomes the baseline. It then fires LOAD, followed by
	 * ACTIVATED with the active exam, which may be null.
	 */
	private void initPool() {
		clearUndo();
		List<FredEvent> fredEvents = new LinkedList<FredEvent>();
		fredEvents.add(FredEvent.createVignetteAndExamEvent(EventType.LOAD));
		fredEvents.add(FredEvent.createExamEvent(EventType.ACTIVATED, data.activeExam));
		fireFredEvents(fredEvents);
	}

	public final boolean undoAvailable() {
		if (!performedActions.isEmpty()) {
			return true;
		}
		return false;
	}

	public final boolean redoAvailable() {
		if (!redoActions.isEmpty()) {
			return true;
		}
		return false;
	}

	public final int countExams() {
		return data.exams.size();
	}

	public final Exam getExam(int index) {
		return data.exams.get(index);
	}

	public final Exam getActiveExam() {
		return data.activeExam;
	}

	public final FredAuthor getUser() {
		return data.getActiveUser();
	}

	public final int countMetadataSpecs() {
		return data.metadataspecs.size();
	}

	public final MetadataSpec getMetadataSpec(int index) {
		return data.metadataspecs.get(index);
	}

	public final void addFilter(VignetteFilter vignetteFilter) {
		AddFilterAction ac = new AddFilterAction(vignetteFilter);
		doAction(ac);
	}

	public final int countFilters() {
		return data.filters.size();
	}

	public final VignetteFilter getFilter(int index) {
		return data.filters.get(index);
	}

	public final int nextImageFileId() {
		return data.nextImageFileId();
	}

	/**
	 * Uses equals; returns -1 when the vignette is not in the pool.
	 */
	public final int findVignette(Vignette vignette) {
		return data.vignettes.indexOf(vignette);
	}

	/**
	 * Returns the first vignette whose matches accepts the line, or null if none does.
	 */
	public final Vignette findVignette(QualityDataSetLine qualityDataSetLine) {
		for (Vignette vignette : data.vignettes) {
			if (vignette.matches(qualityDataSetLine)) {
				return vignette;
			}
		}
		return null;
	}

	/**
	 * Also called from initPool, so loading or reInit discards all undo and redo history.
	 */
	public final void clearUndo() {
		performedActions.clear();
		redoActions.clear();
	}

	public final void removeFilter(VignetteFilter vignetteFilter) {
		RemoveFilterAction ac = new RemoveFilterAction(vignetteFilter);
		doAction(ac);
	}

	/**
	 * Demo mode applies when the flag is set or the licence reports itself invalid.
	 */
	public final boolean isDemo() {
		if (!inDemoMode) {
			if (licence.isValid()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Needs a valid licence whose "IL" extra value is "t", compared ignoring case.
	 */
	public final boolean isInstitutionalLicence() {
		if (licence.isValid()) {
			if ("t".equalsIgnoreCase(licence.getExtraValue("IL"))) {
				return true;
			}
		}
		return false;
	}

	public final void storeLicence(String editTextValue, String properNameValue) {
		StoreFredLicence ac = new StoreFredLicence(editTextValue, properNameValue);
		doAction(ac);
	}

	public final Licence getLicence() {
		return licence;
	}

	public final void moveFilterUp(VignetteFilter vignetteFilter) {
		doAction(new MoveFilterAction(vignetteFilter, true));
	}

	public final void moveFilterDown(VignetteFilter vignetteFilter) {
		doAction(new MoveFilterAction(vignetteFilter, false));
	}

	/**
	 * Refires LOAD and ACTIVATED to all listeners and discards the undo history.
	 */
	public final void reInit() {
		initPool();
	}

	/**
	 * Each of the four new values is compared with the filter's current one, null-aware. An action
	 * is created only if at least one differs, so unchanged dialogs leave undo untouched.
	 */
	public final void updateFilter(VignetteFilter filter, FilterCondition newValue, String newKey, String newValue2,
			boolean newActiveValue) {
		boolean same = true;
		if (newValue == null) {
			same = same && filter.getCondition() == null;
		} else {
			same = same && newValue.equals(filter.getCondition());
		}

		if (newKey == null) {
			same = same && filter.getMetadataKey() == null;
		} else {
			same = same && newKey.equals(filter.getMetadataKey());
		}

		if (newValue2 == null) {
			same = same && filter.getValue() == null;
		} else {
			same = same && newValue2.equals(filter.getValue());
		}

		same = same && newActiveValue == filter.isActive();

		if (!same) {

			UpdateFilterAction ua = new UpdateFilterAction(filter, newValue, newKey, newValue2, newActiveValue);
			doAction(ua);
		}
	}

	public final int findFilter(VignetteFilter f) {
		return data.filters.indexOf(f);
	}

	/**
	 * Returns the first spec with an equal key, or null.
	 */
	public final MetadataSpec findMetadataSpec(String key) {
		for (MetadataSpec mdp : data.metadataspecs) {
			if (mdp.getKey().equals(key)) {
				return mdp;
			}
		}
		return null;
	}

	/**
	 * Both the key and the BOUNDED_STRING type must match; a spec with that key but another type
	 * is passed over, which can give null.
	 */
	public final MetadataSpecBoundedString findBoundedMetadataSpec(String key) {
		for (MetadataSpec mdp : data.metadataspecs) {
			if (mdp.getKey().equals(key) && mdp.getType() == MetadataType.BOUNDED_STRING) {
				return (MetadataSpecBoundedString) mdp;
			}
		}
		return null;
	}

	public final void moveIntoNewComplexVignette(List<Vignette> list) {
		MoveIntoComplexVignetteAction u = new MoveIntoComplexVignetteAction(list);
		doAction(u);
	}

	public final void decomplexify(List<Vignette> complex) {
		DecomplexVignetteAction u = new DecomplexVignetteAction(complex);
		doAction(u);
	}

	public final List<String> getMetadataKeys() {
		List<String> ret = new ArrayList<String>();
		for (MetadataSpec ms : data.metadataspecs) {
			ret.add(ms.getKey());
		}
		return ret;
	}

	/**
	 * Any difference from BuiltinMetadata.getAll() by equals counts as user metadata.
	 */
	public final boolean hasUserMetadata() {
		if (!data.metadataspecs.equals(BuiltinMetadata.getAll())) {
			return true;
		}
		return false;
	}

	@Override
	public final FredPool getPool() {
		return this;
	}

	public final void updateLayoutVariable(Exam exam, FredLayoutKey key, String value, boolean boldSet) {
		UpdateLayoutSetting u = new UpdateLayoutSetting(exam, key, value, boldSet);
		doAction(u);
	}

	public final void importLayoutSetting(Exam targetExam, Exam layoutSource, boolean globalAttributes) {
		ImportLayoutSettings u = new ImportLayoutSettings(targetExam, layoutSource, globalAttributes);
		doAction(u);
	}

	/**
	 * Institutional licences have no limit; otherwise the count of non-builtin specs must not
	 * exceed 5. Example: with 8 builtins, 13 specs give 5 and still allow one more; 14 specs give
	 * 6 and refuse.
	 */
	public final boolean allowNewMetaData() {
		if (isInstitutionalLicence()) {
			return true;
		}
		int allowed = 5;
		int existing = countMetadataSpecs() - BuiltinMetadata.count();
		return existing <= allowed;
	}

	public final String getDataVersion() {
		return data.version;
	}

	/**
	 * A stored value of zero or below falls back to ONE; positive values are looked up as a
	 * multiplier.
	 */
	public final PointsInterval getPointsInterval() {
		if (data.pointsInterval > 0) {
			int piInt = data.pointsInterval;
			PointsInterval pi = PointsInterval.getByMultiplierValue(piInt);
			return pi;
		} else {
			return PointsInterval.ONE;
		}
	}

	/**
	 * Writes straight to data, bypassing undo and firing no event.
	 */
	public final void updateDataVersion(String fredversion) {
		data.version = fredversion;
	}

	/**
	 * Appends each spec not already present (by equals) to a copy of the current list. The result
	 * becomes one undoable update with an empty mapping. A null list, or one with nothing new,
	 * creates no action.
	 */
	public final void ensureMetadata(List<MetadataSpec> list) {
		if (list != null) {
			List<MetadataSpec> metadataAfterimport = new ArrayList<MetadataSpec>(data.metadataspecs);
			boolean changed = false;
			for (MetadataSpec metadataSpec : list) {
				if (!metadataAfterimport.contains(metadataSpec)) {
					metadataAfterimport.add(metadataSpec);
					changed = true;
				}
			}
			if (changed) {
				doAction(new UpdateMetadatasAction(metadataAfterimport, new MetadataListMapping()));
			}
		}
	}

	/**
	 * Matches by unique id, not by name; an unknown id throws instead of returning null.
	 */
	public final Exam findExamById(String uniqueExamId) throws NoSuchExamException {
		Exam target = null;
		for (Exam poolexam : data.exams) {
			if (poolexam.getUniqueId().equals(uniqueExamId)) {
				target = poolexam;
				break;
			}
		}
		if (target == null) {
			throw new NoSuchExamException(uniqueExamId);
		}
		return target;
	}

	/**
	 * A null exam always yields false. Otherwise the check stops at the first vignette that holds
	 * quality data versioned for the exam's id.
	 */
	public final boolean qualityDataExists(Exam activeExam) {
		boolean hasDataForActiveExam = false;
		Exam stats = activeExam;
		for (Vignette vig : data.vignettes) {
			if (stats != null && vig.findVersionOfQualityData(stats.getUniqueId()) != null) {
				hasDataForActiveExam = true;
				break;
			}
		}
		return hasDataForActiveExam;
	}

	public final int countBlueprints() {
		return data.bluePrints.size();
	}

	public final Blueprint getBlueprint(int index) {
		return data.bluePrints.get(index);
	}

	public final void addBluePrint(Blueprint prop) {
		CreateBlueprintAction a = new CreateBlueprintAction(prop);
		doAction(a);
	}

	public final void updateBlueprint(Blueprint oldBlueprint, Blueprint values) {
		UpdateBlueprintAction a = new UpdateBlueprintAction(oldBlueprint, values);
		doAction(a);
	}

	public final void removeBlueprint(Blueprint p) {
		RemoveBlueprintAction a = new RemoveBlueprintAction(p);
		doAction(a);
	}

	/**
	 * Returns the first blueprint with an equal name, or null.
	 */
	public final Blueprint findBluePrint(String blueprint) {
		for (Blueprint bp : data.bluePrints) {
			if (bp.getName().equals(blueprint)) {
				return bp;
			}
		}
		return null;
	}

	public final Exam findExamByName(String oldExamName) {
		return data.findExamByName(oldExamName);
	}

	/**
	 * Collects, in exam order, the base vignette of each permuted vignette that reports itself
	 * outdated.
	 */
	public static List<Vignette> findVignettesWithNewerVersion(Exam exam) {
		List<Vignette> ret = new ArrayList<Vignette>();
		for (int i = 0; i < exam.countVignettes(); i++) {
			PermutedVignette pv = exam.getVignette(i);
			if (pv.isOutDated()) {
				ret.add(pv.getVignette());
			}
		}
		return ret;
	}

}
