/*
 * A metadata spec for dates, stored as text holding milliseconds since the epoch and shown as
 * day.month.year. Unlike the base class, it keeps an explicit needsValue flag instead of deriving
 * it from the default. Values come in through current or valueForPersistency and go out through
 * parseValue or formatForDisplay.
 */
package de.talvano.fred.model.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.talvano.fred.gui.metadata.MetadataDateEditor;
import de.talvano.fred.gui.metadata.MetadataDatePropertiesEditor;
import de.talvano.fred.gui.metadata.MetadataPropertiesEditor;
import de.talvano.fred.gui.metadata.MetadataValueEditor;
import de.talvano.fred.gui.metadata.MetadataValueEditorConfiguration;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.swing.event.ChangeListener;

@XStreamAlias("metaDate")
public class MetadataSpecDate extends MetadataSpec
{
	@XStreamAlias("needsValue")
	private boolean needsValue;

	private static final DateFormat df = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);

	/**
	 * The default is the time of construction and a value is always needed; the argument order
	 * differs from the five-argument constructor, where active comes last.
	 */
	public MetadataSpecDate(String key, boolean active, boolean valueEditable)
	{
		this(key, MetadataSpecDate.current(), true, valueEditable, active);
	}

	public MetadataSpecDate(String key, String defaultValue, boolean needsValue, boolean valueEditable, boolean active)
	{
		super(key, defaultValue, active, valueEditable, false);
		this.needsValue = needsValue;
	}

	public final MetadataType getType()
	{
		return MetadataType.DATE;
	}

	public static String current()
	{
		long value = System.currentTimeMillis();
		return value + "";
	}

	public final boolean needsValue()
	{
		return needsValue;
	}

	public static Date parseValue(String value)
	{
		// Blank or null text means no date, while other non-numeric text makes parseLong throw
		// NumberFormatException.
		if (value == null || value.trim().length() == 0)
			return null;
		long valLong = Long.parseLong(value);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(valLong);
		return cal.getTime();
	}

	public final String getDefaultValueDisplay()
	{
		return formatForDisplay(getDefaultValue());
	}

	private static String formatForDisplay(String value)
	{
		long valLong = 0;
		try
		{
			// Any text that does not parse, an empty value included, is shown as an empty string.
			valLong = Long.parseLong(value);
		}
		catch (NumberFormatException e)
		{
			// Cant parse
			return "";
		}
		return df.format(valLong);
	}

	public static String valueForPersistency(Date date)
	{
		long value = date.getTime();
		return value + "";
	}

	public final MetadataValueEditor createValueEditor(MetadataValueEditorConfiguration config)
	{
		ChangeListener changeListener = config.createChangeListener();
		// With a change listener from the configuration, the editor reports its changes to it;
		// otherwise it is editable when the configuration ignores the spec's flag or the spec
		// itself is editable.
		if (changeListener != null)
			return new MetadataDateEditor(getDisplayName(), this, changeListener, config.showTakeBox());
		else
			return new MetadataDateEditor(getDisplayName(), this, config.ignoreEditable() || this.isValueEditable(), config.showTakeBox());
	}

	public final MetadataSpec getCopy()
	{
		return new MetadataSpecDate(this.getKey(), this.getDefaultValue(), this.needsValue, this.isValueEditable(), this.isActive());
	}

	public final MetadataPropertiesEditor createPropertiesEditor()
	{
		return new MetadataDatePropertiesEditor();
	}

	public final String getValueForDisplay(String value)
	{
		return formatForDisplay(value);
	}
	
}
