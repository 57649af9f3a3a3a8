package de.talvano.common.images;

/** Anchors the image resources that lie beside this class. */
public final class Images
	{
	private Images()
		{
		}
	}
