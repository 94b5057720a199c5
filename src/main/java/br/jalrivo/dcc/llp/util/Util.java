/*
 * Static helpers that parse and format dates in the US locale, list dates at 14-day steps across a
 * Joda interval, and check whether a word appears as a whole token in a phrase; the token checks
 * differ only in their delimiter sets.
 */
package br.jalrivo.dcc.llp.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.joda.time.DateTime;
import org.joda.time.Interval;

public class Util {
	public static Date getDateFromString(String date, String format) throws ParseException{
		// Locale.US keeps month and day names fixed whatever the default locale is.
		SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
		return formatter.parse(date);
	}
	
	public static String getStringFromDate(Date date, String format){
		SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
		return formatter.format(date);
		
	}

	/**
	 * The interval's start, then every 14 days, up to its end.
	 */
	public static List<Date> getBiweeksFromInterval(Interval interval){
		List<Date> dates = new ArrayList<Date>();
		// The end is inclusive: a 28-day interval yields three dates, at days 0, 14 and 28.
		for (DateTime date = interval.getStart(); !date.isAfter(interval.getEnd()); date = date.plusDays(14)){
			dates.add(date.toDate());
		}
		return dates;
	}

	
	public static boolean containsID(String phrase, String word){
		// Matching is exact and case-sensitive, and runs of delimiters yield no empty tokens; with
		// word "12", "fix BUG-12." matches because '-' splits.
		StringTokenizer st = new StringTokenizer(phrase, " .;,_[]{:}-='()#\"%*|?~!");
		String token;
		while(st.hasMoreTokens()){
			token = st.nextToken();
			if (token.equals(word)){
				return true;
			}
		}
		return false;
	}
	
	public static boolean containsIDLucene(String phrase, String word){
		
		// Same as containsID, but '-' is not a delimiter
		StringTokenizer st = new StringTokenizer(phrase, " .;,_[]{:}='()#\"%*|?~!");
		String token;
		while(st.hasMoreTokens()){
			token = st.nextToken();
			if (token.equals(word)){
				return true;
			}
		}
		return false;
	}
	
	public static boolean hasID(String phrase, String word, String extra_delims){
		String default_delim = " .;,_[]{:}='()#\"%*|?~!";
		// A null extra_delims leaves the same delimiter set as containsIDLucene, so a hyphenated
		// ID stays one token.
		if (extra_delims != null){
			default_delim = default_delim +  extra_delims;
		}
		StringTokenizer st = new StringTokenizer(phrase, default_delim);
		String token;
		while(st.hasMoreTokens()){
			token = st.nextToken();
			if (token.equals(word)){
				return true;
			}
		}
		return false;
	}
	
	public static boolean hasID(String phrase, String word){
		return hasID(phrase, word, null);
	}

}
