/* Stand-in for the maker's framework class: conversions of FHIR date/dateTime values and date patterns. */
package com.lanbelor.cda.utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DateTimeUtilities {
	/** year, -month, -day, Thour:minute, :second, .fraction, zone */
	private static final Pattern FHIR_DATE = Pattern
			.compile("\\d{4}(-\\d{2}(-\\d{2}(T\\d{2}:\\d{2}(:\\d{2}(\\.(\\d+))?)?(Z|[+-]\\d{2}:\\d{2})?)?)?)?");

	private DateTimeUtilities() {
	}

	/**
	 * Parses a FHIR date or dateTime ("2017", "2017-05", "2017-05-17", "2017-05-17T10:15:00.123+01:00");
	 * null or "" gives null. Values without a zone are read in the local time zone.
	 */
	public static Date getFHIRDateTime(String value) throws ParseException {
		if (value == null || value.trim().isEmpty())
			return null;
		String pattern = getFHIRTimeFormat(value);
		if (pattern == null)
			throw new ParseException("Not a FHIR date or dateTime: '" + value + "'", 0);
		return parse(value.trim(), pattern);
	}

	/** The SimpleDateFormat pattern of a FHIR date or dateTime value, e.g. "yyyy-MM-dd" for "1980-05-17"; null when it is none. */
	public static String getFHIRTimeFormat(String value) {
		if (value == null)
			return null;
		Matcher m = FHIR_DATE.matcher(value.trim());
		if (!m.matches())
			return null;
		StringBuilder pattern = new StringBuilder("yyyy");
		if (m.group(1) != null)
			pattern.append("-MM");
		if (m.group(2) != null)
			pattern.append("-dd");
		if (m.group(3) != null)
			pattern.append("'T'HH:mm");
		if (m.group(4) != null)
			pattern.append(":ss");
		if (m.group(5) != null)
			pattern.append(".SSS");
		if (m.group(7) != null)
			pattern.append("XXX");
		return pattern.toString();
	}

	/** Converts a date text from one pattern to another, e.g. ("1980-05-17", "yyyy-MM-dd", "yyyyMMdd") gives "19800517"; null or "" gives null. */
	public static String getDate(String value, String inPattern, String outPattern) throws ParseException {
		if (value == null || value.trim().isEmpty())
			return null;
		if (inPattern == null)
			throw new ParseException("No pattern to read '" + value + "'", 0);
		return new SimpleDateFormat(outPattern).format(parse(value.trim(), inPattern));
	}

	/** Strict parse; a fraction of any length is read as milliseconds. */
	private static Date parse(String value, String pattern) throws ParseException {
		if (pattern.contains(".SSS")) {
			Matcher m = FHIR_DATE.matcher(value);
			if (m.matches() && m.group(6) != null) {
				String millis = (m.group(6) + "000").substring(0, 3);
				value = value.substring(0, m.start(6)) + millis + value.substring(m.end(6));
			}
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		java.text.ParsePosition pos = new java.text.ParsePosition(0);
		Date date = format.parse(value, pos);
		if (date == null || pos.getIndex() != value.length())
			throw new ParseException("Unparseable date '" + value + "' for pattern " + pattern, pos.getErrorIndex() >= 0 ? pos.getErrorIndex() : pos.getIndex());
		return date;
	}
}
