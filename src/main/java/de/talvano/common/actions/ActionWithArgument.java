package de.talvano.common.actions;

/**
 * This abstract class can be extended when an object is to be passed as an argument to the action.
 *
 */
public abstract class ActionWithArgument<T> extends AbstractAction {

}
