/*
 * A translucent overlay that swallows mouse clicks and all key events, showing one centered white
 * label over a dimmed view of whatever lies beneath. Callers set the label text through
 * setLabelText; paint dims the area and then draws the child components at full opacity on top.
 */
package de.talvano.common.gui.components;

import de.talvano.common.gui.ZensusPanel;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

public final class HelpGlassPane extends ZensusPanel {

 /**
  * The label is created here, so setLabelText works right after construction; the font comes from
  * the constructor.
  */
 private JLabel label = new JLabel();

 public HelpGlassPane(Font font) {
  super(new LC().fill());
  label.setFont(font);
  label.setForeground(new Color(255, 255, 255));
  add(label, new CC().alignX("center").alignY("center"));
  setOpaque(false);
  // Consuming press, release and click events keeps them from acting on what lies under the pane.
  addMouseListener(new MouseAdapter() {
   @Override
   public final void mouseClicked(MouseEvent e) {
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
  });
  // Key events are consumed too, but only while this pane holds keyboard focus.
  addKeyListener(new KeyAdapter() {
   @Override
   public final void keyTyped(KeyEvent e) {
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
  });
 }

 public final void setLabelText(String text) {
  label.setText(text);
 }

 /**
  * The pane needs a non-zero width and height when painted, because BufferedImage rejects zero
  * sizes.
  */
 @Override
 public final void paint(Graphics g) {
  // render the children offscreen, then draw a translucent background with the image on top
  BufferedImage image = new BufferedImage(this.getWidth(), this.getHeight(), BufferedImage.TYPE_INT_ARGB);
  super.paint(image.getGraphics());
  Graphics2D g2d = (Graphics2D) g.create();
  // The fill uses whatever color g carries, at 30 percent opacity.
  g2d.setComposite(AlphaComposite.SrcOver.derive(0.3f));
  g2d.fillRect(0, 0, this.getWidth(), this.getHeight());
  // Opacity goes back to full before the image is drawn, so the label is not faded along with the
  // background.
  g2d.setComposite(AlphaComposite.SrcOver.derive(1f));
  g2d.drawImage(image, 0, 0, this);
  g2d.dispose();
 }
}
