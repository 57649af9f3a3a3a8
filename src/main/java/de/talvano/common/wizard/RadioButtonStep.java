/*
 * A wizard step that shows its choices as one group of radio buttons, each bound to its choice
 * object so that the selected value can be read back. Subclasses call init with a title, the
 * choices, optional help texts and a background before the component is built.
 */
package de.talvano.common.wizard;

import de.talvano.common.GuiUtils;
import de.talvano.common.gui.ZensusPanel;

import java.awt.Color;
import java.awt.Component;
import java.util.Collection;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

public abstract class RadioButtonStep<T extends WizardState, U> extends
		AbstractWizardStep<T> {

	private JPanel content;

	/**
	 * When false, getComponent builds the panel once and returns the same one afterwards.
	 */
	private boolean contentMayVary = false;

	private ButtonGroup typeGroup = new ButtonGroup();
	private Collection<U> choices;
	private String title;
	private List<String> helps;
	private Color background;

	protected RadioButtonStep(boolean contentMayVaryDepending) {
		this.contentMayVary = contentMayVaryDepending;
	}

	protected final void init(String title2, Collection<U> choices2, List<String> help,
			Color background) {
		this.choices = choices2;
		this.title = title2;
		this.helps = help;
		this.background = background;
	}

	public final Component getComponent() {

		if (contentMayVary == false && content != null) {
			return content;
		}

		content = new ZensusPanel(new LC().wrapAfter(1));
		if (background != null) {
			content.setBackground(background);
		}
		boolean first = true;
		int i = 0;
		for (U objType : choices) {
			JRadioButton button = new JRadioButton(objType.toString());
			if (background != null) {
				button.setBackground(background);
			}
			button.setModel(new ObjectButtonModel(objType));
			typeGroup.add(button);
			// Help texts are matched to choices by iteration order, so the list needs an entry for
			// every choice; a null entry gives no help button. With choices [A, B] and helps
			// [null, "x"], A stands alone and B shares its cell with a help button.
			if (helps != null && helps.get(i) != null) {
				content.add(button, new CC().split(2));
				JButton helpButton = GuiUtils.createHelpButton(objType.toString(),
						helps.get(i));
				content.add(helpButton, new CC().tag("right"));
			} else {
				content.add(button, new CC());
			}
			// The first choice starts selected, so getChoice finds a selection whenever there is
			// at least one choice.
			if (first) {
				button.setSelected(true);
				first = false;
			}
			i++;
		}
		return content;

	}

	public final String getTitle() {
		return title;
	}

	/**
	 * A button model that carries its choice, which lets getChoice map the group's selection back
	 * to the object.
	 */
	public final class ObjectButtonModel extends JToggleButton.ToggleButtonModel {

		private U object;

		public ObjectButtonModel(U objType2) {
			this.object = objType2;
		}

		public final U getObject() {
			return object;
		}

	}
	
	public final U getChoice() {
		// The cast holds because every button gets an ObjectButtonModel. getSelection is null when
		// no button exists, for example with empty choices or before getComponent runs.
		ObjectButtonModel bm = (ObjectButtonModel) typeGroup.getSelection();
		U typ = bm.getObject();
		return typ;
	}
	
	public final String getInstructions() {
		return null;
	}

}
