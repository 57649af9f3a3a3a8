package de.talvano.fred.gui;

import de.talvano.fred.gui.components.FredTextField;
import de.talvano.fred.model.Exam;
import de.talvano.fred.model.FredPermutation;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public final class PermutationEditor {
	
	private FredTextField text;
	private JPanel content = new JPanel(new BorderLayout());
	
	public PermutationEditor() {
		text = new FredTextField("Variantenname", 40);
		content.add(text, BorderLayout.CENTER);
	}

    /**
     * Liefert den Inhalt dieses Editors, der eingefügt werden kann
     * @return Panel mit dem Eingabefeld für den Variantennamen
     */
    public final JPanel getContent() {
    	return content;
    }
	
	public final void clear() {
		// Resets to the placeholder, which becomes the permutation name if the user does not
		// change it.
		text.setText("Variantenname");
	}

	public final FredPermutation createNewPermutation(Exam exam) {
		return exam.createNewPermutation(text.getText());
	}
}
