package de.talvano.fred.gui;

/**
 * A tool of the right-hand side of a FredToolbar that stands for a state which is switched on and
 * off.
 */
public abstract class FredToggleTool<T> extends FredTool<T> {
}
