/*
 * Dispatches every event as usual, then turns mouse popup triggers into one of two popups. With
 * MigLayout debugging switched on by initDebugMig and ctrl held, the click opens a modal
 * ConstraintsDialog for the clicked component or its container, and applies the edited text back
 * to the MigLayout after OK. Otherwise a click on a text component shows a cut, copy, paste,
 * delete and select-all menu. The actions compute their enabled state from the text component each
 * time they are asked, and the dialog hands its result back through okPressed and its text fields
 * once setVisible returns.
 */
package de.talvano.common.gui;

import de.talvano.common.GuiUtils;
import de.talvano.common.Intl;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.ConstraintParser;
import net.miginfocom.layout.IDEUtil;
import net.miginfocom.layout.LC;
import net.miginfocom.layout.LayoutUtil;
import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.NonNls;

/**
 * event queue showing an edit popup menu on text components; in mig debug mode, ctrl (and shift/alt) popup clicks
 * open an editor for the constraints of the clicked component or its layout manager.
 */
public final class PopUpEventQueue extends EventQueue {
  /**
   * Only initDebugMig sets this, and nothing here resets it, so once on the constraint editor
   * stays on.
   */
  private static boolean debugMig = false;

  /**
   * Dispatches an event.
   * @param theEvent the event to be dispatched.
   */
  protected final void dispatchEvent(AWTEvent theEvent) {
    // Exceptions from normal dispatch are printed to standard error and swallowed, so one failing
    // handler neither stops the event thread nor skips the popup handling below.
    try {
      super.dispatchEvent(theEvent);

    } catch (Exception e) {
      e.printStackTrace(System.err);
    }

    if (!(theEvent instanceof MouseEvent)) {
      return;
    }

    MouseEvent me = (MouseEvent) theEvent;
    // Every mouse event is checked because platforms raise the popup trigger on different events,
    // on press for some and on release for others.
    if (!me.isPopupTrigger()) {
      return;
    }

    if (debugMig && me.isControlDown()) {
      boolean shiftDown = me.isShiftDown();
      boolean altDown = me.isAltDown();

      // Finds the innermost component under the click, using coordinates relative to the event's
      // source component.
      Component comp = SwingUtilities.getDeepestComponentAt(me.getComponent(), me.getX(), me.getY());

      // Shift moves one level up, but only when a grandparent exists, so comp.getParent() below
      // still has a container to ask for its layout.
      if (shiftDown && comp.getParent() != null && comp.getParent().getParent() != null) {
        comp = comp.getParent();
      }

      // The parent's layout is preferred, which edits the clicked component's own constraints.
      // When the parent is not a MigLayout, or alt is held, the component's own layout is used
      // instead, which edits it as a container.
      LayoutManager layoutManager = comp.getParent().getLayout();
      if (!(layoutManager instanceof MigLayout) || altDown) {
        if (comp instanceof JComponent) {
          layoutManager = ((JComponent) comp).getLayout();
        }
      }

      if (layoutManager instanceof MigLayout) {
        MigLayout l = (MigLayout) layoutManager;

        // Component constraints are edited only without alt and only when this MigLayout really
        // manages comp. Ctrl-alt on a MigLayout panel therefore always reaches the container
        // branch.
        boolean rootIsCC = !altDown && l.isManagingComponent(comp);

        Object ccRoot = rootIsCC ? l.getComponentConstraints(comp) : null;
        // A managed component without constraints gets an empty string, because a null value would
        // hide its field in the dialog.
        if (rootIsCC && ccRoot == null) {
          ccRoot = "";
        }

        // Either the component constraint or the three container constraints are set, never both,
        // and the dialog shows a field only for each non-null value.
        Object rowColConstraints = rootIsCC ? null : l.getRowConstraints();
        Object colConstraints = rootIsCC ? null : l.getColumnConstraints();

        Object rootConstraints = rootIsCC ? null : l.getLayoutConstraints();

        // MigLayout may hold constraints as LC, AC or CC objects or as strings. They are turned
        // into strings here because the casts in the dialog call below expect strings.
        if (rootConstraints instanceof LC) {
          rootConstraints = IDEUtil.getConstraintString((LC) rootConstraints, false);
        }

        if (rowColConstraints instanceof AC) {
          rowColConstraints = IDEUtil.getConstraintString((AC) rowColConstraints, false, false);
        }
        if (colConstraints instanceof AC) {
          colConstraints = IDEUtil.getConstraintString((AC) colConstraints, false, false);
        }
        if (ccRoot instanceof CC) {
          ccRoot = IDEUtil.getConstraintString((CC) ccRoot, false);
        }

        // The dialog is modal with no owner, so setVisible blocks until it is disposed and
        // okPressed can be read right afterwards.
        ConstraintsDialog dialog = new ConstraintsDialog(null, (String) rootConstraints,
            (String) rowColConstraints, (String) colConstraints, (String) ccRoot);
        dialog.pack();
        dialog.setLocationRelativeTo(comp);
        dialog.setVisible(true);

        if (dialog.okPressed) {
          try {
            if (rootIsCC) {
              // Only the component constraint is trimmed. The container texts are passed as typed.
              l.setComponentConstraints(comp, dialog.componentConstrTF.getText().trim());
            } else {
              l.setLayoutConstraints(dialog.layoutConstrTF.getText());
              l.setRowConstraints(dialog.rowsConstrTF.getText());
              l.setColumnConstraints(dialog.colsConstrTF.getText());
            }

          } catch (Exception ex) {
            // On a parse error the stack trace is shown and the method returns without
            // revalidating. Any constraint set before the failing call is not undone here.
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));

            JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(comp),
                sw.toString(),
                "Error parsing Constraint!", JOptionPane.ERROR_MESSAGE);

            return;
          }

          // Invalidating and validating the parent lays the container out again, so the new
          // constraints become visible.
          comp.invalidate();
          comp.getParent().validate();
        }
      }
      // In debug mode a ctrl popup click never reaches the text edit menu.
      return;
    }

    Component comp = SwingUtilities.getDeepestComponentAt(me.getComponent(), me.getX(), me.getY());

    // The menu is shown only when no menu path is selected, so it does not open over a menu that
    // is already open.
    if (comp instanceof JTextComponent &&
        MenuSelectionManager.defaultManager().getSelectedPath().length <= 0) {
      JTextComponent tf = (JTextComponent) comp;

      JPopupMenu p = new JPopupMenu();
      p.add(new CutAction(tf));
      p.add(new CopyAction(tf));
      p.add(new PasteAction(tf));
      p.add(new DeleteAction(tf));
      p.addSeparator();
      p.add(new SelectAllAction(tf));

      // The click point is relative to the event source, while show needs coordinates inside the
      // text component.
      Point pt = SwingUtilities.convertPoint(me.getComponent(), me.getPoint(), tf);

      p.show(tf, pt.x, pt.y);
    }
  }

  /**
   * Besides switching on the ctrl-click editor, this puts MigLayout into design-time mode.
   */
  public static void initDebugMig() {
    PopUpEventQueue.debugMig = true;
    LayoutUtil.setDesignTime(null, true);
  }

  /**
   * Every action below wraps one text component and overrides isEnabled, so its state reflects the
   * component at the moment it is queried instead of a stored flag.
   */
  static final class SelectAllAction extends AbstractAction {
    private JTextComponent comp = null;

    public SelectAllAction(JTextComponent comp) {
      super(Intl.intl("generic.select.all"));
      this.comp = comp;
    }

    public final void actionPerformed(ActionEvent e) {
      comp.selectAll();
    }

    public final boolean isEnabled() {
      // Select all is offered only for an enabled component with some text.
      return comp.isEnabled() && comp.getText().length() > 0;
    }
  }

  static final class CopyAction extends AbstractAction {
    private JTextComponent comp = null;

    public CopyAction(JTextComponent comp) {
      super(Intl.intl("generic.copy"));
      this.comp = comp;
    }

    public final void actionPerformed(ActionEvent e) {
      comp.copy();
    }

    public final boolean isEnabled() {
      return comp.isEnabled() && comp.getSelectedText() != null;
    }
  }

  static final class DeleteAction extends AbstractAction {
    private JTextComponent comp = null;

    public DeleteAction(JTextComponent comp) {
      super(Intl.intl("generic.delete"));
      this.comp = comp;
    }

    public final void actionPerformed(ActionEvent e) {
      // Replacing the selection with null removes the selected text.
      comp.replaceSelection(null);
    }

    public final boolean isEnabled() {
      return comp.isEditable() && comp.isEnabled() && comp.getSelectedText() != null;
    }
  }

  static final class PasteAction extends AbstractAction {
    private JTextComponent comp = null;

    public PasteAction(JTextComponent comp) {
      super(Intl.intl("generic.paste"));
      this.comp = comp;
    }

    public final void actionPerformed(ActionEvent e) {
      comp.paste();
    }

    public final boolean isEnabled() {
      if (comp.isEditable() && comp.isEnabled()) {
        // Paste is enabled only when the system clipboard holds content that can be read as a
        // string.
        Transferable contents = (Toolkit.getDefaultToolkit().getSystemClipboard()).getContents(this);
        if (contents != null && contents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
          return true;
        }
      }
      return false;
    }
  }

  static final class CutAction extends AbstractAction {
    private JTextComponent comp = null;

    public CutAction(JTextComponent comp) {
      super(Intl.intl("generic.cut"));
      this.comp = comp;
    }

    public final void actionPerformed(ActionEvent e) {
      comp.cut();
    }

    public final boolean isEnabled() {
      return comp.isEditable() && comp.isEnabled() && comp.getSelectedText() != null;
    }
  }

  /**
   * The dialog edits constraint strings, checking each field as the user types, and reports
   * through okPressed whether OK closed it.
   */
  static final class ConstraintsDialog extends JDialog implements KeyEventDispatcher, ActionListener {

    private static final Color ERROR_COLOR = new Color(255, 180, 180);

    @NonNls
    private final JPanel mainPanel;

    final JTextField layoutConstrTF;
    final JTextField rowsConstrTF;
    final JTextField colsConstrTF;
    final JTextField componentConstrTF;

    @NonNls
    private final JButton okButt;
    @NonNls
    private final JButton cancelButt;

    /**
     * The outer class reads this after the modal dialog returns. It becomes true only when the OK
     * button fires.
     */
    private boolean okPressed = false;

    public ConstraintsDialog(Frame owner, String layoutConstraints, String rowConstraints,
                             String colConstraints, String componentConstraints) {
      // The title depends only on whether a component constraint was given, which matches the
      // either-or choice made by the caller.
      super(owner, componentConstraints != null ? "Edit Component Constraints" : "Edit Container Constraints", true);

      mainPanel = new JPanel(new MigLayout("fillx,flowy,ins dialog", "[fill]", "2[]2"));
      okButt = new JButton("OK");
      cancelButt = new JButton("Cancel");

      layoutConstrTF = createConstraintField(layoutConstraints);
      rowsConstrTF = createConstraintField(rowConstraints);
      colsConstrTF = createConstraintField(colConstraints);
      componentConstrTF = createConstraintField(componentConstraints);

      // Fields appear in the order component, layout, columns, rows, and each only when
      // createConstraintField built one.
      if (componentConstrTF != null) {
        mainPanel.add(new JLabel("Component Constraints"));
        mainPanel.add(componentConstrTF);
      }

      if (layoutConstrTF != null) {
        mainPanel.add(new JLabel("Layout Constraints"));
        mainPanel.add(layoutConstrTF);
      }

      if (colsConstrTF != null) {
        mainPanel.add(new JLabel("Column Constraints"), "gaptop unrel");
        mainPanel.add(colsConstrTF);
      }

      if (rowsConstrTF != null) {
        mainPanel.add(new JLabel("Row Constraints"), "gaptop unrel");
        mainPanel.add(rowsConstrTF);
      }

      JButton helpButt = new JButton("Keys");
      helpButt.addActionListener(new ActionListener() {
        public final void actionPerformed(ActionEvent e) {
          GuiUtils.showInformationPopUp("Help for clicking the right component", "<html><table border=1>" +
              "<tr><td>ctrl    <td>component constraints if component's container has miglayout" +
              "<tr><td>    <td>container constraints for clicked component, if component is container and is not a component in a miglayout container" +
              "<tr><td>ctrl-shift    <td>same as ctrl, but with the component substituted by the component's container (if applicable)" +
              "<tr><td>ctrl-alt    <td>container constraints for component, if it is container with miglayout" +
              "<tr><td>ctrl-shift-alt    <td>same as ctrl-alt, but with the component substituted by the component's container (if applicable)", false, (java.awt.Frame) null);
        }
      });

      // split 3 with flowx puts help, OK and cancel in one row, and the tags let MigLayout order
      // the buttons for the platform.
      mainPanel.add(helpButt, "gaptop rel, tag left,split 3,flowx");
      mainPanel.add(okButt, "tag ok,gaptop 15");
      mainPanel.add(cancelButt, "tag cancel,gaptop 15");

      setContentPane(mainPanel);

      okButt.addActionListener(this);
      cancelButt.addActionListener(this);
    }

    /**
     * A global key dispatcher is registered only while the dialog is displayable, and removeNotify
     * removes it, so Escape handling does not outlive the dialog.
     */
    public final void addNotify() {
      super.addNotify();
      KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
    }

    public final void removeNotify() {
      KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
      super.removeNotify();
    }

    public final boolean dispatchKeyEvent(KeyEvent e) {
      // Escape closes the dialog like cancel. Returning false still lets the key event go on to
      // normal dispatch.
      if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
        dispose();
      }
      return false;
    }

    public final void actionPerformed(ActionEvent e) {
      // Any source other than the OK button, such as cancel, closes without accepting.
      if (e.getSource() == okButt) {
        okPressed = true;
      }
      dispose();
    }

    private JTextField createConstraintField(String constraints) {
      // A null value yields no field, which is how the dialog hides the sections that do not
      // apply.
      if (constraints == null) {
        return null;
      }

      final JTextField tf = new JTextField(constraints, 50);
      tf.setFont(new Font("monospaced", Font.PLAIN, 12));
      tf.addKeyListener(new KeyAdapter() {
        public final void keyPressed(KeyEvent e) {
          // Enter acts as a click on OK.
          if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            okButt.doClick();
            return;
          }

          // keyPressed fires before the text changes, so validation waits 50 ms in a one-shot
          // timer to read the updated text. The matching parser is picked by field identity; if it
          // succeeds the field turns white and OK is enabled, and if it throws the field turns red
          // and OK is disabled. OK therefore reflects only the field edited last.
          Timer t = new Timer(50, new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
              String str = tf.getText();
              try {
                if (tf == layoutConstrTF) {
                  ConstraintParser.parseLayoutConstraint(str);

                } else if (tf == rowsConstrTF) {
                  ConstraintParser.parseRowConstraints(str);

                } else if (tf == colsConstrTF) {
                  ConstraintParser.parseColumnConstraints(str);

                } else if (tf == componentConstrTF) {
                  ConstraintParser.parseComponentConstraint(str);
                }

                tf.setBackground(Color.WHITE);
                okButt.setEnabled(true);

              } catch (Exception ex) {
                tf.setBackground(ERROR_COLOR);
                okButt.setEnabled(false);
              }
            }
          });
          t.setRepeats(false);
          t.start();
        }
      });
      return tf;
    }
  }
}
