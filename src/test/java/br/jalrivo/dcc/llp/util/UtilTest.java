/*
 * Checks how Util's three matchers find an id in commit-message text, the bi-week dates between
 * two days, and yyyy-MM-dd parsing.
 */
package br.jalrivo.dcc.llp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.junit.Test;

public class UtilTest {

	@Test
	public void matchesAnIdOnlyAsAWholeToken() {
		// ':', '(', '#' and ')' end a token just as spaces do, but 123 does not hold the token 12.
		assertTrue(Util.hasID("Fix 12: null check", "12"));
		assertTrue(Util.hasID("(#12)", "12"));
		assertFalse(Util.hasID("Fix 123", "12"));
		// '-' splits tokens in containsID only, or in hasID when given as an extra delimiter
		assertFalse(Util.hasID("Fix BUG-12", "12"));
		assertTrue(Util.hasID("Fix BUG-12", "BUG-12"));
		assertTrue(Util.hasID("Fix BUG-12", "12", "-"));
		assertTrue(Util.containsID("Fix BUG-12", "12"));
		// containsIDLucene takes BUG-12 as one token, even when it is followed by a full stop.
		assertFalse(Util.containsIDLucene("Fix BUG-12", "12"));
		assertTrue(Util.containsIDLucene("Fix BUG-12.", "BUG-12"));
	}

	@Test
	public void givesEveryFourteenDaysUpToTheEnd() throws Exception {
		// The ends are 28 days apart, so both are kept: 0, 14 and 28 days on.
		List<Date> biweeks = Util.getBiweeksFromInterval(new Interval(new DateTime("2020-01-01"), new DateTime("2020-01-29")));

		List<String> dates = new ArrayList<String>();
		for (Date date : biweeks) {
			dates.add(Util.getStringFromDate(date, "yyyy-MM-dd"));
		}
		assertEquals(List.of("2020-01-01", "2020-01-15", "2020-01-29"), dates);

		// read back the same in a locale of another calendar
		Locale locale = Locale.getDefault();
		// In th_TH the default calendar is Buddhist, so a parse that followed the default locale
		// would read 2020 as a Buddhist-era year; the locale is restored in finally.
		Locale.setDefault(new Locale("th", "TH"));
		try {
			assertEquals(biweeks.get(1), Util.getDateFromString("2020-01-15", "yyyy-MM-dd"));
		} finally {
			Locale.setDefault(locale);
		}
	}
}
