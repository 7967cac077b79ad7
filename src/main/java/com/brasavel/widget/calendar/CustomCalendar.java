package com.brasavel.widget.calendar;

import android.content.Context;
import android.util.AttributeSet;

import com.brasavel.widget.CalendarView;

import java.util.Calendar;

/**
 * Day picker of the history screen: a CalendarView (today selected at start, no day after today)
 * that reports each picked day, whether tapped or stepped to with goPreviousDay/goNextDay.
 */
public class CustomCalendar extends CalendarView {
	private onDayClickListener mDayListener;

	public interface onDayClickListener {
		/** month is 1 to 12; weekDay is 0 = Sunday ... 6 = Saturday. */
		void onDayClick(int year, int month, int day, int weekDay);
	}

	public CustomCalendar(Context context) {
		this(context, null);
	}

	public CustomCalendar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnDayClickListener(onDayClickListener listener) {
		mDayListener = listener;
	}

	/** Picks the day before the selected one. */
	public void goPreviousDay() {
		step(-1);
	}

	/** Picks the day after the selected one; nothing happens past today. */
	public void goNextDay() {
		step(1);
	}

	private void step(int days) {
		Calendar day = selectedDay();
		day.add(Calendar.DAY_OF_MONTH, days);
		selectDay(day);
	}

	@Override
	protected void onDaySelected(Calendar day) {
		super.onDaySelected(day);
		if (mDayListener != null) {
			mDayListener.onDayClick(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1,
					day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY);
		}
	}
}
