/*
 * Complex vignette editor variant that shows the input fields without a questions table.
 */
package de.talvano.fred.gui;

public final class ComplexVignetteComplexFieldsEditor extends
		ComplexVignetteEditor {
	
	@Override
	final boolean hasQuestionsTable() {
		return false;
	}

}
