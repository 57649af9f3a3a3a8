/*
 * An undoable export of one exam. configureAction stores the pool data and returns the exporter
 * for the chosen format, handing it the output path, exam, the pool's metadata specs, the finish
 * listener and the preview, demo and sample solution flags. Once the action has run, actionDone
 * marks the exam EXPORTED and reports an exam update, and undoIt sets it back to PREPARE; both
 * leave the exam state alone for previews.
 */
package de.talvano.fred.model;

import de.talvano.common.actions.AbstractAction;
import de.talvano.fred.export.FredPdfExporter;
import de.talvano.fred.export.FredRtfExporter;
import de.talvano.fred.export.FredWordExporter;

import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

class FredExportAction extends LongUndoAction
	{
		private FredExportType type;

		private Exam exam;

		private String outFile;

		private boolean preview;

		private ActionListener finish;

		private boolean demo;

		private boolean exampleSolution;
		
		private FredPoolData data;
		
		public FredExportAction(Exam exam, String outFile, FredExportType type, boolean preview,
			ActionListener finish, boolean demo, boolean exampleSolution)
			{
				this.exam = exam;
				this.outFile = outFile;
				this.type = type;
				this.preview = preview;
				this.finish = finish;
				this.demo = demo;
				this.exampleSolution = exampleSolution;
			}

		/**
		 * PDF, DOC and ODT each have a case; KLAUS, or any type without a case, reaches the
		 * IllegalStateException.
		 */
		@Override
		final AbstractAction configureAction(FredPoolData data)
			{
				this.data = data;
				final List metadataSpecs = data.metadataspecs;

				switch (type)
					{
						case PDF:

							return new FredPdfExporter(outFile, exam, metadataSpecs, finish, preview,
								demo, exampleSolution);

						case DOC:
							return new FredWordExporter(outFile, exam, metadataSpecs, finish,
								preview, demo, exampleSolution);

						case ODT:
							return new FredRtfExporter(outFile, exam, metadataSpecs, finish,
								preview, demo, exampleSolution);

						default:
							throw new IllegalStateException("unknown type: " + type);
					}
			}

		static
			{
				Logger.getLogger(FredExportAction.class);
			}

		/**
		 * A preview returns an empty collection, so no event reaches listeners.
		 */
		@Override
		final Collection<FredEvent> actionDone()
			{
				if (!preview)
					{
						exam.setState(ExamState.EXPORTED);
						return coll(FredEvent.createExamEvent(EventType.UPDATE, exam));
					}
				else
					return new LinkedList<FredEvent>();
			}

		/**
		 * Sets PREPARE rather than whatever state the exam held before the export.
		 */
		@Override
		public final Collection<FredEvent> undoIt(FredPoolData data)
			{
				if (!preview)
					{
						exam.setState(ExamState.PREPARE);
						return coll(FredEvent.createExamEvent(EventType.UPDATE, exam));
					}
				else
					return coll(null);
			} 

	}
