/*
 * A callback that receives one value of type T when it fires.
 */
package de.talvano.fred.model;

public interface FredListener<T>
	{
		void actionPerformed(T link);
	}
