/*
 * Static helpers that convert instants to and from strings using fixed French-locale patterns,
 * build a relative-age label, and compute yearly season bounds running from August 1 to July 31.
 * Some methods parse and format in the device's default zone and others set Europe/Paris, so the
 * method chosen decides how a wall-clock string maps to an instant. All four season methods share
 * one test, whether August 1 of the current year has passed, and delegate to getFranceTimeMillis
 * for the instant in seconds. Most failing parses return 0, null, an empty string or the input
 * instead of throwing.
 */
package fr.elnobex.naturapass.common;

import android.content.Context;
import android.text.TextUtils;

import fr.elnobex.naturapass.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

	public static final String DATE_BIRTDAY_FORMAT = "dd/MM/yyyy";

	public static final String DATE_CHASSE_FORMAT = "HH:mm";
	public static final String DATE_NEW_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZZZ";
	public static final String DATE_INPUT_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZZZ";
	public static final String DATE_OUT_FORMAT = "dd-MM-yyyy HH:mm";
	public static final String DATE_INPUT_SHORT_TIME = "dd-MM-yyyy" + " hh:mm a";
	public static final String DATE_INPUT_SHORT_FORMAT = "dd-MM-yyyy";
	public static final String DATE_HUNT_OUT_FORMAT = "dd/MM/yyyy HH:mm";

	public static final String DATE_WEATHER = "yyyy-MM-dd HH:mm:ss";
	public static final String PUBLICATION_DATE_FORMAT = "dd/MM/yyyy \u00e0 HH:mm";

	/**
	 * Shared formatters are built once with the French locale and keep the device's default time
	 * zone.
	 */
	public static final SimpleDateFormat sdf_short_output = new SimpleDateFormat(DATE_INPUT_SHORT_FORMAT, Locale.FRENCH);
	public static final SimpleDateFormat sdf_input = new SimpleDateFormat(DATE_INPUT_FORMAT, Locale.FRENCH);
	public static final SimpleDateFormat sdf_output = new SimpleDateFormat(DATE_OUT_FORMAT, Locale.FRENCH);
	public static final SimpleDateFormat sdf_output_short_time = new SimpleDateFormat(DATE_INPUT_SHORT_TIME, Locale.FRENCH);
	public static final SimpleDateFormat sdf_output_hunt_time = new SimpleDateFormat(DATE_HUNT_OUT_FORMAT, Locale.FRENCH);
	public static final SimpleDateFormat sdf_output_publication_time = new SimpleDateFormat(PUBLICATION_DATE_FORMAT, Locale.FRENCH);

	public static final String DATE_GMT_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	/**
	 * Picks a label by checking the elapsed time from smallest to largest: seconds up to a day,
	 * whole days up to the length of orig's month, then the calendar-month difference nb, with the
	 * plain dd-MM-yyyy date once nb reaches 12. A future orig gives a negative diff and so the
	 * just-now label. Example: 10800 s ago gives the some-hour label with 3; orig in November and
	 * now in February of the next year give nb = 12 + 1 - 10 = 3.
	 */
	public static String prettyDate(Date orig, Context context) {
		Calendar origCal = Calendar.getInstance();
		origCal.setTime(orig);
		Calendar nowCal = Calendar.getInstance();
		long diff = (nowCal.getTimeInMillis() - origCal.getTimeInMillis()) / 1000;
		int dayDiff = (int) Math.floor(diff / 86400);
		int days_in_month = origCal.getActualMaximum(Calendar.DAY_OF_MONTH);
		int nb = (nowCal.get(Calendar.YEAR) - origCal.get(Calendar.YEAR)) * 12 + nowCal.get(Calendar.MONTH) - origCal.get(Calendar.MONTH);

		if (diff < 60)
			return context.getString(R.string.time_just_now);
		else if (diff < 120)
			return context.getString(R.string.time_one_minute);
		else if (diff < 3600)
			return context.getString(R.string.time_some_minute, String.valueOf((int) Math.floor(diff / 60)));
		else if (diff < 7200)
			return context.getString(R.string.time_one_hour);
		else if (diff < 86400)
			return context.getString(R.string.time_some_hour, String.valueOf((int) Math.floor(diff / 3600)));
		else if (dayDiff == 1)
			return context.getString(R.string.time_yesterday);
		else if (dayDiff < 7)
			return context.getString(R.string.time_some_day, String.valueOf(dayDiff));
		else if (dayDiff < days_in_month)
			return context.getString(R.string.time_some_week, String.valueOf((int) Math.ceil(dayDiff / 7)));
		else if (nb == 1)
			return context.getString(R.string.time_one_month);
		else if (nb < 12)
			return context.getString(R.string.time_some_month, String.valueOf(nb));

		return sdf_short_output.format(orig);
	}

	/**
	 * Returns epoch milliseconds, reading the text in the device's zone unless the pattern carries
	 * a zone; empty input, a parse failure or a bad pattern all give 0.
	 */
	public static long dateTimeStringToLong(String format, String dateTime) {
		try {
			if (TextUtils.isEmpty(dateTime))
				return 0;
			SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.FRENCH);
			Date date = formatter.parse(dateTime);
			return date.getTime();
		} catch (ParseException pex) {
			Logger.e("DateUtils", "ParseException: " + pex);
			pex.printStackTrace();
		} catch (Exception ex) {
			Logger.e("DateUtils", "Format date exception: " + ex);
			ex.printStackTrace();
		}
		return 0;
	}

	/**
	 * Formats in the device's default zone and returns null if the pattern is invalid, so callers
	 * must check for null.
	 */
	public static String longToStringDateTime(String format, long dateTime) {
		String vReturn = null;
		try {
			Calendar cal = Calendar.getInstance();

			cal.setTimeInMillis(dateTime);
			SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.FRENCH);

			Date date = cal.getTime();
			vReturn = formatter.format(date);
		} catch (Exception ex) {
			Logger.e("DateUtils", "Format date exception: " + ex);
			ex.printStackTrace();
		}
		return vReturn;
	}

	/**
	 * date de début de la saison précédente, en secondes (heure de Paris)
	 */
	public static long getStartLastSeason() {
		// Comparing August 1 (month index 7) of this year with today at midnight decides whether
		// the current season began this year. Example: in October of year Y, lastYear is Y-1 and
		// August 1 of Y has passed, so last season started August 1 of Y-1; in March of Y it
		// started August 1 of Y-2.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 00);
		cal.set(Calendar.MINUTE, 00);
		cal.set(Calendar.SECOND, 00);
		cal.set(Calendar.MILLISECOND, 00);
		Date now = cal.getTime();

		int lastYear = cal.get(Calendar.YEAR) - 1;
		cal.set(Calendar.MONTH, 7);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		Date currentTime = cal.getTime();
		if (!currentTime.after(now)) {
			return DateUtils.getFranceTimeMillis(1, 7, lastYear, 0, 0, true);
		} else {

			return DateUtils.getFranceTimeMillis(1, 7, lastYear - 1, 0, 0, true);
		}
	}

	/**
	 * Returns July 31 at 23:59:01 Paris time in seconds: July 31 of Y in October of Y, July 31 of
	 * Y-1 in March of Y.
	 */
	public static long getEndLastSeason() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 00);
		cal.set(Calendar.MINUTE, 00);
		cal.set(Calendar.SECOND, 00);
		cal.set(Calendar.MILLISECOND, 00);
		Date now = cal.getTime();

		int lastYear = cal.get(Calendar.YEAR) - 1;
		cal.set(Calendar.MONTH, 7);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		Date currentTime = cal.getTime();
		if (!currentTime.after(now)) {
			return DateUtils.getFranceTimeMillis(31, 6, lastYear + 1, 23, 59, true);
		} else {

			return DateUtils.getFranceTimeMillis(31, 6, lastYear, 23, 59, true);
		}
	}

	/**
	 * Same test as the other season methods: in October of Y this gives August 1 of Y, in March of
	 * Y August 1 of Y-1.
	 */
	public static long getStartThisSeason() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 00);
		cal.set(Calendar.MINUTE, 00);
		cal.set(Calendar.SECOND, 00);
		cal.set(Calendar.MILLISECOND, 00);
		Date now = cal.getTime();

		int lastYear = cal.get(Calendar.YEAR) - 1;
		cal.set(Calendar.MONTH, 7);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		Date currentTime = cal.getTime();
		if (!currentTime.after(now)) {
			return DateUtils.getFranceTimeMillis(1, 7, lastYear + 1, 0, 0, true);
		} else {

			return DateUtils.getFranceTimeMillis(1, 7, lastYear, 0, 0, true);
		}
	}

	/**
	 * July 31 of Y+1 in October of Y, July 31 of Y in March of Y.
	 */
	public static long getEndThisSeason() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 00);
		cal.set(Calendar.MINUTE, 00);
		cal.set(Calendar.SECOND, 00);
		cal.set(Calendar.MILLISECOND, 00);
		Date now = cal.getTime();

		int lastYear = cal.get(Calendar.YEAR) - 1;
		cal.set(Calendar.MONTH, 7);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		Date currentTime = cal.getTime();
		if (!currentTime.after(now)) {
			return DateUtils.getFranceTimeMillis(31, 6, lastYear + 2, 23, 59, true);
		} else {

			return DateUtils.getFranceTimeMillis(31, 6, lastYear + 1, 23, 59, true);
		}
	}

	/**
	 * The Paris zone is set on df only after parse, so the dd-MM-yyyy HH:mm text is read in the
	 * device's zone; returns epoch seconds, or 0 for unparsable text.
	 */
	public static long toFrenchDateTime(String date) {
		SimpleDateFormat df = new SimpleDateFormat(DATE_OUT_FORMAT);

		try {
			Date d = df.parse(date);
			df.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
			return d.getTime() / 1000;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Writes the date with its zone offset in the device's zone; returns an empty string if
	 * formatting fails.
	 */
	public static final String formatToFrenchDate(Date date) {
		String stringdate = "";
		try {
			SimpleDateFormat formatter = new SimpleDateFormat(DateUtils.DATE_INPUT_FORMAT, Locale.FRENCH);
			stringdate = formatter.format(date);
		} catch (Exception ex) {
			Logger.e("DateUtils", "Format date exception: " + ex);
			ex.printStackTrace();
		}
		return stringdate;
	}

	public static String getCurrentLocalDateTime() {
		Date date = new Date();

		String localTime = sdf_input.format(date);

		System.out.println("local time: " + localTime);
		return localTime;
	}

	/**
	 * Uses a 12-hour clock with the French locale's AM/PM marker.
	 */
	public static String getCurrentLocalDateTimeShort() {
		Date date = new Date();

		String localTime = sdf_output_short_time.format(date);

		System.out.println("local time: " + localTime);
		return localTime;
	}

	/**
	 * Same pattern as getCurrentLocalDateTime, but the text and its offset show Paris wall-clock
	 * time whatever the device zone.
	 */
	public static String getCurrentFrDateTime() {

		SimpleDateFormat sdf = new SimpleDateFormat(DATE_NEW_FORMAT, Locale.FRENCH);
		sdf.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
		Date date = new Date();
		String gmtTime = sdf.format(date);

		System.out.println("GMT time: " + gmtTime);

		return gmtTime;
	}

	/**
	 * Month is zero-based as in Calendar (6 is July, 7 is August) and seconds are fixed at 1.
	 * MILLISECOND is not set, so the millisecond result keeps the current instant's milliseconds;
	 * isBoolean true divides by 1000 and returns epoch seconds.
	 */
	public static long getFranceTimeMillis(int day, int month, int inc_year, int hour, int minute, boolean isBoolean) {
		Calendar frenchDate = Calendar.getInstance();
		frenchDate.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
		frenchDate.set(Calendar.YEAR, inc_year);
		frenchDate.set(Calendar.MONTH, month);
		frenchDate.set(Calendar.DAY_OF_MONTH, day);
		frenchDate.set(Calendar.HOUR_OF_DAY, hour);
		frenchDate.set(Calendar.MINUTE, minute);
		frenchDate.set(Calendar.SECOND, 1);
		if (isBoolean) {
			return frenchDate.getTimeInMillis() / 1000;
		} else {
			return frenchDate.getTimeInMillis();
		}
	}

	/**
	 * Same as getFranceTimeMillis, but the fields are read in the device's default zone.
	 */
	public static long getLocalTimeMillis(int day, int month, int inc_year, int hour, int minute, boolean isBoolean) {
		Calendar frenchDate = Calendar.getInstance();
		frenchDate.set(Calendar.YEAR, inc_year);
		frenchDate.set(Calendar.MONTH, month);
		frenchDate.set(Calendar.DAY_OF_MONTH, day);
		frenchDate.set(Calendar.HOUR_OF_DAY, hour);
		frenchDate.set(Calendar.MINUTE, minute);
		frenchDate.set(Calendar.SECOND, 1);

		if (isBoolean)
			return frenchDate.getTimeInMillis() / 1000;
		else
			return frenchDate.getTimeInMillis();
	}

	/**
	 * Takes the remainder within an 86400000 ms day, so the result is the UTC time of day, with
	 * minutes rounded. Example: 34200000 gives 9 h 30 min, so 09:30; zero or negative time gives
	 * an empty string.
	 */
	public static String getHour(long time) {
		String strTime = "";
		if (time > 0) {
			
			long timeInDayInMillis = time % 86400000;
			int hour = (int) (timeInDayInMillis /3600000);
		    int minute = (int)Math.round((timeInDayInMillis % 3600000) / (double) (60 * 1000));
		    if(hour < 10){
		    	strTime+="0"+hour+":";
		    }else{
		    	strTime+=hour+":";
		    }
		    if(minute < 10){
		    	strTime+="0"+minute;
		    }else{
		    	strTime+=minute;
		    }
		   
		}

		return strTime;
	}

	/**
	 * Inverse of getHour: HH:mm is parsed in UTC on the epoch's first day, so 09:30 gives
	 * 34200000; empty or unparsable text gives 0.
	 */
	public static long getHourInMillis(String time) {
		SimpleDateFormat df = new SimpleDateFormat(DATE_CHASSE_FORMAT);
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			if (TextUtils.isEmpty(time)) {
				return 0;
			} else {
				Date d = df.parse(time);
				return d.getTime();
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * 
	 * @param dateTimeStr :dd-MM-yyyy HH:mm
	 */
	public static String convertLocalToFranceTime(String dateTimeStr) {

		// Parses in the device's zone and formats the same instant in Paris, e.g. 10:00 on a
		// device one hour ahead of Paris becomes 09:00; any failure returns the input unchanged.
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_OUT_FORMAT, Locale.FRENCH);
		SimpleDateFormat sdf1 = new SimpleDateFormat(DATE_OUT_FORMAT, Locale.FRENCH);

		try {
			Date d = sdf.parse(dateTimeStr);
			sdf1.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
			String frenchTime = sdf1.format(d);

			System.out.println("Europe/Paris time: " + frenchTime);
			return frenchTime;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return dateTimeStr;
	}

	public static String convertFranceToLocalTime(String dateTimeStr) {
		// The offset in the text fixes the instant, which is then written as dd-MM-yyyy HH:mm in
		// the device's zone; failure returns the input.
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_INPUT_FORMAT, Locale.FRENCH);
		sdf.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));

		try {
			Date d = sdf.parse(dateTimeStr);

			return sdf_output.format(d);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return dateTimeStr;
	}

	public static long convertFranceToLocalTimeInLong(String dateTimeStr) {
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_INPUT_FORMAT, Locale.FRENCH);
		sdf.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));

		try {
			Date d = sdf.parse(dateTimeStr);
			return d.getTime();
		} catch (Exception ex) {
			ex.printStackTrace();
			return 0;
		}

	}

	/**
	 * get local time in dd-MM-yyyy HH:mm format
	 */

	public static String getCurrentLocalDateTime2() {
		Date date = new Date();

		String localTime = sdf_output.format(date);

		System.out.println("local time: " + localTime);
		return localTime;
	}
}
