/*
 * Assembles the main view of one pool: a filter pane on the left, and on the right a vertical
 * split with the vignettes window above the questions window. One TopLevelFilter is shared by the
 * filter pane and the vignettes window. The questions window is handed to the vignettes window as
 * well. The remaining methods delegate to these two windows.
 */
package de.talvano.fred.gui;

import de.talvano.fred.FredMain;
import de.talvano.fred.filter.TopLevelFilter;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.Vignette;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import org.apache.log4j.Logger;

public class PoolPane {
	
	private static final Logger log = Logger.getLogger(PoolPane.class);
	
	private JPanel content;
	
	private TopLevelFilter topFilter;
	
	private QuestionsWindow questionsWindow;
	private VignettesWindow vignettesWindow;
	
	public PoolPane (FredPool pool, final JFrame superFrame) {
		
		content = new JPanel (new BorderLayout ());
		content.setBackground(FredMain.BACKGROUND);
		content.setOpaque(true);
		// Empty insets of 25 at the top, 15 on the left, 15 at the bottom and 25 on the right.
		content.setBorder(BorderFactory.createEmptyBorder(25, 15, 15, 25));
		
		// Top level filter
		topFilter = new TopLevelFilter (pool);
		
		questionsWindow = new QuestionsWindow(superFrame, pool);
		
		// Must come after questionsWindow is created, because the vignettes window is given that
		// instance.
		vignettesWindow = new VignettesWindow(superFrame, pool, topFilter, questionsWindow);
		
		// Vignettes + Fragen
		JSplitPane vquest = new JSplitPane (JSplitPane.VERTICAL_SPLIT);
		vquest.setLeftComponent(vignettesWindow.createComponent());
		vquest.setRightComponent (questionsWindow.createComponent());
		
		// The vignettes get 60 percent of any extra height and the questions get 40 percent.
		vquest.setResizeWeight(0.6);
		vquest.setOpaque(false);
		vquest.setBorder (BorderFactory.createEmptyBorder());
		
		// Filter + rest
		JSplitPane all = new JSplitPane (JSplitPane.HORIZONTAL_SPLIT);
		FilterPane filterPane = new FilterPane (superFrame, pool, topFilter);
		all.setLeftComponent(filterPane.getComponent());
		
		all.setRightComponent(vquest);
		
		// Only 5 percent of any extra width goes to the filter pane; the rest goes to the vignette
		// and question split.
		all.setResizeWeight(0.05);
		all.setOpaque(false);
		all.setBorder (BorderFactory.createEmptyBorder());
		
		
		content.add(all, BorderLayout.CENTER);
	}
	
	public final JPanel getContent() {
		return content;
	}
	
	
	public final void cancelEdit() {
		questionsWindow.cancelEdit();
	}

	public final Vignette getCurrentlySelectedVignette() {
		return vignettesWindow.getCurrentlySelectedVignette();
	}

	/**
	 * Updates all fields in the questions window
	 */
	public final void commitEditors() {
		
		// First refreshes the questions window from the selected vignette, passed as a one-element
		// list. With no selection that step is skipped, but the editors are still committed.
		Vignette sel = vignettesWindow.getCurrentlySelectedVignette();

		if (sel != null) {
			
			List<Vignette> singleSel = new ArrayList<Vignette>();
			singleSel.add(sel);
			
			questionsWindow.updateFields(singleSel);
		}

		// Commit data -> model
		questionsWindow.commitEditors();
	}
	
}
