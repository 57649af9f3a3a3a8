/*
 * Contract for components that show action progress, with a bar that can be hidden and is fed
 * registry updates.
 */
package de.talvano.common.gui.components;

import de.talvano.common.WindowsRegistry;

public interface ActionProgressDisplayer {

	void setBarVisible(boolean visible);

	boolean isBarVisible();

	void progress(WindowsRegistry messageRegistry);

	void setVisible(boolean b);

}
