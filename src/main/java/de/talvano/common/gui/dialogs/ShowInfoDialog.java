/*
 * Shows a read-only block of text in a dialog, either as rendered HTML with clickable links or as
 * wrapped plain text. Text that contains HTML code but does not begin with <html> is first passed
 * through LocalPropertyComponent.html, and then the trimmed, lower-cased start of the text decides
 * the mode. createContent sets the pack flag that fixSizeAndPosition reads, so content must be
 * built before sizing. Plain text lets the dialog pack around a text area sized by line count.
 * HTML gets one of three fixed sizes chosen from visible length and tag counts.
 */
package de.talvano.common.gui.dialogs;

import de.talvano.common.GuiUtils;
import de.talvano.common.Intl;
import de.talvano.common.Stuff;
import de.talvano.common.gui.AbstractDialog;
import de.talvano.common.gui.components.LocalPropertyComponent;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

import org.apache.commons.lang3.StringUtils;

public final class ShowInfoDialog extends AbstractDialog {

    /**
     * These are the fixed sizes for HTML content. fixSizeAndPosition passes the chosen instance to
     * setSize, setPreferredSize and setMinimumSize alike.
     */
    private static Dimension DIALOG_BIG = new Dimension(600, 500);
    private static Dimension DIALOG_SMALL = new Dimension(500, 350);
    private static Dimension DIALOG_VERY_SMALL = new Dimension(450, 300);

    private String information;
    private boolean pack;

    public ShowInfoDialog(String information, String title, Frame parent, boolean modal) {
        super(title, parent, modal);
        this.information = information;
        // The check can only come after the super call, as Java requires. A null text never
        // reaches init or createContent, which both call methods on it.
        if (information == null) {
            throw new IllegalArgumentException("Information must be non null here.");
        }
        init();
    }

    public ShowInfoDialog(String information, String title, Dialog parent, boolean modal) {
        super(title, parent, modal);
        this.information = information;
        if (information == null) {
            throw new IllegalArgumentException("Information must be non null here.");
        }
        init();
    }

    protected final void init() {
        super.init();
        // Enter runs doSubmit and is consumed so no other listener acts on it. Any other key falls
        // through to the adapter's default handling.
        GuiUtils.addKeyListenerToComponent(this, new KeyAdapter() {
            public final void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    doSubmit();
                    e.consume();
                } else {
                    super.keyPressed(e);
                }
            }
        });
    }

    protected final boolean submitDialog() {
        return true;
    }

    protected final JComponent createContent() {
        JTextComponent source;
        // This check and the one below trim and lower-case the text, so leading spaces or "<HTML>"
        // still count as an HTML start.
        if (!Intl.toLowerCase(information.trim()).startsWith("<html>") && Stuff.containsHtmlCode(information)) {
            information = LocalPropertyComponent.html(information);
        }
        if (Intl.toLowerCase(information.trim()).startsWith("<html>")) {
            source = GuiUtils.createHtmlEditorPane(information);
            Stuff.addLaunchBrowserListener( (JEditorPane) source);
        } else {
            // Marks plain text so fixSizeAndPosition packs around the text area instead of forcing
            // a fixed size.
            pack = true;
            int numberOfLines;
            // Rows come from length in steps: under 100 chars gives 2, under 600 gives 12,
            // otherwise 20. The newline count plus 2 wins if it is larger, so 30 chars with 5
            // newlines gets max(2, 7) = 7 rows.
            if(information.length() < 100){
                numberOfLines = 2;
            }else if(information.length() < 600){
                numberOfLines = 12;
            }else{
                numberOfLines = 20;
            }
            numberOfLines = Math.max(numberOfLines, StringUtils.countMatches(information, "\n")+2);
            // The area is 55 columns wide and wraps at word boundaries. With horizontal scrolling
            // turned off below, long lines wrap instead of widening the dialog.
            source = new JTextArea(information, numberOfLines,55);
            ((JTextArea) source).setWrapStyleWord(true);
            ((JTextArea) source).setLineWrap(true);
        }
        source.setEditable(false);
        source.setOpaque(false);
        // Putting the caret at the start makes the scroll pane open at the top of long text.
        source.setCaretPosition(0);
        source.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JScrollPane temp = GuiUtils.createScrollPane(source,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        temp.setBorder(BorderFactory.createEmptyBorder());
        return temp;
    }

    public final void fixSizeAndPosition() {
        if(pack){
            pack();
        }else{
            // Visible length is the text with every <...> tag removed. Each of the three counts
            // adds 2, so numberOfTags is at least 6. The very small size therefore needs no <br,
            // <p or <li at all and at most 200 visible chars. The small size allows at most 4 such
            // tags in total and 600 chars. Anything else gets the big size.
            int infoLength = information.replaceAll("<[^>]*>", "").length();

            int numberOfTags = 0;
            String localInformation = information;
            localInformation = Intl.toLowerCase(localInformation);
            numberOfTags += StringUtils.countMatches(localInformation, "<br") + 2;
            numberOfTags += StringUtils.countMatches(localInformation, "<p") + 2;
            numberOfTags += StringUtils.countMatches(localInformation, "<li") + 2;
            Dimension size;
            if (infoLength <= 200 && numberOfTags <= 6) {
                size = ShowInfoDialog.DIALOG_VERY_SMALL;
            } else if (infoLength <= 600 && numberOfTags <= 10) {
                size = ShowInfoDialog.DIALOG_SMALL;
            } else {
                size = ShowInfoDialog.DIALOG_BIG;
            }
            setSize(size);
            setPreferredSize(size);
            setMinimumSize(size);
        }

        // Centring comes last so it uses the final size, whether packed or fixed.
        GuiUtils.centerOnScreen(this);
    }

    public final boolean useScrollPane() {
        return false;
    }

    protected final boolean allowCancel() {
        return true;
    }

    /**
     * Cancel stays allowed even though no cancel button is shown.
     */
    protected final boolean showCancelButton() {
        return false;
    }

    protected final void resetFields() {
    }

    public final void cancelDialog() {
        super.cancelDialog();
    }
}
