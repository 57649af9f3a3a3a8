/*
 * Holds the rows of an answer-editing table as VolatileAnswer wrappers that keep pending text and
 * correctness edits apart from the original FredAnswer. init fills the list with the given answers
 * and pads it with empty rows up to 30, and getAnswers turns the non-blank rows back into answers.
 * A non-null fixedAnswerNum locks the layout: clear seeds five answers A to E, inserts and deletes
 * are ignored, rows after index 4 are read-only, and moves may not cross the row at
 * fixedAnswerNum. Both inner columns read and write the shared data list by row index.
 */
package de.talvano.fred.gui;

import de.talvano.common.Stuff;
import de.talvano.common.gui.table.Col;
import de.talvano.fred.gui.table.FredTableModel;
import de.talvano.fred.model.FredAnswer;

import java.util.ArrayList;
import java.util.List;

public final class FredAnswerTableModel extends FredTableModel<VolatileAnswer> {
/**
 * init replaces this list wholesale, and the inner columns read the field on each call, so they
 * always see the current list.
 */
private ArrayList<VolatileAnswer> data = new ArrayList<VolatileAnswer>();

/**
 * Null means rows may be freely inserted, deleted and moved.
 */
private Integer fixedAnswerNum;

final class Correct extends Col {
	@Override
	public String colName() {
		return "Wahr";
	}

	@Override
	protected int getDefaultWidth() {
		return 70;
	}

	@Override
	protected int getMaxWidth() {
		return 100;
	}

	@Override
	protected Class<Boolean> dataClass() {
		return Boolean.class;
	}

	@Override
	public boolean isEditable() {
		return true;
	}

	@Override
	public Object getValue(final int row) {
		return data.get(row).isCorrect();
	}

	@Override
	protected void setValue(final Object value, final int row) {
		final boolean val = (Boolean) value;
		// The last remaining correct answer cannot be unchecked.
		if (val || countCorrectAnswers() != 1) {
			final VolatileAnswer original = data.get(row);

			// Setting the value back to the original's resets newCorrect to null, so getAnswers
			// treats the row as unchanged; padding rows have no original and always store the
			// value.
			if (original.original != null && original.original.isCorrect() == val) {
				original.newCorrect = null;
			}
			else {
				original.newCorrect = val;
			}

		}
	}
}

public FredAnswerTableModel(final Integer fixedAnswerNum) {
	this.fixedAnswerNum = fixedAnswerNum;
}

@Override
public final boolean isCellEditable(final int rowIndex, final int columnIndex) {
	if (!super.isCellEditable(rowIndex, columnIndex)) {
		return false;
	}

	// With a fixed number, only rows 0 to 4, the five seeded by clear, can be edited.
	if (hasFixedAnswerNum() && rowIndex > 4) {
		return false;
	}
	return true;
}

@Override
protected final String getModelName() {
	return "de.talvano.fred.gui.FredAnswerTableModel";
}

@Override
public final int getRowCount() {
	return data.size();
}

public final void moveDownSelected(final int[] rows) {
	if (hasFixedAnswerNum()) {
		int max = 0;
		if (rows != null && rows.length > 0) {
			max = rows[0];
			for (int i = 0; i < rows.length; i++) {
				if (rows[i] > max) {
					max = rows[i];
				}
			}
		}
		// Example: with fixedAnswerNum 5, a selection whose highest row is 4 is not moved down. A
		// null or empty selection gives max 0, which blocks only when fixedAnswerNum is 1.
		if (max == fixedAnswerNum - 1) {
			return;
		}
	}
	Stuff.moveDown(data, rows);
	fireTableDataChanged();
}

public final void moveUpSelected(final int[] rows) {
	if (hasFixedAnswerNum() && rows != null) {
		// The first row after the fixed rows must not move up into them.
		for (int i = 0; i < rows.length; i++) {
			if (rows[i] == fixedAnswerNum) {
				return;
			}
		}
	}
	Stuff.moveUp(data, rows);
	fireTableDataChanged();
}

public final void insertNewRow(final int row) {
	if (hasFixedAnswerNum()) {
		return;
	}
	// A negative row appends the new empty row at the end instead.
	if (row >= 0) {
		data.add(row, new VolatileAnswer());
		fireTableDataChanged();
		return;
	}
	data.add(new VolatileAnswer());
	fireTableDataChanged();
}

private boolean hasFixedAnswerNum() {
	if (fixedAnswerNum != null) {
		return true;
	}
	return false;
}

public final void clear() {
	final List<FredAnswer> list = new ArrayList<FredAnswer>(0);
	if (hasFixedAnswerNum()) {
		list.add(new FredAnswer("A", true));
		list.add(new FredAnswer("B", false));
		list.add(new FredAnswer("C", false));
		list.add(new FredAnswer("D", false));
		list.add(new FredAnswer("E", false));
	}
	// init pads these five with empty rows up to 30.
	init(list);
}

public final List<FredAnswer> getAnswers() {
	final List<FredAnswer> ret = new ArrayList<FredAnswer>();
	for (final VolatileAnswer answer : data) {
		// Blank rows, including padding, are dropped; an untouched row returns its original
		// object, while any change builds a new FredAnswer.
		if (answer.getText().trim().length() > 0) {
			ret.add((answer.newText == null) && (answer.newCorrect == null) ? answer.original
					: new FredAnswer(answer.getText(), answer.isCorrect()));
		}
	}
	return ret;
}

public final void init(final List<FredAnswer> answers) {
	data = new ArrayList<VolatileAnswer>(30);
	for (final FredAnswer answer : answers) {
		data.add(new VolatileAnswer(answer));
	}
	// Pads to 30 rows; a list of 30 or more answers gets no padding.
	for (int i = 0; i < 30 - answers.size(); i++) {
		data.add(new VolatileAnswer());
	}
	fireTableDataChanged();
}

public final List<Object> getObjects(final int[] rows) {
	final List<Object> ret = new ArrayList<Object>(rows.length);
	for (final int row : rows) {
		ret.add(data.get(row));
	}
	return ret;
}

/**
 * Counterpart to getObjects: finds each given row object's current index via indexOf, giving -1
 * for objects no longer in the list.
 */
public final int[] findObjects(final List<Object> objects) {
	int[] ret = new int[objects.size()];
	for (int i = 0; i < objects.size(); i++) {
		Object toFind = objects.get(i);
		ret[i] = data.indexOf(toFind);
	}
	return ret;
}

public final void deleteRow(final int index) {
	// Deleting is disabled for a fixed answer set, and a negative index (no selection) is ignored.
	if (hasFixedAnswerNum() || index < 0) {
		return;
	}
	data.remove(index);
	fireTableDataChanged();
}

@Override
public final Col<?>[] getAllCols() {
	// Column order: answer text first, then the correctness checkbox.
	return new Col[] { new Answer(), new Correct() };
}

final class Answer extends Col {
	@Override
	public String colName() {
		return "Antwortoption";
	}

	@Override
	protected Class<String> dataClass() {
		return String.class;
	}

	@Override
	public boolean isEditable() {
		return true;
	}

	@Override
	protected int getDefaultWidth() {
		return 200;
	}

	@Override
	protected int getMaxWidth() {
		return 10000;
	}

	@Override
	public Object getValue(final int row) {
		return data.get(row).getText();
	}

	@Override
	protected void setValue(final Object value, final int row) {
		final String val = (String) value;
		final VolatileAnswer original = data.get(row);
		// Maybe text was changed to exactly the original one. Then we set newText to null instead.
		if (original.original != null && original.original.getText().equals(val)) {
			original.newText = null;
		}
		else {
			original.newText = val;
		}
	}
}

private int countCorrectAnswers() {
	int count = 0;
	for (final VolatileAnswer answer : data) {
		// A checked row with empty text does not count, so it neither satisfies hasCorrectAnswers
		// nor lets the last real correct answer be unchecked.
		if (answer.isCorrect() && !Stuff.isEmptyString(answer.getText())) {
			count++;
		}
	}
	return count;
}

public final boolean hasCorrectAnswers() {
	if (countCorrectAnswers() > 0) {
		return true;
	}
	return false;
}
}
