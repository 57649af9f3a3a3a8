/*
 * Shows the outcome of a mail send as a dialog titled with the send log. The constructor stores
 * the successful, failed and reason vectors before calling init(). createContent turns them into
 * two read-only, scrollable text areas stacked under labels in a one-column MigLayout panel. The
 * failed-address vector and the reason vector are read in parallel by index, so a reason belongs
 * to the failed address at the same position.
 */
package de.talvano.common.mail;

import de.talvano.common.GuiUtils;
import de.talvano.common.WindowsRegistry;
import de.talvano.common.gui.AbstractDialog;
import de.talvano.common.gui.ZensusPanel;

import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

public final class EmailSendSummary extends AbstractDialog
    {
    private String action_name;
    private Vector<String> succ;
    private Vector<String> error;
    private Vector<String> fail;

    /**
     * Argument order is succ, fail, error; the error vector must hold at least as many entries as
     * fail, because reasons are read by the same index.
     */
    public EmailSendSummary(final String action_name, final Vector<String> succ, final Vector<String> fail, final Vector<String> error)
        {
        this(action_name, succ, fail, error, true);
        }

    /**
     * The constructor stores the three vectors before init() runs, so they are already set if
     * init() leads to createContent.
     */
    private EmailSendSummary(final String action_name, final Vector<String> succ, final Vector<String> fail, final Vector<String> error, final boolean modal)
        {
        super("Protokoll des E-Mail-Versands", WindowsRegistry.getFrame());
        this.action_name = action_name;
        this.succ = succ;
        this.fail = fail;
        this.error = error;

        init();
        }

    /**
     * There are no inputs to validate or store, so this returns true unconditionally.
     */
    protected boolean submitDialog()
        {
        return true;
        }

    /**
     * Nothing to reset, since both text areas are read-only and filled once from the vectors.
     */
    protected void resetFields()
        {
        }

    public String getName()
        {
        return super.getName();
        }

    @Override
    protected JComponent createContent()
        {
        //1. listbox fuer erfolgreiche
        JTextArea success_area;
        JScrollPane sp;
        (sp = GuiUtils.createScrollPane(success_area = new JTextArea(10, 60)))
            .setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

        success_area.setEditable(false);

        StringBuffer send_success_sb;
        send_success_sb = new StringBuffer();
        // Each successful address is written on its own line, in vector order.
        for (String sendAdd : succ)
            {
            send_success_sb.append(sendAdd).append("\n");
            }
        success_area.setText(send_success_sb.toString());

        //2. listebox fuer fehler
        JTextArea error_area;
        JScrollPane sp2;

        (sp2 = GuiUtils.createScrollPane(error_area = new JTextArea(10, 60)))
            .setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        sp2.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

        error_area.setEditable(false);

        StringBuffer err_msgs_sb;
        err_msgs_sb = new StringBuffer();
        // x tracks the position in fail, including skipped blank entries, so error.elementAt(x)
        // stays aligned with the current address.
        int x = 0;
        for (String err_add : fail)
            {
            String adda = err_add;
            // Null or whitespace-only entries are dropped, but x still advances; for example fail
            // = ["a@x", "", "b@y"] reads reasons from indexes 0 and 2.
            if (adda != null && adda.trim().length() > 0)
                err_msgs_sb.append(adda);
            else
                {
                x++;
                continue;
                }

            String msg = error.elementAt(x);
            // A null reason prints the address with no "Grund" line, so each entry ends in a
            // single blank line; with reason "timeout" the entry reads "a@x\n  Grund:
            // timeout\n\n".
            if (msg != null)
                err_msgs_sb.append("\n  Grund: ").append(msg).append("\n");

            err_msgs_sb.append("\n");
            x++;
            }
        error_area.setText(err_msgs_sb.toString());

        // wrapAfter(1) puts every component on its own row; the width is at least 400, preferably
        // 700, and at most 80% of the screen.
        ZensusPanel panel = new ZensusPanel(new LC().wrapAfter(1).fill().width("400:700:80sp"));

        panel.add(new JLabel(action_name + " ausgeführt."), new CC().gapBottom("unrel"));
        panel.add(new JLabel("Erfolgreich versandt an:"));
        // Both scroll panes share the "boxes" size group, so they get the same width.
        panel.add(sp, new CC().gapBottom("unrel").sizeGroupX("boxes"));
        panel.add(new JLabel("Senden fehlgeschlagen an:"));
        panel.add(sp2, new CC().sizeGroupX("boxes"));

        StringBuffer full_msg = new StringBuffer();
        full_msg.append(action_name).append(" ausgeführt.\n\n");
        full_msg.append("Erfolgreich versandt an:\n");
        full_msg.append(success_area.getText());
        full_msg.append("\nSenden fehlgeschlagen an:\n");
        full_msg.append(error_area.getText());
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        return panel;
        }
    }
