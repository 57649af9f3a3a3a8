/*
 * Presents the exams of a FredPool as table rows, reading each row straight from the pool by index
 * rather than keeping its own list. The constructor registers a listener on the pool so that
 * creating, updating, deleting or loading exams refreshes the whole table. Four column objects,
 * built once on first request, each turn a row index into a display string via exam(row).
 */
package de.talvano.fred.gui;

import de.talvano.common.Stuff;
import de.talvano.common.gui.table.Col;
import de.talvano.fred.gui.table.FredTableModel;
import de.talvano.fred.model.Exam;
import de.talvano.fred.model.ExamEvent;
import de.talvano.fred.model.FredListener;
import de.talvano.fred.model.FredPool;

import java.util.Comparator;
import java.util.Date;

public final class ExamsTableModel extends FredTableModel<Exam>
	{
	private FredPool openPool;

	public ExamsTableModel(final FredPool openPool)
		{
		this.openPool=openPool;
		openPool.addExamListener(new FredListener()
			{
			public final void actionPerformed(final Object e)
				{
				switch (((ExamEvent) e).getType())					{
					// Any of these event types invalidates all rows, since row indexes map
					// directly to pool positions; other event types are ignored.
					case CREATE:case UPDATE:case DELETE:case LOAD:fireTableDataChanged();	break;
						}	}});
		}

	protected final String getModelName()
		{return getClass().getName();}

	public final int getRowCount()
		{
		return openPool.countExams();
		}

	public final Exam exam(final int rowIndex)
		{
		return openPool.getExam(rowIndex);
		}

	private Col<?> cols[];

	/**
	 * Builds the column array on the first call and returns the same array afterwards, so the
	 * column order is fixed as name, finalized date, task count, points.
	 */
	public final Col<?>[] getAllCols()
		{
		if (cols==null)
			{
			cols=new Col<?>[] {new Name(),
				new Finalized(),
				new NumVigns(),
				new NumPunkte(),
					};
			}
		return cols;
		}

	final class Name extends Col<String>
		{
		public final String colName()
			{return "Name";}

		protected final Class<String> dataClass()
			{return String.class;}

		public final String getValue(final int row)
			{
			return exam(row).getName();
			}	}

	final class Finalized extends Col<String>
		{

		public final String colName()
			{return "Festgeschrieben am";}

		protected final Class<String> dataClass()
			{return String.class;}

		@Override
		public final Comparator<String> individualComparator()
			{
			return new Comparator<String>()
				{
				// Sorts by parsing the displayed strings back into dates; a string that parses to
				// null sorts after any dated one, and two such strings count as equal.
				public final int compare(final String _o1, final String _o2)
					{
					final String o1 = _o1;
					final String o2 = _o2;
					final Date d1 = Stuff.parseDateTime(o1);
					final Date d2 = Stuff.parseDateTime(o2);
					if (d1==null && d2==null)
						return 0;
					if (d1==null)
						return 1;
					if (d2==null)
						return -1;
					return d1.compareTo(d2);
					}	};
			}

		public final String getValue(final int row)
			{
			final Exam e = exam(row);
			if (e.isFinalized())
				return Stuff.formatDateTime(e.getFinalized());
			else
				return "<nicht festgeschrieben>";

			}	}

	final class NumVigns extends Col<String>
		{

		public final String colName()
			{return "Aufgaben";}

		protected final Class<String> dataClass()
			{return String.class;}

		public final String getValue(final int row)
			{
			final Exam e = exam(row);
			return ""+e.countVignettes();
			}	}


	final class NumPunkte extends Col<String>
		{

		public final String colName()
			{
			return "Punkte";
			}

		protected final Class<String> dataClass()
			{
			return String.class;
			}

		/**
		 * Formatting is delegated to the pool's points interval, applied to the exam's
		 * three-decimal point count.
		 */
		public final String getValue(final int row)
			{
			final Exam e = exam(row);
			return openPool.getPointsInterval().displayPoints(e.countPointsAsThreeDecimal());
			}

		}

	}
