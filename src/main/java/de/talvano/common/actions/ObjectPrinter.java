/*
 * Callback that turns an object into text; initialize builds an instance mapping null to "" and
 * anything else to String.valueOf, then returns true.
 */
package de.talvano.common.actions;

public interface ObjectPrinter
	{
	public static final boolean initialized = initialize();

	static boolean initialize() {
		new ObjectPrinter()
		{
		@Override
		public final String format(Object o) {
			if (o == null)
				{
				return "";
				}
			else
				{
				return String.valueOf(o);
				}
			}
		};
		return true;
		}

	public String format(Object o);
	}
