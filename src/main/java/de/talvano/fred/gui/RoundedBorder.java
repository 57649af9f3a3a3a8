/*
 * Paints a rounded-corner border in up to three layers, in this order: a background colour in the
 * corner squares, a foreground fill of corner arcs and edge strips, and an outline as wide as the
 * stroke. Insets equal the radius on every side, so content stays clear of the curved corners.
 */
package de.talvano.fred.gui;

import de.talvano.common.GuiUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.border.Border;

public final class RoundedBorder implements Border
{

private final Color background;
private final Color outline;
private final Color foreground;

private final int radius;
private final int stroke;

public RoundedBorder(Color back, Color out, Color fore, int rad, int str)
{
  background = back;
  outline = out;
  foreground = fore;
  radius = rad;
  stroke = str;
}


@Override
public final void paintBorder(Component comp, Graphics g, int x, int y, int width, int height)
{
  // A copy of the context keeps the hints, colours and stroke set here from leaking to the caller;
  // the copy is disposed at the end.
  Graphics2D g2 = (Graphics2D)g.create();
  g2.addRenderingHints(GuiUtils.antiAliasHints());

  // Corner arcs span a full diameter; with radius 3, dia is 6.
  int dia = radius << 1;

  // Corner squares go first so the later arcs cover their inner part, leaving the background only
  // outside the curve.
  if (background != null)
  {
    g2.setColor(background);
    g2.fillRect(0, 0, radius, radius);
    g2.fillRect(width - radius, 0, radius, radius);
    g2.fillRect(0, height - radius, radius, radius);
    g2.fillRect(width - radius, height - radius, radius, radius);
  }

  // With width 100 and radius 3, ww is 93, so the right-hand arcs cover x 93 to 99.
  int ww = width - dia - 1;
  int hh = height - dia - 1;

  int uc_width = width - dia;
  int lc_width = width - dia;
  int rc_height = height - dia;
  int lc_height = height - dia;


  if (foreground != null)
  {
    g2.setColor(foreground);
    g2.fillArc(0, 0, dia, dia, 90, 90);
    g2.fillArc(ww, 0, dia, dia, 0, 90);
    g2.fillArc(0, hh, dia, dia, 180, 90);
    g2.fillArc(ww, hh, dia, dia, 270, 90);

    g2.fillRect(radius, 0, uc_width, radius);
    g2.fillRect(radius, height - radius, lc_width, radius);
    g2.fillRect(0, radius, radius, rc_height);
    g2.fillRect(width - radius, radius, radius, lc_height);
  }

  if (stroke > 0)
  {
    g2.setColor(outline);
    g2.setStroke(new BasicStroke(stroke));
    // A stroke is centred on its path, so arcs shrink by one stroke and shift in by half of it:
    // stroke 2 and radius 3 give 4-wide arcs starting at 1.
    int halfStroke = stroke / 2;
    int arcStroke = dia - stroke;
    int left = halfStroke;
    int right = width - dia + halfStroke;
    int top = halfStroke;
    int bottom = height - dia + halfStroke;

    g2.drawArc(left, top, arcStroke, arcStroke, 90, 90);
    g2.drawArc(right, top, arcStroke, arcStroke, 0, 90);
    g2.drawArc(left, bottom, arcStroke, arcStroke, 180, 90);
    g2.drawArc(right, bottom, arcStroke, arcStroke, 270, 90);

    // From here right holds the y of the lower edge line and bottom the x of the right edge line.
    right = height - stroke;
    bottom = width - stroke;

    g2.fillRect(radius, 0, uc_width, stroke);
    g2.fillRect(radius, right, lc_width, stroke);
    g2.fillRect(0, radius, stroke, rc_height);
    g2.fillRect(bottom, radius, stroke, lc_height);
  }

  g2.dispose();
}


@Override
public final Insets getBorderInsets(Component c)
{
  return new Insets(radius, radius, radius, radius);
}

@Override
public final boolean isBorderOpaque()
{
  return false;
}

}
