package de.talvano.common.text;

import java.util.Random;

/**
 * Has a random instance for all subclasses.
 */
public class KrimsKrams {
	/**
	 * Static, so every subclass draws from this one shared sequence.
	 */
	protected static Random random = new Random();
}
