/*
 * Wizard state holding the metadata type and specification chosen for a new metadata entry.
 */
package de.talvano.fred.gui;

import de.talvano.common.wizard.WizardState;
import de.talvano.fred.model.metadata.MetadataSpec;
import de.talvano.fred.model.metadata.MetadataType;

public final class NewMetadataState implements WizardState
{
   public MetadataType type;
   public MetadataSpec spec;
}
