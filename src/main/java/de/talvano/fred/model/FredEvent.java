/*
 * Carries one change notification that may cover up to five kinds of change: vignettes, the exam,
 * metadata, a filter and a blueprint. Instances come only from the static factories, each of which
 * fills the slots it names and leaves the others null, and no setters exist, so the slots are
 * never reassigned after construction. Readers check each getter for null to see which kinds the
 * event covers. Only the filter part has a public getter; the others are reachable only within
 * this package.
 */
package de.talvano.fred.model;

import java.util.List;

public final class FredEvent
	{
		// at most one event per kind; unused kinds stay null
		private VignetteEvent vignetteEvent;
		private ExamEvent examEvent;
		private MetadataEvent metadataEvent;
		private FilterEvent filterEvent;
		private BlueprintEvent blueprintEvent;

		/**
		 * Private so that every event is built by one of the factories below.
		 */
		private FredEvent(final VignetteEvent vignetteEvent, final ExamEvent examEvent,
			final MetadataEvent metadataEvent, final FilterEvent filterEvent,
			final BlueprintEvent blueprintEvent)
			{
				super();
				this.vignetteEvent = vignetteEvent;
				this.examEvent = examEvent;
				this.metadataEvent = metadataEvent;
				this.filterEvent = filterEvent;
				this.blueprintEvent = blueprintEvent;
			}

		final VignetteEvent getVignetteEvent()
			{
				return vignetteEvent;
			}

		final ExamEvent getExamEvent()
			{
				return examEvent;
			}

		final MetadataEvent getMetadataEvent()
			{
				return metadataEvent;
			}

		final BlueprintEvent getBlueprintEvent()
			{
				return blueprintEvent;
			}

		public final FilterEvent getFilterEvent()
			{
				return filterEvent;
			}

		/**
		 * Sends only the event type; the overload further down also names the exam affected.
		 */
		public static FredEvent createExamEvent(final EventType type)
			{
				return new FredEvent(null, new ExamEvent(type), null, null, null);
			}

		public static FredEvent createBlueprintEvent(final EventType type,
			final Blueprint blueprint)
			{
				return new FredEvent(null, null, null, null, new BlueprintEvent(type, blueprint));			
			}
		
		public static FredEvent createExamEvent(final EventType type, final Exam exam)
			{
				return new FredEvent(null, new ExamEvent(type, exam), null, null, null);
			}

		public static FredEvent createMetadataEvent(final EventType type)
			{
				return new FredEvent(null, null, new MetadataEvent(type), null, null);
			}

		public static FredEvent createVignetteEvent(final EventType type)
			{
				return new FredEvent(new VignetteEvent(type), null, null, null, null);
			}

		public static FredEvent createVignetteEvent(final EventType type, final Vignette vignette)
			{
				return new FredEvent(new VignetteEvent(type, vignette), null, null, null, null);
			}

		public static FredEvent createVignetteEvent(final EventType type,
			final List<Vignette> vignettes)
			{
				return new FredEvent(new VignetteEvent(type, vignettes), null, null, null, null);
			}

		/**
		 * Uses the same type for both parts; the next overload takes separate types and payloads
		 * for vignettes and exam.
		 */
		public static FredEvent createVignetteAndExamEvent(final EventType type)
			{
				return new FredEvent(new VignetteEvent(type), new ExamEvent(type), null, null, null);
			}

		public static FredEvent createVignetteAndExamEvent(final EventType vignetteEventType,
			final List<Vignette> vignettes, final EventType examEventType, final Exam exam)
			{
				return new FredEvent(new VignetteEvent(vignetteEventType, vignettes), new ExamEvent(
					examEventType, exam), null, null, null);
			}

		/**
		 * Fills only the filter slot, the single part readable through a public getter.
		 */
		public static FredEvent createFilterEvent(final EventType type, final VignetteFilter filter)
			{
				return new FredEvent(null, null, null, new FilterEvent(type, filter), null);
			}
	}
