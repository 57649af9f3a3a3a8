/*
 * Shows one clickable, self-painted button per exam step in a left-aligned row. Each button asks
 * the owning ExamPane for its current step while painting. A click on a button that is not the
 * current step calls selectStep on that pane. updateStatus() repaints every button so the
 * highlight follows step changes made elsewhere.
 */
package de.talvano.fred.gui;

import de.talvano.common.GuiUtils;
import de.talvano.common.images.ImageLoader;
import de.talvano.fred.FredMain;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Row of buttons for the exam steps, highlighting the current step.
 */
public final class ExamStatusPane {
	private static final Font STATUS = new Font(Font.SANS_SERIF, Font.BOLD, 14);

	private ExamPane exPane;

	/**
	 * Filled once with every ExamStep; only iterated for repainting, so its order does not matter.
	 */
	private HashMap<ExamStep, StepButton> buttons;

	private JPanel content;

	public ExamStatusPane(ExamPane exPane) {
		super();
		this.exPane = exPane;
		content = new JPanel();
		content.setOpaque(false);
		buttons = new HashMap<>();
		// 5 pixel horizontal gap plus a 5 pixel strut after each button, and 12 pixels of vertical
		// padding.
		content.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 12));

		for (ExamStep step : ExamStep.values()) {
			StepButton bt = new StepButton(step);

			buttons.put(step, bt);

			content.add(bt);
			content.add(Box.createHorizontalStrut(5));
		}
	}

	public final JPanel getContent() {
		return content;
	}

	public final void updateStatus() {
		for (StepButton bt : buttons.values()) {
			bt.repaint();
		}
	}

	final class StepButton extends JComponent {

		private ExamStep step;

		private Image img;

		private Image hoverImg;

		private Dimension size;

		/**
		 * Corner arc of the rounded background; it also sets the image and text offsets.
		 */
		private int ARC = 10;

		private boolean hover;

		private StepButton(ExamStep step) {
			super();
			this.step = step;

			img = ImageLoader.getImage(step.getImageFile());
			hoverImg = ImageLoader.getImage(step.getHoverImageFile());

			// Fixed size: width is 50 plus the bold 14pt name width, height is 28 + 10 / 2 = 33. A
			// name 60 pixels wide gives 110 by 33.
			size = new Dimension(50 + getFontMetrics(STATUS)
					.stringWidth(step.getDisplayName()), 28 + (ARC / 2));

			setToolTipText(step.getToolTip());

			this.addMouseListener(new MouseAdapter() {

				public final void mouseExited(MouseEvent e) {
					setCursor(GuiUtils.CURSOR_DEFAULT);
					hover = false;
					repaint();
				}

				public final void mouseEntered(MouseEvent e) {
					setCursor(GuiUtils.CURSOR_HAND);
					hover = true;
					repaint();
				}

				public final void mouseClicked(MouseEvent e) {
					if (!selected()) {
						exPane.selectStep(step);
					}

					repaint();
				}
			});
		}

		/**
		 * Minimum, maximum and preferred size all return the same fixed dimension, so layouts
		 * never resize the button.
		 */
		@Override
		public final Dimension getMaximumSize() {
			return getPreferredSize();
		}

		@Override
		public final Dimension getMinimumSize() {
			return getPreferredSize();
		}

		@Override
		public final Dimension getPreferredSize() {
			return size;
		}

		@Override
		protected final void paintComponent(Graphics graphics) {
			super.paintComponent(graphics);
			Graphics2D g = (Graphics2D) graphics;

			g.setRenderingHints(GuiUtils.antiAliasHints());

			// hover or selected
			if (hover || selected()) {
				g.setColor(Color.white);

				if (!selected()) {
					g.setColor(FredMain.TITLE_BACKGROUND_HOVER);
				}
			} else {
				g.setColor(FredMain.TITLE_BACKGROUND);
			}

			g.fillRoundRect(0, 0, size.width, size.height, ARC, ARC);

			// The second image is shown both when hovering and when selected.
			Image toDraw = (!selected() && !hover) ? (img) : (hoverImg);

			g.drawImage(toDraw, (ARC / 2) - 2, (ARC / 2) - 2, this);

			// draw display name

			g.setColor(FredMain.BACKGROUND);
			g.setFont(STATUS);

			// The name starts at x 34, right of the icon drawn at (3, 3), with its baseline one
			// font height below y 3.
			g.drawString(step.getDisplayName(), 34, (ARC / 2) - 2
					+ getFontMetrics(STATUS).getHeight());

		}

		/**
		 * Queried on every paint and click, so the button holds no selection state of its own.
		 */
		private boolean selected() {

			if (exPane.getCurrentStep() == step) {
				return true;
			} else {
				return false;
			}
		}
	}

}
