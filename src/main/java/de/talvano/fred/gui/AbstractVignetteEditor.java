/*
 * Base editor for vignette tasks, combining a heading field, intro and outro text areas, an image
 * editor, a toolbar and, if the subclass asks for one, a questions table. Registered listeners get
 * editorDataChanged whenever one of the three text fields loses focus, and they are also attached
 * to the image editor. reasonNotPlausible reads the content through the subclass getters and
 * rejects a vignette only when all of that content is empty.
 */
package de.talvano.fred.gui;

import de.talvano.common.GuiUtils;
import de.talvano.common.Stuff;
import de.talvano.common.gui.DialogSubmitListener;
import de.talvano.common.gui.ModelEditorListener;
import de.talvano.common.images.ImageLoader;
import de.talvano.fred.gui.components.FredTextField;
import de.talvano.fred.gui.components.LargeTextInputDialog;
import de.talvano.fred.model.FredQuestion;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

public abstract class AbstractVignetteEditor implements FredEditor {

	ImageQuestionEditor imageEditor;
	FredTextArea intro;
	FredTextArea outro;
	FredTextField heading;
	JTable table;
	/**
	 * Data-change listeners, kept so they can be attached again when createFieldsPane replaces the
	 * image editor.
	 */
	private List<ModelEditorListener> listeners;

	public AbstractVignetteEditor() {
		imageEditor = new ImageQuestionEditor();
		intro = new FredTextArea(3, 60);
		outro = new FredTextArea(3, 60);
		heading = new FredTextField(20);
		listeners = new LinkedList<ModelEditorListener>();
	}

	abstract boolean hasQuestionsTable();

	/**
	 * Builds a new panel on each call. With a questions table, the toolbar sits on top, the table
	 * in the middle and the fields below; without one, the fields fill the centre.
	 */
	public final JComponent getComponent() {

		JPanel content = new JPanel(new BorderLayout(5, 5));
		JComponent toolbar = createToolbar();
		content.add(toolbar, BorderLayout.NORTH);
		if (hasQuestionsTable()) {
			JComponent table = createQuestionsTable();
			content.add(table, BorderLayout.CENTER);
			content.add(createFieldsPane(), BorderLayout.SOUTH);
		} else
			content.add(createFieldsPane(), BorderLayout.CENTER);
		return content;
	}

	private JComponent createFieldsPane() {
		// Each of the three focus listeners treats losing focus as the end of an edit and notifies
		// every registered listener.
		heading.setFilloutHint("Überschrift der Aufgabe");
		heading.addFocusListener(new FocusListener() {

			public final void focusGained(FocusEvent e) {
			}

			public final void focusLost(FocusEvent e) {
				for (ModelEditorListener el : listeners) {
					el.editorDataChanged();
				}
			}
		});
		intro.setFilloutHint("Einleitung zur Aufgabe...");
		intro.addFocusListener(new FocusListener() {

			public final void focusGained(FocusEvent e) {
			}

			public final void focusLost(FocusEvent e) {
				for (ModelEditorListener el : listeners) {
					el.editorDataChanged();
				}
			}
		});
		outro.setFilloutHint("Schlusstext zur Aufgabe...");
		outro.addFocusListener(new FocusListener() {

			public final void focusGained(FocusEvent e) {
			}

			public final void focusLost(FocusEvent e) {
				for (ModelEditorListener el : listeners) {
					el.editorDataChanged();
				}				
			}
		});
		JScrollPane isp = GuiUtils.createScrollPane(intro,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		intro.setLineWrap(true);
		intro.setWrapStyleWord(true);
		JScrollPane ssp = GuiUtils.createScrollPane(outro,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		outro.setLineWrap(true);
		outro.setWrapStyleWord(true);
		// Replaces the image editor made in the constructor, so the listeners collected so far are
		// attached to the new one here. Listeners added later reach it through
		// addDataChangedListener.
		imageEditor = new ImageQuestionEditor();
		for (ModelEditorListener el : listeners) {
			imageEditor.addDataChangedListener(el);
		}
		// Starts the fields empty before they are laid out.
		clear();
		JPanel content = new JPanel(new MigLayout());
		// The heading spans three columns of the first row and wraps. In the second row, intro and
		// outro each share a cell with their enlarge button through split(2), and the image editor
		// closes the row.
		content.add(heading, new CC().span(3).growX().wrap());
		content.add(isp, new CC().grow().split(2));
		content.add(setupEnlarge(intro),
				new CC().alignY("top").gapAfter("unrel"));
		content.add(ssp, new CC().grow().split(2));
		content.add(setupEnlarge(outro), new CC().alignY("top"));
		content.add(imageEditor.content, new CC().wrap());
		return content;
	}

	/**
	 * Creates a button that opens a large input dialog titled with the area's tooltip and
	 * prefilled with its current text; on submit, the dialog text is written back into the area.
	 */
	private JButton setupEnlarge(final FredTextArea textArea) {
		JButton button = new JButton(ImageLoader
				.getImageIcon("fred_toolbar_enlarge_unselect.png"));
		button.addActionListener(new ActionListener() {

			public final void actionPerformed(ActionEvent e) {
				final LargeTextInputDialog lti = new LargeTextInputDialog(
						textArea.getToolTipText());
				lti.setSubListener(new DialogSubmitListener() {

					public final void submitted() {
						textArea.setText(lti.getText());
					}
				});
				lti.setContent(textArea.getText());
				lti.setVisible(true);

			}
		});
		button.setIconTextGap(0);
		button.setMargin(new Insets(0, 0, 0, 0));
		button.setToolTipText("Großes Eingabefeld anzeigen für "
				+ textArea.getToolTipText());
		return button;
	}

	abstract JComponent createQuestionsTable();

	abstract void updateCurSel();

	abstract List<FredQuestion> currentlySelected();

	abstract JComponent createToolbar();

	protected abstract String getOutro();

	protected abstract String getIntro();

	protected abstract String getHeading();

	protected abstract boolean hasQuestions();

	/**
	 * Resets all four inputs; it relies on imageEditor being non-null, which the constructor
	 * ensures.
	 */
	public void clear() {
		imageEditor.clear();
		intro.setText("");
		outro.setText("");
		heading.setText("");
	}

	public final void addDataChangedListener(ModelEditorListener l) {
		listeners.add(l);
		imageEditor.addDataChangedListener(l);
	}

	@Override
	public final String reasonNotPlausible() {
		// Returns the message only when title, intro, outro, image and questions are all missing;
		// a vignette holding just an image gets null.
		boolean noTitle = Stuff.isEmptyString(getHeading());
		boolean noIntro = Stuff.isEmptyString(getIntro());
		boolean noOutro = Stuff.isEmptyString(getOutro());
		boolean noImage = imageEditor.hasImage() == false;
		boolean noQuestion = !hasQuestions();
		if (noTitle && noIntro && noOutro && noImage && noQuestion)
			return "Eine komplexe Aufgabe muss mindestens einen Titel, eine Einleitung, einen Schlusstext, ein Bild oder eine Frage enthalten.";
		return null;
	}
}
