package de.talvano.common;

/** Optional features that a licence (extra field AD&lt;id&gt;) can switch on. */
public enum Feature
	{
	FRED_QUALITY_HISTORY("QH"),
	FRED_BLUEPRINT("BP"),
	FRED_SEND_EXAM_VIA_EMAIL("SM"),
	FRED_PSAV_IMPORT("PI"),
	FRED_KAISEREXAM_IMPORT("KI");

	private final String id;

	Feature(final String id)
		{
		this.id = id;
		}

	public String getId()
		{
		return id;
		}

	/**
	 * Checks a per-machine activation code for a feature. No such code can be checked here, so
	 * every code is refused: a feature is switched on through a licence only.
	 */
	public static boolean validate(final String id, final int hash)
		{
		return false;
		}
	}
