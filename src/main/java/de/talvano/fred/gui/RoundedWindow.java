/*
 * Builds a vertical panel that looks like a small window: a title strip with rounded top corners,
 * an optional top component, an optional body, and a bottom strip with rounded bottom corners. The
 * title text is read at paint time, so setTitle only stores it and asks the strip to repaint; the
 * assembled panel is handed out by getContent.
 */
package de.talvano.fred.gui;

import de.talvano.common.GuiUtils;
import de.talvano.fred.FredMain;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

public final class RoundedWindow
{

private static final Font FONT_BOLD = new Font("SansSerif", Font.BOLD, 12);

private String title;
private JComponent titleComponent;
private JPanel maincontent;


public RoundedWindow(String title, JComponent bodyComponent, JComponent topComponent)
{
  // set title
  this.title = title;

  // set content
  maincontent = new JPanel();
  maincontent.setLayout(new BoxLayout(maincontent, BoxLayout.Y_AXIS));


  // The title strip is fixed at 24 pixels high but may stretch to 10000 wide, so the vertical
  // BoxLayout widens it to the panel without changing its height.
  titleComponent = new JComponent()
  {
    private Dimension myDim = new Dimension(10000, 24);
    private Dimension minDim = new Dimension(20, 24);

    @Override
    public final Dimension getPreferredSize()
    {
      return minDim;
    }

    @Override
    public final Dimension getMinimumSize()
    {
      return minDim;
    }

    @Override
    public final Dimension getMaximumSize()
    {
      return myDim;
    }

    @Override
    protected final void paintComponent(Graphics g)
    {
      Dimension outer = getSize();
      Graphics2D g2d = (Graphics2D) g;
      g2d.setRenderingHints(GuiUtils.antiAliasHints());

      g2d.setColor(FredMain.TITLE_BACKGROUND);
      g2d.fillRoundRect(0, 0, outer.width, 24, 10, 10);
      // Squares off the lower rounded corners, so only the top corners stay round.
      g2d.fillRect(0, 10, outer.width, 14);

      g2d.setColor(Color.BLACK);
      g2d.setFont(FONT_BOLD);

      g2d.drawString(RoundedWindow.this.title, 10, 15);
    }
  };
  // Every child is left-aligned; BoxLayout on the Y axis lines children up by their alignmentX,
  // and mixed values would shift them against each other.
  titleComponent.setAlignmentX(JComponent.LEFT_ALIGNMENT);
  maincontent.add(titleComponent);

  if (topComponent != null)
  {
    maincontent.add(topComponent);
    topComponent.setAlignmentX(JComponent.LEFT_ALIGNMENT);
  }
  
  if (bodyComponent != null)
  {
      maincontent.add(bodyComponent);
      bodyComponent.setAlignmentX(JComponent.LEFT_ALIGNMENT);
  }
  
  


  // add the bottom 
  RoundedWindowBottom bottom = new RoundedWindowBottom();
  bottom.setAlignmentX(JComponent.LEFT_ALIGNMENT);
  maincontent.add(bottom);

  maincontent.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
  maincontent.setOpaque(false);
}



public final void setTitle(String title)
{
  this.title = title;
  titleComponent.repaint();
}


public final JComponent getContent()
{
  return maincontent;
}

}
