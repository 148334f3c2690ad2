package com.bellazo.android.commons.utils;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.R;

public class TimeUtils {

	public static final long ONE_SECOND = 1000;
	public static final long ONE_MINUTE = ONE_SECOND * 60;
	public static final long ONE_HOUR = ONE_MINUTE * 60;
	public static final long ONE_DAY = ONE_HOUR * 24;
	/**
	 * Multiplying before dividing keeps precision: 86,400,000 × 365 / 12 = 2,628,000,000 ms, about
	 * 30.4 days.
	 */
	public static final long ONE_MONTH = ONE_DAY * 365 / 12;
	public static final long ONE_YEAR = ONE_DAY * 365;

	/**
	 * @param duration				Select a duration that best matches in length
	 * @return best duration enum	The Duration that best matches the duration seen in @param
	 */
	public static Duration getBestDuration(long duration) {
		Duration durationEnum;

		// Largest unit first; because every branch uses >=, reordering would pick a smaller unit.
		if (duration >= ONE_YEAR) { durationEnum = Duration.YEAR; }

		else if (duration >= ONE_MONTH) { durationEnum = Duration.MONTH; }

		else if (duration >= ONE_DAY) { durationEnum = Duration.DAY; }

		else if (duration >= ONE_HOUR) { durationEnum = Duration.HOUR; }

		else if (duration >= ONE_MINUTE) { durationEnum = Duration.MINUTE; }

		else { durationEnum = Duration.SECOND; }
		
		return durationEnum;
	}
	
	/**
	 * This method creates a string that is the best duration that matches the duration.
	 * @param duration
	 * @return formatted String for the duration.  ex: 1 Minute, 2 Minutes
	 */
	public static String getDurationString(long duration) {

		// Negative input is clamped, so it yields "0" with the singular seconds string.
		duration = (duration < 0) ? 0 : duration;

		Duration durationEnum = getBestDuration(duration);
		String durationStr = durationEnum.getDurationStr();
		// Integer division truncates, and only counts above 1 get the plural suffix. For 150,000
		// ms the unit is MINUTE and the count is 2, so the suffix is added; 0 and 1 stay singular.
		if ((duration / durationEnum.getDuration()) > 1) {
			durationStr += Host.getString(R.string.measurement_plural_suffix);
		}

		return String.valueOf((duration / durationEnum.getDuration())) + " " + durationStr;
	}
	
	public static String getNumberOrdinal(int num)
	{
		String suffix = "th";
		// 112 % 100 is 12, so "th"; 22 gives "nd". A negative num gives a negative remainder,
		// matches no case and gets "th".
		int lastTwoDigits = num % 100;
		
		if(lastTwoDigits >= 11 && lastTwoDigits <= 13) {
			// handling the always "th" values
			// since the mod 10 test below will hand this poorly,
			// we do it in a separate test
		}
		else {
			switch(num % 10) {
			case 1: suffix = "st"; break;
			case 2: suffix = "nd"; break;
			case 3: suffix = "rd"; break;
			}
		}
		
		return suffix;
	}
	
	/**
	 * The Duration enum.  The following are built into the enum.  
	 * The time in milliseconds for that duration and the duration string.
	 * The duration string is localized using the Host application locale.
	 *
	 */
	public enum Duration {
		/**
		 * Strings are read once, when the enum initializes, so a later locale change is not picked
		 * up.
		 */
		SECOND(ONE_SECOND, Host.getString(R.string.measurement_second)), 
		MINUTE(ONE_MINUTE, Host.getString(R.string.measurement_minute)), 
		HOUR(ONE_HOUR, Host.getString(R.string.measurement_hour)), 
		DAY(ONE_DAY, Host.getString(R.string.measurement_day)), 
		MONTH(ONE_MONTH, Host.getString(R.string.measurement_month)), 
		YEAR(ONE_YEAR, Host.getString(R.string.measurement_year));
		
		private long duration = 0;
		private String durationStr;
		
		/**
		 * This is the constructor has the approriate variables.  Duration is named so that
		 * the code is easier to read.  Instead of remembering lengths and localized strings,
		 * you can now use Duration.MINUTE.  This also provides quick maintanence of this code
		 * for simple changes and supports our localization strategy.
		 * @param duration
		 * @param durationStr
		 */
		private Duration(long duration, String durationStr) {
			this.duration = duration;
			this.durationStr = durationStr;
		}
		
		/**
		 * This returns the duration based on the variable duration.  
		 * In milliseconds.
		 * @return
		 */
		public long getDuration() {
			return this.duration;
		}
		
		/**
		 * This returns the string based on the duration.
		 * @return String of the duration
		 */
		public String getDurationStr() {
			return this.durationStr;
		}
	}
}
