/*
 * Preferences dialog with two local property fields and a combo box for the points interval. init
 * selects the pool's current interval while the item listener is muted. When the user picks
 * another interval, the listener checks each question's points against it. If any question does
 * not fit, it switches back to the previous interval and lists the offending questions.
 * submitDialog saves the properties and applies a changed interval to the pool.
 */
package de.talvano.fred.gui;

import de.talvano.common.GuiUtils;
import de.talvano.common.PointsInterval;
import de.talvano.common.Stuff;
import de.talvano.common.gui.components.LocalPropertyComponent;
import de.talvano.fred.FredMain;
import de.talvano.fred.gui.components.FredLocalPropertyComponent;
import de.talvano.fred.model.FredQuestion;
import de.talvano.fred.model.Vignette;

import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

/**
 * Parameter des Programms
 */
public final class FredPreferencesDialog extends FredDialog {
	/**
	 * Built on the first getRoundedWindow call and reused after that.
	 */
	private RoundedWindow roundedWindow; 
	private List<LocalPropertyComponent> localProps;
	private JComboBox<PointsInterval> pointsIntervalBox;
	private PointsIntervalItemListener piListener;
	private FredMain fredMain;

	public FredPreferencesDialog(Frame parent, FredMain main) throws HeadlessException {
		super("Einstellungen", parent);
		fredMain = main;
		final FredPreferencesDialog dialog = this;

		localProps = new ArrayList<>();

		dialog.localProps.add(new FredLocalPropertyComponent("user.no_auto_update_on_startup", "Keine Pr\u00fcfung auf Updates beim Start des Programms.", LocalPropertyComponent.Type.CHECKBOX));
		dialog.localProps.add(
			new FredLocalPropertyComponent(
				"user.autosave_interval",
				"Intervall f\u00fcr Automatische Sicherheitskopie in Minuten", null, "10", LocalPropertyComponent.Type.NUMBER_NO_SPINNER,
				"Fred speichert automatisch nach der angegebenen Zahl von Minuten den Fragenpool in eine Sicherheitskopie. "
				+ "Diese ist f\u00fcr den Fall gedacht, dass \u00c4nderungen nicht verloren gehen, falls "
				+ "das Programm unerwartet beendet wird. Setzen Sie den Wert auf 0, wenn Sie keine "
				+ "automatische Speicherung w\u00fcnschen. Hinweis: die \u00c4nderung wirkt erst ab dem n\u00e4chsten Start von Fred.",
				"hilfe.png",
				null
			)
		);

		// Punkteinterval
		dialog.pointsIntervalBox = new JComboBox<>(PointsInterval.availableValues(PointsInterval.ProgramType.NORMAL));
		// Inner-class instance, so its handler can reach the pool through fredMain and set this
		// dialog's pointsIntervalBox.
		dialog.piListener = dialog.new PointsIntervalItemListener();
		dialog.pointsIntervalBox.addItemListener(dialog.piListener);

		// Runs only once localProps, the combo box and its listener exist, because init uses both
		// the listener and the box.
		init();
	}

	@Override
	public final void init() {
		super.init();

		// The listener is muted so that selecting the pool's interval neither runs the
		// compatibility check nor records a previous value. Notification resumes right after.
		piListener.unsetNotify();
		pointsIntervalBox.setSelectedItem(fredMain.getPool().getPointsInterval());
		piListener.setNotify();
	}

	@Override
	protected final RoundedWindow getRoundedWindow() {
		if (roundedWindow == null) {
			roundedWindow = new RoundedWindow("Einstellungen", createTable(), new JPanel());
		}

		return roundedWindow;
	}

	private JComponent createTable() {
		final JPanel pane = new JPanel(new MigLayout());

		for (LocalPropertyComponent lp : localProps) {
			final JComponent help = lp.getHelpButton();

			pane.add(lp.getKeyLabel(), new CC());
			// Each row holds the label and the field, plus the help button when there is one. wrap
			// goes on the row's last component, so MigLayout starts the next property on a new
			// line.
			pane.add(lp.getValueField(), help == null ? new CC().wrap() : new CC());

			if (help != null)
				pane.add(help, new CC().wrap());
		}

		// Punkteinterval
		pane.add(new JLabel("Punktegenauigkeit"), new CC());
		pane.add(pointsIntervalBox, new CC().wrap());

		return pane;
	}

	/**
	 * Eigenschaften laden
	 */
	@Override
	protected final void resetFields() {
		for (LocalPropertyComponent lp : localProps) {
			lp.reload();
		}
	}

	@Override
	protected final boolean submitDialog() {
		for (LocalPropertyComponent lp : localProps) {
			lp.save(true);
		}

		// Punkteinterval
		final PointsInterval newValue = (PointsInterval)pointsIntervalBox.getSelectedItem();

		// updatePointsInterval runs only when the choice differs from the pool's interval, and it
		// gets the vignette currently selected in the main window.
		if (!fredMain.getPool().getPointsInterval().equals(newValue)) {
			fredMain.getPool().updatePointsInterval(newValue, fredMain.getCurrentlySelectedVignette());
		}
		return true;
	}

	////////////////////////////// Nested Class

	final class PointsIntervalItemListener implements ItemListener {
		/**
		 * Interval from before the current change, taken from the DESELECTED event that JComboBox
		 * fires ahead of SELECTED.
		 */
		private PointsInterval value;
		/**
		 * True while the box is set by code, so the events that causes are ignored.
		 */
		private boolean noChange = false;

	@Override
		public final void itemStateChanged(ItemEvent e) {
			if (noChange)
				return;

			if (e.getStateChange() == ItemEvent.DESELECTED) {
				value = (PointsInterval)e.getItem();
			} else if (e.getStateChange() == ItemEvent.SELECTED) {
				final PointsInterval newValue = (PointsInterval)e.getItem();

				// Aufgaben sammeln, deren Punkte nicht zur neuen Genauigkeit passen
				final List<FredQuestion> notMatching = new ArrayList<>();
				// No vignette or question is skipped, so a single question that does not fit
				// blocks the choice.
				for (int i = 0; i < fredMain.getPool().countVignettes(); i++) {
					final Vignette vignette = fredMain.getPool().getVignette(i);
					for (int j = 0; j < vignette.countQuestions(); j++) {
						final FredQuestion q = vignette.getQuestion(j);
						if (!newValue.allowThreeDecimal(q.getPoints())) {
							notMatching.add(q);
						}
					}
				}

				if (!notMatching.isEmpty()) {
					// With the listener muted, setSelectedItem cannot re-enter this handler while
					// it restores the old interval.
					noChange = true;

					// altes Intervall wiederherstellen
					pointsIntervalBox.setSelectedItem(value);
					noChange = false;

					final StringBuilder b = new StringBuilder();
					b.append("<UL>");
					final int size = notMatching.size();
					// With more than six hits, five are listed plus a summary line. For example, 7
					// hits give five items and "und 2 weitere.", while exactly 6 lists all six.
					final int count = size > 6 ? 5 : size;
					for (int i = 0; i < count; i++) {
						final FredQuestion q = notMatching.get(i);

						b.append(" \n");
						b.append("<li>");
						// The question text is shortened by smartTruncate with limit 50 and then
						// escaped, because the pop-up renders the message as HTML.
						b.append(Stuff.htmlEscape(Stuff.smartTruncate(q.getText(), 50)));
						b.append(" (");
						b.append(PointsInterval.displayPointsThreeDigits(q.getPoints()));
						b.append(" Punkte) ");
						b.append("</li>");
						b.append(" \n");
					}

					if (size > 6) {
						b.append(" \n");
						b.append("<li>");
						b.append(" und ");
						b.append((size - 5));
						b.append(" weitere.");
						b.append("</li>");
						b.append(" \n");
					}

					b.append("</UL>");
					GuiUtils.showInformationPopUp(
						"Punktegenauigkeit nicht w\u00e4hlbar",
						"<html><p>Folgende Aufgaben haben Punktzahlen, die nicht zu dieser "
						+ "Punktegenauigkeit passen:</p> "
						+ b.toString()
						+ "<p>W\u00e4hlen Sie eine kompatible Punktegenauigkeit oder \u00e4ndern Sie "
						+ "die Punktzahlen der Aufgaben.</html>",
						true,
						FredPreferencesDialog.this
					);
				}
			}
		}

		public final void setNotify() {
			noChange = false;
		}

		public final void unsetNotify() {
			noChange = true;
		}
	}
}
