/*
 * Draws the 12-pixel bottom strip of a rounded window in the title strip's colour, with only the
 * lower corners rounded.
 */
package de.talvano.fred.gui;

import de.talvano.common.GuiUtils;
import de.talvano.fred.FredMain;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

final class RoundedWindowBottom extends JComponent
{

private Dimension myDim = new Dimension(10000, 12);
private Dimension minDim = new Dimension(10, 12);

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
  // Anchored to the bottom edge; the following 5-pixel rectangle squares off the top corners of
  // the rounded shape.
  g2d.fillRoundRect(0, outer.height - 12, outer.width, 12, 10, 10);
  g2d.fillRect(0, outer.height - 12, outer.width, 5);
}
}
