/*
 * Static Base64 helpers that pass each call unchanged to the method of the same name in
 * net.iharder.Base64, plus a stream subclass. The private constructor keeps the class from being
 * instantiated.
 */
package de.talvano.common;

import java.io.IOException;

/** Base64 coding, handed on to net.iharder.Base64. */
public final class Base64
	{
	private Base64()
		{
		}

	public static String encodeBytes(final byte[] source)
		{
		return net.iharder.Base64.encodeBytes(source);
		}

	/**
	 * Any IOException from the delegate, such as one for malformed input, reaches the caller
	 * unchanged.
	 */
	public static byte[] decode(final String s) throws IOException
		{
		return net.iharder.Base64.decode(s);
		}

	public static String encodeFromFile(final String filename) throws IOException
		{
		return net.iharder.Base64.encodeFromFile(filename);
		}

	public static void decodeToFile(final String dataToDecode, final String filename) throws IOException
		{
		net.iharder.Base64.decodeToFile(dataToDecode, filename);
		}

	/** Options as in net.iharder.Base64: 0 decodes, 1 encodes what is written. */
	public static class OutputStream extends net.iharder.Base64.OutputStream
		{
		/**
		 * The options value goes straight to the superclass.
		 */
		public OutputStream(final java.io.OutputStream out, final int options)
			{
			super(out, options);
			}
		}
	}
