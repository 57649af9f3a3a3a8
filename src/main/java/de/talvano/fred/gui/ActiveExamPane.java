/*
 * Draws a status strip showing the active exam's name with its counts of tasks, questions and
 * points, or a note that no exam is active. It listens to the pool's exam events to refresh that
 * text. The left 50 pixels act as a close button: hovering there shows a hand cursor while an exam
 * is active, and a click clears the pool's active exam.
 */
package de.talvano.fred.gui;

import de.talvano.common.GuiUtils;
import de.talvano.common.images.ImageLoader;
import de.talvano.fred.FredMain;
import de.talvano.fred.model.Exam;
import de.talvano.fred.model.ExamEvent;
import de.talvano.fred.model.FredListener;
import de.talvano.fred.model.FredPool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JComponent;

public final class ActiveExamPane extends JComponent {
	
	FredPool pool;
	private String text;
	private static final Font FONT_BOLD = new Font(Font.SANS_SERIF, Font.BOLD, 12);	
	private Image closeCurrent;
	private Image noCurrent;
	private Image icon;
	/**
	 * A width of 10000 lets a layout stretch the strip across its container, while the height
	 * stays at 35.
	 */
	private static Dimension SIZE = new Dimension(10000, 35);
	/**
	 * Records whether the hand cursor is shown, so mouseMoved only changes the cursor when the
	 * pointer crosses the 50-pixel boundary.
	 */
	private boolean hover;

	public ActiveExamPane(FredPool p) {
		this.pool = p;
		pool.addExamListener(new FredListener() {

			@Override
			public final void actionPerformed(Object o) {
				ExamEvent ee = (ExamEvent) o;
				// Activation always refreshes the strip, an update refreshes it only when it
				// concerns the exam now active, and other event types are ignored.
				switch (ee.getType()) {
					case ACTIVATED:
						updateStatus();
						break;
					case UPDATE:
						if (ee.getExam().equals(pool.getActiveExam()))
							updateStatus();
						break;
					default:
						break;
				}
			}
		});
		closeCurrent = ImageLoader.getImage("fred_funktion_schliessen_aktiv.png");
		noCurrent = ImageLoader.getImage("fred_funktion_schliessen_inaktiv.png");
		addMouseListener(new MouseAdapter() {
			@Override
			public final void mouseExited(MouseEvent e) {
				setCursor(GuiUtils.CURSOR_DEFAULT);
				hover = false;
				repaint();
			}
			
			@Override
			public final void mouseEntered(MouseEvent e) {
				if (e.getX() < 50 && pool.getActiveExam() != null) {
					setCursor(GuiUtils.CURSOR_HAND);
					hover = true;
					repaint();
				}
			}
			
			@Override
			public final void mouseClicked(MouseEvent e) {
				// The click zone matches the icon area; a click there clears the active exam
				// without checking whether one is set.
				if (e.getX() < 50)
					pool.setActive(null);
				repaint();
			}
		});
		addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public final void mouseMoved(MouseEvent e) {
				if (e.getX() < 50) {
					if (!hover && pool.getActiveExam() != null) {
						setCursor(GuiUtils.CURSOR_HAND);
						hover = true;
						repaint();
					}
				} else {
					if (hover) {
						setCursor(GuiUtils.CURSOR_DEFAULT);
						hover = false;
						repaint();
					}
				}
			}
		});
		updateStatus();
	}

	/**
	 * Rebuilds the label, e.g. "Aktive Prüfung: X (3 Aufgaben, 12 Fragen, … Punkte)", with points
	 * formatted by the pool's points interval, and swaps between the active and inactive close
	 * images.
	 */
	final void updateStatus() {
		Exam active = pool.getActiveExam();
		if (active != null) {
			text = "Aktive Prüfung: " + active.getName() + " ("
					+ active.countNonHeadingVignettes() + " Aufgaben, "
					+ active.countQuestions() + " Fragen, "
					+ pool.getPointsInterval().displayPoints(active.countPointsAsThreeDecimal()) + " Punkte)";
			icon = closeCurrent;
		} else {
			text = "Keine Prüfung aktiv.";
			icon = noCurrent;
		}
		repaint();
	}
	
	@Override
	public final Dimension getMaximumSize() {
		// Minimum and maximum size use JComponent's own preferred-size calculation rather than the
		// fixed SIZE.
		return super.getPreferredSize();
	}
	
	@Override
	public final Dimension getMinimumSize() {
		return super.getPreferredSize();
	}
	
	@Override
	public final Dimension getPreferredSize() {
		return SIZE;
	}
	
	@Override
	public final void paintComponent(Graphics g) {
		Dimension size = getSize();
		Graphics2D g2 = (Graphics2D) g;
		g2.setColor(FredMain.BACKGROUND);
		g2.fillRect(0, 0, size.width, size.height);
		g2.setRenderingHints(GuiUtils.antiAliasHints());
				
		g2.setColor(FredMain.TITLE_BACKGROUND);
		// The rounded box starts at x 20 and leaves 30 pixels free on the right. At the preferred
		// height of 35, it is 20 pixels tall and holds the icon at x 25 and the text from x 50,
		// where the clickable zone ends.
		g2.fillRoundRect(20, 0, size.width - 20 - 30, size.height - 15, 10, 10);
		g2.setColor(Color.BLACK);
		g2.setFont(FONT_BOLD);
		g2.drawString(text, 50, 15);
		g2.drawImage(icon, 25, 1, this);
		
	}

}
