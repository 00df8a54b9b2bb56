/*
 * Holds one promotion's schedule, sku, localized title and text, and a check hash. The date
 * strings are kept raw and parsed on each call through getDateFormat, whose time zone follows the
 * timezone field; if parsing fails, the result is null. Title and text are chosen for the current
 * language and get %start and %end replaced with the parsed dates. isValid needs both dates, a
 * known timezone and a sku before it compares the hash, while isActiveNow compares the parsed
 * dates with the device clock.
 */
package com.mobile.bizo.promotion;

import android.content.Context;

import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.common.LocaleHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Data object containing promotion information
 */
public class PromotionData {
	/**
	 * Start and end strings hold a date and time joined by a literal T, down to seconds, with no
	 * zone, so the zone comes from getDateFormat.
	 */
	private static String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	
	private String startDateStr;
	private String endDateStr;
	private Timezone timezone;
	private String sku;
	private String title;
	private Map<String, String> titlePerLanguage;
	private String text;
	private Map<String, String> textPerLanguage;
	private String hash;
	
	public PromotionData(String startDateStr, String endDateStr, String timezone, String sku, String title, Map<String, String> titlePerLanguage, String text, Map<String, String> textPerLanguage, String hash) {
		this.startDateStr = startDateStr;
		this.endDateStr = endDateStr;
		// Unknown or null timezone text leaves this field null, which isValid rejects and
		// getDateFormat treats like local.
		this.timezone = Timezone.parse(timezone);
		this.sku = sku;
		this.title = title;
		this.titlePerLanguage = titlePerLanguage;
		this.text = text;
		this.textPerLanguage = textPerLanguage;
		this.hash = hash;
	}
	
	public String getStartDateStr() {
		return startDateStr;
	}
	
	public Date getStartDate() {
		try {
			return getDateFormat().parse(this.startDateStr);
		} catch (ParseException e) {
			return null;
		}
	}
	
	public String getEndDateStr() {
		return endDateStr;
	}
	
	public Date getEndDate() {
		try {
			return getDateFormat().parse(this.endDateStr);
		} catch (ParseException e) {
			return null;
		}
	}
	
	/**
	 * Builds a new formatter on every call; UTC strings are read as GMT, and anything else uses
	 * the device default zone.
	 */
	protected SimpleDateFormat getDateFormat() {
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
		if(timezone == Timezone.UTC) {
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		return dateFormat;
	}
	
	public boolean isActiveNow() {
		Date now = new Date();
		// Both bounds are strict, so a moment exactly equal to start or end counts as inactive.
		return now.after(getStartDate()) && now.before(getEndDate());
	}
	
	public String getSku() {
		return sku;
	}
	
	public String getTitle(Context context) {
		return getLocalizedString(titlePerLanguage, title);
	}
	
	public String getText(Context context) {
		return getLocalizedString(textPerLanguage, text);
	}
	
	/**
	 * Tries the current language first, then the entry under the empty key, then defaultString; a
	 * null result is returned without date replacement.
	 */
	private String getLocalizedString(Map<String,String> localizedStringsMap, String defaultString) {
		String localizedString = localizedStringsMap.get(LocaleHelper.getCurrentLanguage());
		if(localizedString == null) {
			localizedString = localizedStringsMap.get("");
		}
		String result = (localizedString == null) ? defaultString : localizedString;
		
		if(result != null) {
			DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
			// Replacing keywords for formatted start/end date
			result = result.replaceAll("%start", dateFormat.format(getStartDate()));
			result = result.replaceAll("%end", dateFormat.format(getEndDate()));
		}
		
		return result;
	}

	public String getHash() {
		return hash;
	}
	
	public boolean isValid() {
		if(getStartDate() == null || getEndDate() == null || timezone == null || getSku() == null) return false;
		// Uses the enum's lowercase name field, not the constant name that parse matched, so the
		// hashed text contains utc or local.
		String dataToCheck = startDateStr + "890asdjk" + endDateStr + "xaks09d" + timezone.name + "zxvcrpk9" + sku;
		return HashHelper.calculateMD5(dataToCheck).equals(hash);
	}
	
	private enum Timezone {
		UTC("utc"), LOCAL("local");
		
		private String name;
		
		private Timezone(String name) {
			this.name = name;
		}
		
		/**
		 * Compares against the constant names ignoring case, so UTC, utc and Local all resolve.
		 */
		static Timezone parse(String name) {
			if(name == null) return null;
			Timezone[] timezones = Timezone.values();
			for(Timezone t: timezones) {
				if(t.name().equalsIgnoreCase(name)) {
					return t;
				}
			}
			return null;
		}
	}
}
