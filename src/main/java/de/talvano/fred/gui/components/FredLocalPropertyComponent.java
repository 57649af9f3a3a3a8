/*
 * Binds the shared property component to the application settings: reads go through
 * FredMain.getProperty and writes through FredMain.saveProperty, while both constructors hand
 * their arguments to the superclass unchanged.
 */
package de.talvano.fred.gui.components;

import de.talvano.common.NetUtils;
import de.talvano.common.gui.components.LocalPropertyComponent;
import de.talvano.fred.FredMain;

public final class FredLocalPropertyComponent extends LocalPropertyComponent {

	public FredLocalPropertyComponent(String jLabelName, String propertyPrefix, int maxTextLength  ) {
		super(jLabelName, propertyPrefix, maxTextLength);
	}
	public FredLocalPropertyComponent(String jLabelName, String propertyPrefix, String[] keySuffixes,
			String webUrlProposal, int maxTextLength  , String mandatoryAnchor,   String defaultValue, NetUtils.PreOpenConnectionModifier urlModifier) {
		super(jLabelName, propertyPrefix, keySuffixes, webUrlProposal, maxTextLength, mandatoryAnchor, defaultValue, urlModifier);
	}
	
	/**
	 * The key is passed through as given; no prefix is added here.
	 */
	@Override
	public final String getValue(String key) {
		return FredMain.getProperty(key);
	}

	@Override
	public final void setValue(String key, String value) {
		FredMain.saveProperty(key, value);
	}

}
