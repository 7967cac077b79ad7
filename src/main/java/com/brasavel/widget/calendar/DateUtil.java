package com.brasavel.widget.calendar;

import java.util.Calendar;

/**
 * Today's date parts.
 */
public class DateUtil {

	/** Month of today, 1 to 12. */
	public static int getCurrentMonth() {
		return Calendar.getInstance().get(Calendar.MONTH) + 1;
	}

	/** Day of month of today. */
	public static int getCurrentDay() {
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}

	/** Week day of today as Calendar.DAY_OF_WEEK: 1 = Sunday ... 7 = Saturday. */
	public static int getCurrentWeekDay() {
		return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
	}
}
