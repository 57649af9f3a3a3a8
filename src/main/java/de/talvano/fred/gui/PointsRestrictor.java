/*
 * Lets the user limit which partial point values may be entered, up to a maximum and on a points
 * interval. initFields must run before the dialog is used, because validation and the insert-all
 * button read pointsInterval and maxPoints. selectSubPoints opens a single lazily created dialog.
 * resetFields fills its text area from chosenPoints. On submit, the text is parsed into a sorted
 * set and checked by reasonInvalidValues. Only valid input reaches the submit listener, which then
 * replaces the contents of chosenPoints.
 */
package de.talvano.fred.gui;

import de.talvano.common.GuiUtils;
import de.talvano.common.Intl;
import de.talvano.common.PointsInterval;
import de.talvano.common.WindowsRegistry;
import de.talvano.common.gui.AbstractDialog;
import de.talvano.common.gui.DialogSubmitListener;
import de.talvano.common.gui.ZensusPanel;
import de.talvano.fred.gui.components.ThreeDecimalFormatter;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Bietet Werkzeuge, um eine Einschränkung der eingetragenen Teilpunktzahlen
 * zuzulassen. Der Benutzer kann damit nur diejenigen Punktzahlen angeben, die ihm erlaubt sind.
 */
public class PointsRestrictor {
	private static final Logger LOG = Logger.getLogger(PointsRestrictor.class);
	
	/* Eingabe: */
	private PointsInterval pointsInterval;
	private int maxPoints;

	/* Lokale Kopie der gewählten Teilpunktzahlen */
    private List<Integer> chosenPoints = new ArrayList<>();

    private ThreeDecimalFormatter formatter = new ThreeDecimalFormatter();
    private RestrictPointsDialog restrictPointsDialog;
    
    // Eine spezielle Anmerkung, die im Dialog gezeigt werden kann
	private String additionInfoLabelText = null;

	public final void initFields(PointsInterval pointsInterval, int maxPoints, List<Integer> chosenPoints) {
		this.maxPoints = maxPoints;
		this.pointsInterval = pointsInterval;
		
		// Copies the given list, so the dialog's edits never change the caller's list.
		this.chosenPoints = new ArrayList<>(chosenPoints);
	}

    public final List<Integer> getChosenPoints() {
    	// This is the live list. A later submit clears and refills it in place, so holders of this
    	// reference see the new values.
    	return chosenPoints;
    }
	
	/* ---------------------------------------------  TOOLS  ------------------------------------------------------- */
    
    public static JButton createButton() {
    	JButton chooseSubPointsBtn = new JButton(Intl.intl("pointsrestrictor.bt.subpoints"));
    	chooseSubPointsBtn.setIconTextGap(0);
    	chooseSubPointsBtn.setMargin(new Insets(0, 0, 0, 0));
    	chooseSubPointsBtn.setToolTipText(Intl.intl("pointsrestrictor.tt.subpoints"));
    	return chooseSubPointsBtn;
    }
    
    /**
     * Synchronized so that concurrent calls cannot each create a dialog. The dialog and its
     * listener are built once and reused on every later call.
     */
    public final synchronized void selectSubPoints() {
    	if (restrictPointsDialog == null) {
    		restrictPointsDialog = new RestrictPointsDialog(Intl.intl("pointsrestrictor.ti.restrict"));
    		restrictPointsDialog.setSubListener(new DialogSubmitListener() {
				@Override
				public final void submitted() {
					try {
						// The text is parsed again here, after validation passed. Because the
						// result is a TreeSet, chosenPoints ends up sorted and free of duplicates.
						Set<Integer> subPointsSet = restrictPointsDialog.parseUserInput();
						chosenPoints.clear();
						chosenPoints.addAll(subPointsSet);
					} catch (ParseException e) {
						GuiUtils.showErrorPopup(e.getMessage());
					}
				}	
			});
    	}
    	
    	restrictPointsDialog.setVisible(true);
    }
    
	public final void setMaxPoints(int maxPoints) {
		this.maxPoints = maxPoints;
	}
 	
	@Nullable
    private String reasonInvalidValues(Collection<Integer> values) {
    	try {
	    	if (values.isEmpty()) {
	    		return null;  // eine leere Auswahl ist erlaubt
	    	}
	    	
	    	boolean seenZero = false;
	    	boolean seenMax = false;
	    	
	    	for (Integer value : values) {
	    		if (value < 0) {
	    			return Intl.intl("pointsrestrictor.er.negative");
	    		} else if (value == 0) {
	    			seenZero = true;
	    		} else {
	    			// The zero check depends on iteration order. With the ascending set from
	    			// parseUserInput, 0 comes before every positive value if present. An unordered
	    			// collection could be rejected even when it contains 0.
	    			if (!seenZero) {
	    				return Intl.intl("pointsrestrictor.er.zero.missing");
	    			}
	    			
	    			if (!pointsInterval.allowThreeDecimal(value)) {
	    				return Intl.intl("pointsrestrictor.er.invalid.interval", formatter.valueToString(value), pointsInterval.name);
	    			}
	    			
	    			if (value == maxPoints) {
	    				seenMax = true;
	    			} else if (value > maxPoints) {
	    				return Intl.intl("pointsrestrictor.er.over.maximum", formatter.valueToString(value), formatter.valueToString(maxPoints));
	    			}
	    		}
	    	}
	    	
	    	if (!seenMax) {
	    			return Intl.intl("pointsrestrictor.er.max.missing", formatter.valueToString(maxPoints));
	    	}
	    } catch (ParseException e) {
	    	return Intl.intl("pointsrestrictor.er.parseexception", e.getMessage());
		}
    	
    	return null;
	}
    
    /* ---------------------------- DIALOG CLASS -------------------------------------------------*/
    
    final class RestrictPointsDialog extends AbstractDialog {
    	private JTextArea textArea;
    	
    	RestrictPointsDialog(String title) {
    		super(title, WindowsRegistry.getFrame());

    		textArea  = new JTextArea(6, 20);
    		
    		init();
    	}
    	
    	@Override
    	protected final boolean submitDialog() {
    		final String r;
    		if ((r = reasonInvalid()) != null) {
    			GuiUtils.showErrorPopup(r);
    			return false;
    		} else {
    			return true;
    		}
    	}
    	
    	@Override
		protected final JComponent createContent() {
			final JButton btInsertAll = new JButton(Intl.intl("pointsrestrictor.bt.insertall"));
			btInsertAll.addActionListener(new ActionListener() {
				@Override
				public final void actionPerformed(ActionEvent e) {
					textArea.setText("");
					for (int i = 0; i <= maxPoints; i += pointsInterval.value) {
						try {
							textArea.append(formatter.valueToString(i));
							textArea.append("\n");
						} catch (ParseException e1) {
							/* ignore */
						}
					}
					GuiUtils.scrollAreaToTopLeft(textArea);
				}
			});
			
			// wrapAfter(1) puts each component on its own row. The text area's cell grows to take
			// the remaining space.
			ZensusPanel c = new ZensusPanel(new LC().fill().wrapAfter(1));
			c.add(btInsertAll, new CC().pushX());
			
			c.add(new JLabel(Intl.intl("pointsrestrictor.la.restrict"))); 
			
			// The extra note is added only when its text is not null.
			if (additionInfoLabelText != null) {
				c.add(new JLabel(additionInfoLabelText));
			}
			c.add(GuiUtils.createScrollPane(textArea), new CC().grow().push().minHeight("150"));
			
			return c;
		}
    	
    	@Override
		public final boolean useScrollPane() {
    		// The content already wraps the text area in its own scroll pane.
    		return false;
    	}
    	
		@Override
		protected final void resetFields() {
			textArea.setText("");
			for (int value : chosenPoints) {
				try {
					textArea.append(formatter.valueToString(value));
					textArea.append("\n");
				} catch (ParseException e) {
					// A value the formatter cannot render is logged and left out of the text area.
					LOG.error("Ignoriere ungültigen Wert für Teilpunktzahl:" + value);
				}
			}
			GuiUtils.scrollAreaToTopLeft(textArea);
		}
		
		private Set<Integer> parseUserInput() throws ParseException {
			Set<Integer> chosen = new TreeSet<>();
			
			// Each line is then split on whitespace, so values may be separated by newlines,
			// spaces or both. For example, "0\n 5" gives the parts "0", "", "5", and the empty
			// part is skipped.
			String[] lines = textArea.getText().split("\n");
			for (String line : lines) {
				// Periods become commas, so either decimal separator is read the same way by the
				// formatter.
				line = line.replaceAll("\\.", ",");  // jetzt immer Komma!
				
				for (String part : line.split("\\s+")) {   // alles an Whitespace trennen!
					if (part.isEmpty()) {
						continue;  // leere Zeile: kein Wert, sonst würde sie als 0 gelesen
					}
					try {
						// Parsing errors from the formatter come as ParseException, or as
						// NumberFormatException wrapped below, so callers only need to handle
						// ParseException.
						chosen.add((Integer) formatter.stringToValue(part));
					} catch (NumberFormatException e) {
						throw new ParseException(e.getMessage(), 0);
					}
				}
			}
			
			return chosen;
		}
		
		/**
		 * Returns null only when the text parses and passes reasonInvalidValues. Otherwise it
		 * returns the message that submitDialog shows before refusing the submit.
		 */
		private String reasonInvalid() {
			try {
				Set<Integer> chosen = parseUserInput();
				
				String reason;
				if ((reason = reasonInvalidValues(chosen)) != null) {
					return reason;
				}
			} catch (ParseException e) {
				return e.getMessage();
			}
			
			return null;
		}
    }
}
