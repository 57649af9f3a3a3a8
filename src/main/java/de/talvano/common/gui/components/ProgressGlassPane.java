/*
 * A glass pane that blocks mouse and key input over a window while an action runs. On demand, it
 * shows a centered white panel with the action name, a progress bar, an optional second bar and an
 * optional cancel button. The action's progress listener sends registry updates to doProgress,
 * which sets the bar value and text and hides the panel on certain states. The panel stays hidden
 * until setBarVisible shows it, for example on a mouse click. Focus is then held on the cancel
 * button or the panel, so that five quick Escape presses reach ActionRunner.
 */
package de.talvano.common.gui.components;

import de.talvano.common.GuiUtils;
import de.talvano.common.Intl;
import de.talvano.common.WindowsRegistry;
import de.talvano.common.actions.AbstractAction;
import de.talvano.common.actions.ActionRunner;
import de.talvano.common.actions.ProgressListener;
import de.talvano.common.gui.ZensusPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.border.LineBorder;
import javax.swing.plaf.basic.BasicProgressBarUI;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

public class ProgressGlassPane extends JComponent implements ActionProgressDisplayer {

 private static final Logger LOG = Logger.getLogger(ProgressGlassPane.class);
 
 /**
  * Painted while the panel is hidden, so the pane blocks input without darkening the window.
  */
 private static final Color TRANSPARENT_COLOR = new Color(0, 0, 0, 0);

 /**
  * Black at 20 percent alpha; it dims the window while the progress panel is shown.
  */
 private static final Color NEARLY_TRANSPARENT_COLOR = new Color(0f, 0f, 0f, 0.2f);

 private ZensusPanel progressBarPanel;

 private JProgressBar primaryBar = new JProgressBar();

 private JProgressBar secondaryBar;

 private ZensusPanel additional;

 private Color progressFG;

 private JButton cancelButton;
 
 /**
  * The number of Escape presses in the current burst; it returns to 0 after the fifth press.
  */
 private int escapeCount;
 
 /**
  * The time of the latest Escape press in milliseconds. It is 0 until the first press, and the
  * burst-timing check relies on that.
  */
 private long lastEscapePress;

 public ProgressGlassPane(final AbstractAction progressAction) {

  setOpaque(false);
  addMouseListener(new MouseListener() {

   @Override
   public final void mouseClicked(MouseEvent e) {
    // A click anywhere on the pane brings up the hidden progress panel.
    setBarVisible(true);
    e.consume();
   }

   @Override
   public final void mousePressed(MouseEvent e) {
    e.consume();
   }

   @Override
   public final void mouseReleased(MouseEvent e) {
    e.consume();
   }

   @Override
   public final void mouseEntered(MouseEvent e) {
    e.consume();
   }

   @Override
   public final void mouseExited(MouseEvent e) {
    e.consume();
   }
  });
  KeyListener keyListener = new KeyListener() {
   @Override
   public final void keyTyped(KeyEvent e) {
    // Example: five Escape presses 100 ms apart count 1 through 5 and call informProgressDisplay.
    // A pause of 250 ms between presses starts the count again at 1.
    if (e.getKeyChar() == KeyEvent.VK_ESCAPE) {
     long curTime = System.currentTimeMillis();
     // if counting has started, but at least 200 ms have passed, restart counting
     if(lastEscapePress != 0 && lastEscapePress <= curTime - 200){
      escapeCount = 1;
      lastEscapePress = curTime;
     } else {
      // otherwise the counter can be incremented
      escapeCount++;
      if(escapeCount == 5) {
       // when count has reached target, inform the progress display and reset escape counter
       escapeCount = 0;
       ActionRunner.informProgressDisplay();
      }
      lastEscapePress = curTime;
     }
    }
    e.consume();
   }

   @Override
   public final void keyPressed(KeyEvent e) {
    e.consume();
   }

   @Override
   public final void keyReleased(KeyEvent e) {
    e.consume();
   }
  };
  addKeyListener(keyListener);
  // MigLayout keeps the single progress panel centered in the pane.
  setLayout(new MigLayout(new LC().align("center", "center")));
  // Without an action, no panel is built, so setBarVisible does nothing and isBarVisible returns
  // false.
  if (progressAction != null) {
   final ProgressGlassPane glassPane = this;
   // The panel is 500 pixels wide and places one component per row: label, bar, optional second
   // bar, optional cancel button.
   progressBarPanel = new ZensusPanel(new LC().wrapAfter(1).width("500").fill(), new AC(), new AC().align("top"));
   glassPane.progressBarPanel.setBackground(Color.WHITE);
   glassPane.progressBarPanel.setOpaque(true);
   glassPane.primaryBar.setBackground(Color.GRAY.brighter());
   glassPane.primaryBar.setUI(new BSProgressBarUI());
   glassPane.primaryBar.setValue(0);
   glassPane.primaryBar.setString(Intl.intl("progress.generic.start"));
   glassPane.primaryBar.setStringPainted(true);
   if (glassPane.progressFG != null) {
    glassPane.primaryBar.setForeground(glassPane.progressFG);
   }
   // Updates from the action go to the primary bar.
   progressAction.setProgressListener(new ProgressListener() {
    @Override
    public final void progress(WindowsRegistry messageRegistry) {
     glassPane.doProgress(messageRegistry, glassPane.primaryBar);
    }
   });
   JLabel progessBarDescLabel = new JLabel(progressAction.getName());
   progessBarDescLabel.setFont(GuiUtils.FONT_BOLD);
   glassPane.progressBarPanel.add(progessBarDescLabel);
   glassPane.progressBarPanel.add(glassPane.primaryBar, new CC().growX().height("30"));
   if (progressAction.progressDialogLevel() == 2) {
    // two progress bars -> needs an additional component
    glassPane.secondaryBar = new JProgressBar();
    glassPane.secondaryBar.setBackground(Color.GRAY.brighter());
    glassPane.secondaryBar.setUI(new BSProgressBarUI());
    glassPane.secondaryBar.setValue(0);
    glassPane.secondaryBar.setString("");
    if (glassPane.progressFG != null) {
     glassPane.secondaryBar.setForeground(glassPane.progressFG);
    }
    glassPane.secondaryBar.setStringPainted(true);
    glassPane.progressBarPanel.add(glassPane.secondaryBar, new CC().growX().height("30"));
    // the secondary action is never set here
    AbstractAction secondaryAction = null;
    if (secondaryAction != null) {
    secondaryAction.setProgressListener(new ProgressListener() {
     @Override
     public final void progress(WindowsRegistry messageRegistry) {
      glassPane.doProgress(messageRegistry, glassPane.secondaryBar);
     }
    });
    }
   }
   if (progressAction.cancelable()) {
    glassPane.cancelButton = new JButton(Intl.intl("dia.bt.cancel"));
    // The button disables itself after the first click, so cancel reaches the action only once.
    glassPane.cancelButton.addActionListener(new ActionListener() {
     @Override
     public final void actionPerformed(ActionEvent arg0) {
      progressAction.cancel();
      glassPane.cancelButton.setEnabled(false);
     }
    });
    glassPane.progressBarPanel.add(glassPane.cancelButton, new CC().alignX("right"));
    // Walks up the parent chain of the component that received focus. If none of its ancestors is
    // an OverrideProgressFocusComponent, focus is pulled back, so keys keep arriving at this
    // pane's listeners.
    glassPane.cancelButton.addFocusListener(new FocusAdapter() {
     @Override
     public final void focusLost(FocusEvent e) {
      // keep the focus unless it moved into an OverrideProgressFocusComponent
      Component oppositeComponent = e.getOppositeComponent();
      while (oppositeComponent != null) {
       if (oppositeComponent instanceof OverrideProgressFocusComponent) {
        break;
       } else {
        oppositeComponent = oppositeComponent.getParent();
       }
      }
      if(oppositeComponent == null) {
       glassPane.cancelButton.requestFocusInWindow();
      }

     }
    });
    // The cancel button holds focus while the panel is shown, so it also needs the Escape-counting
    // listener.
    glassPane.cancelButton.addKeyListener(keyListener);
   } else {
    glassPane.cancelButton = null;
    glassPane.progressBarPanel.addFocusListener(new FocusAdapter() {
     @Override
     public final void focusLost(FocusEvent e) {
      // keep the focus unless it moved into an OverrideProgressFocusComponent
      Component oppositeComponent = e.getOppositeComponent();
      while (oppositeComponent != null) {
       if (oppositeComponent instanceof OverrideProgressFocusComponent) {
        break;
       } else {
        oppositeComponent = oppositeComponent.getParent();
       }
      }
      if(oppositeComponent == null) {
       glassPane.progressBarPanel.requestFocusInWindow();
      }

     }
    });
   }
   glassPane.progressBarPanel.setBorder(new LineBorder(Color.BLACK, 1, false));
   // The panel starts hidden and appears through setBarVisible.
   glassPane.progressBarPanel.setVisible(false);
   add(progressBarPanel);
  }
 }

 /**
  * The registry's percent becomes the bar value and its message becomes the bar text.
  */
 private void doProgress(WindowsRegistry messageRegistry, JProgressBar bar) {
  int pct = messageRegistry.getPercent();
  bar.setValue(pct);
  String msg = messageRegistry.getMessage();
  bar.setString(msg);
  if (additional != null) {
   JComponent addComp = messageRegistry.getAdditionalComponent();
   if (addComp != null) {
    additional.removeAll();
    additional.add(addComp, "Center");
    additional.validate();
    additional.repaint();
   }
  }
  // For state values 4 and 2 the panel is hidden, but only while the pane is on screen.
  if (messageRegistry.getState() == 4 || messageRegistry.getState() == 2) {
   if(isShowing()) {
    progressBarPanel.setVisible(false);
   }
  }
 }

 @Override
 public final void progress(WindowsRegistry messageRegistry) {
  doProgress(messageRegistry, primaryBar);
 }

 @Override
 protected void paintComponent(Graphics g) {
  // The fill always happens, translucent or fully transparent, so each repaint clears the previous
  // dimming.
  if (progressBarPanel != null && progressBarPanel.isVisible()) {
   g.setColor(NEARLY_TRANSPARENT_COLOR);
  } else {
   g.setColor(TRANSPARENT_COLOR);
  }
  g.fillRect(0, 0, getWidth(), getHeight());
  super.paintComponent(g);
 }

 @Override
 public final void setBarVisible(boolean visible) {
  if (progressBarPanel != null) { // no progress bar without an action
   progressBarPanel.setVisible(visible);
   if(cancelButton == null) {
    progressBarPanel.requestFocusInWindow();
   } else {
    cancelButton.requestFocusInWindow();
   }
   repaint();
  }
 }

 @Override
 public final boolean isBarVisible() {
  return progressBarPanel != null && progressBarPanel.isVisible();
 }

 /**
  * Bar text is drawn black over the unfilled part and white over the filled part, so it stays
  * readable on both.
  */
 final static class BSProgressBarUI extends BasicProgressBarUI {

  private BSProgressBarUI() {
   super();
  }

  @Override
  protected final Color getSelectionBackground() {
   return Color.BLACK;
  }

  @Override
  protected final Color getSelectionForeground() {
   return Color.WHITE;
  }

 }

 /**
  * @param progressFG the progressFG to set
  */
 public final void setProgressFG(Color progressFG) {
  this.progressFG = progressFG;
  if(progressFG != null) {
  this.primaryBar.setForeground(progressFG);
  if (secondaryBar != null) {
   this.secondaryBar.setForeground(progressFG);
  }
  }
 }

 @Override
 public void setVisible(boolean aFlag) {
  super.setVisible(aFlag);
 }
}
