/*
 * Receives reported errors that ExceptionCollector passes on.
 */
package de.talvano.common;

import de.talvano.common.actions.AbstractAction;

public interface ExceptionListener {
    void errorOccured( String message, Throwable exc, boolean userError, AbstractAction causedAction );
}
