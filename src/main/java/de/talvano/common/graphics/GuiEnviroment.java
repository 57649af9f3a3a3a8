/*
 * Sets up Swing once at startup when a display is available. It picks a look and feel (Metal on
 * Linux when installed, otherwise the system one), then pushes a PopUpEventQueue onto the system
 * event queue. Last, it adjusts table borders on Windows and the grid colour on macOS. Failures
 * while setting the look and feel are only logged, so the later steps still run.
 */
package de.talvano.common.graphics;

import de.talvano.common.OS;
import de.talvano.common.gui.PopUpEventQueue;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

/**
 * A class for setting up the gui enviroment.
 *
 */
public class GuiEnviroment {
    private static final Logger LOG = Logger.getLogger(GuiEnviroment.class);

    public static void initGuiEnviroment(boolean noGui) {
        // Without a display, Swing and the AWT event queue can't be set up, so nothing here
        // applies.
        if (GraphicsEnvironment.isHeadless()) return;

        try {
            boolean metalFound = false;
            UIManager.LookAndFeelInfo[] lnfs = UIManager.getInstalledLookAndFeels();
            for (int i = 0; i < lnfs.length; i++) {
                UIManager.LookAndFeelInfo info = lnfs[i];

                LOG.debug("#" + i + ": " + info);
                // Scans every installed look and feel by class name, logging each, to learn
                // whether Metal can be used.
                metalFound |= info.getClassName().equals("javax.swing.plaf.metal.MetalLookAndFeel");
            }

            if (OS.linux()) {
                // Prefer the "Metal" look and feel under Linux
                if (metalFound)
                    UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
                else {
                    LOG.error("Metal LnF not available. Switching to system LnF.");
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                }
            }
            else
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

            LOG.debug("Installed LnF: " + UIManager.getLookAndFeel());
        }
        catch (Exception ex) {
            LOG.error("Could not initialize Look and Feel" + ex.toString());
        }

        // Runs after the look and feel is chosen, even when that failed, so the event queue is
        // installed in either case.
        Toolkit.getDefaultToolkit().getSystemEventQueue().push(new PopUpEventQueue());

        if (OS.windows()) {
            // Both table keys get a 1-pixel border drawn in the selection foreground colour of the
            // look and feel just installed.
            UIManager.put("Table.focusSelectedCellHighlightBorder", BorderFactory.createLineBorder(UIManager.getColor("Table.selectionForeground"), 1));
            UIManager.put("Table.SelectedCellHighlightBorder", BorderFactory.createLineBorder(UIManager.getColor("Table.selectionForeground"), 1));
        }

        if (OS.mac())
            UIManager.put("Table.gridColor", Color.LIGHT_GRAY);
    }
}
