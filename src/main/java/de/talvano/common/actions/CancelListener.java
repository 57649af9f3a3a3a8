package de.talvano.common.actions;

/**
 * All classes that want to be notified on action cancellations should implement this interface.
 *
 */
public interface CancelListener {

    /**
     * Method that is called upon receiving an action cancel event.
     *
     * @param statusMessage String
     */
    void actionCanceled(String statusMessage);

}
