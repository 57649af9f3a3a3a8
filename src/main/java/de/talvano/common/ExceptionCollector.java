/*
 * Passes reported errors to every listener registered through addErrorListener, or logs a warning
 * when there are none; all state lives in one static list.
 */
package de.talvano.common;

import de.talvano.common.actions.AbstractAction;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Passes reported errors on to the registered exception listeners
 */
public class ExceptionCollector {

    private static final Logger LOG = Logger.getLogger( ExceptionCollector.class );

    /**
     * Calls the listeners in the order they were registered, on the caller's thread, so a listener
     * that blocks, such as a modal dialog, delays the ones after it.
     */
    public static void errorOccured( String message, Throwable exc, boolean userError, AbstractAction causedAction, Class<?> sender ) {
        if ( !exceptionListeners.isEmpty() ) {
            for ( ExceptionListener el : exceptionListeners ) {
                el.errorOccured( message, exc, userError, causedAction );
            }
        }
        else {
            LOG.warn( "no listeners registered for Error " + message + "; " + userError, exc );
        }
    }

    private static ArrayList<ExceptionListener> exceptionListeners = new ArrayList<ExceptionListener>();

    public static void addErrorListener( ExceptionListener errorListener ) {
        // Null and already registered listeners are ignored, so each listener is called at most
        // once per error.
        if ( errorListener != null && !exceptionListeners.contains( errorListener ) ) {
            exceptionListeners.add( errorListener );
        }
    }

}
