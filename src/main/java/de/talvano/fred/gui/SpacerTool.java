/*
 * A toolbar entry that only adds an 8-pixel horizontal gap; it has no action component and its
 * action does nothing.
 */
package de.talvano.fred.gui;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.JComponent;

public final class SpacerTool<T> extends FredTool<T>
{

@Override
public final Component createComponent()
{
  return Box.createHorizontalStrut(8);
}

@Override
final JComponent actionComponent()
{
  return null;
}


@Override
public final void action(Object newValue)
{
  // NOP
}

}
