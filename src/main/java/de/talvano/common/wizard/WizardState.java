package de.talvano.common.wizard;

/**
 * Marker for the state a wizard hands to its steps.
 */
public abstract interface WizardState {
}
