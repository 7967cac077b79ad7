/*
 * Draws a month calendar on a grid of seven columns and ROWS rows, and turns taps into month
 * changes or day picks. onTouchEvent maps a tap to a cell: arrow cells move mMonth, and day cells
 * go through selectDay. selectDay truncates to midnight, checks isSelectable, then updates
 * mSelected, the month on show and the listener. onDraw places days with the same cell arithmetic
 * that onTouchEvent reverses, so the two must change together.
 */
package com.brasavel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Month calendar: a title row with the month and arrows to the previous and next month, a row of
 * week day names (Sunday first) and the days in a grid. Days from the limit (if any) up to today
 * can be tapped; a tap selects the day and tells the listener.
 */
public class CalendarView extends View {
	/**
	 * Title row, week-name row and six week rows: a 31-day month starting on Saturday fills 6 + 31
	 * = 37 cells, which is six rows.
	 */
	private static final int ROWS = 8;

	/** First day of the month on show. */
	private final Calendar mMonth = new GregorianCalendar();
	/**
	 * Kept at midnight so onDraw can find it by exact millis.
	 */
	private final Calendar mSelected = new GregorianCalendar();
	private Calendar mLimit;
	private OnItemClickListener mListener;
	private final String[] mWeekNames;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mDensity;

	public interface OnItemClickListener {
		void onItemClick(Date date);
	}

	public CalendarView(Context context) {
		this(context, null);
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = context.getResources().getDisplayMetrics().density;
		String[] names = new DateFormatSymbols().getShortWeekdays();
		mWeekNames = new String[7];
		System.arraycopy(names, Calendar.SUNDAY, mWeekNames, 0, 7);
		mPaint.setTextAlign(Paint.Align.CENTER);
		toDay(mSelected);
		showMonthOf(mSelected);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mListener = listener;
	}

	/** Days before this one cannot be picked. */
	public void setLimitCalendar(Calendar limit) {
		// Cloned so truncating to midnight leaves the caller's calendar alone.
		mLimit = (Calendar) limit.clone();
		toDay(mLimit);
		invalidate();
	}

	private static void toDay(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

	private void showMonthOf(Calendar day) {
		mMonth.setTimeInMillis(day.getTimeInMillis());
		// Day 1 gives the weekday that fixes the blank cells before the month.
		mMonth.set(Calendar.DAY_OF_MONTH, 1);
		invalidate();
	}

	/** A copy of the selected day, at midnight. */
	protected Calendar selectedDay() {
		return (Calendar) mSelected.clone();
	}

	protected boolean isSelectable(Calendar day) {
		Calendar today = new GregorianCalendar();
		toDay(today);
		// Both bounds are inclusive: with the limit on the 3rd and today the 10th, the 3rd to the
		// 10th can be picked.
		return !day.after(today) && (mLimit == null || !day.before(mLimit));
	}

	/** Selects day when it may be picked, shows its month and reports it; false when refused. */
	protected boolean selectDay(Calendar day) {
		Calendar c = (Calendar) day.clone();
		// Truncated so a time of day cannot put today after today or break the millis match in
		// onDraw.
		toDay(c);
		if (!isSelectable(c)) {
			return false;
		}
		mSelected.setTimeInMillis(c.getTimeInMillis());
		showMonthOf(mSelected);
		onDaySelected(mSelected);
		return true;
	}

	protected void onDaySelected(Calendar day) {
		if (mListener != null) {
			mListener.onItemClick(day.getTime());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = resolveSize((int) (320 * mDensity), widthMeasureSpec);
		// Cells come out 3/4 as tall as they are wide: width 700 gives 700*8/7*3/4 = 600, so cells
		// are 100 by 75.
		int height = resolveSize(width * ROWS / 7 * 3 / 4, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cellW = getWidth() / 7f;
		float cellH = getHeight() / (float) ROWS;
		mPaint.setTextSize(Math.min(cellH * 0.45f, 16 * mDensity));
		// Ascent is negative, so this offset centres the glyphs on the row's middle.
		float textOffset = -(mPaint.ascent() + mPaint.descent()) / 2;
		mPaint.setColor(0xFF333333);
		String title = String.format("%d-%02d", mMonth.get(Calendar.YEAR), mMonth.get(Calendar.MONTH) + 1);
		canvas.drawText("<", cellW / 2, cellH / 2 + textOffset, mPaint);
		canvas.drawText(title, getWidth() / 2f, cellH / 2 + textOffset, mPaint);
		canvas.drawText(">", getWidth() - cellW / 2, cellH / 2 + textOffset, mPaint);
		mPaint.setColor(0xFF999999);
		for (int i = 0; i < 7; i++) {
			canvas.drawText(mWeekNames[i], cellW * (i + 0.5f), cellH * 1.5f + textOffset, mPaint);
		}
		Calendar day = (Calendar) mMonth.clone();
		// A month starting on a Wednesday (4) gets 3 blank cells.
		int lead = mMonth.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		int days = mMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int d = 1; d <= days; d++) {
			day.set(Calendar.DAY_OF_MONTH, d);
			int cell = lead + d - 1;
			float cx = cellW * (cell % 7 + 0.5f);
			float cy = cellH * (cell / 7 + 2.5f);
			boolean selected = day.getTimeInMillis() == mSelected.getTimeInMillis();
			if (selected) {
				mPaint.setColor(0xFF2CA6E0);
				canvas.drawCircle(cx, cy, Math.min(cellW, cellH) * 0.45f, mPaint);
			}
			mPaint.setColor(selected ? 0xFFFFFFFF : isSelectable(day) ? 0xFF333333 : 0xFFCCCCCC);
			canvas.drawText(String.valueOf(d), cx, cy + textOffset, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true for DOWN keeps the rest of the gesture coming to this view; only UP acts.
		if (event.getActionMasked() != MotionEvent.ACTION_UP) {
			return true;
		}
		int col = (int) (event.getX() * 7 / Math.max(1, getWidth()));
		int row = (int) (event.getY() * ROWS / Math.max(1, getHeight()));
		// Only the corner cells of the title row are arrows; the rest of that row and the
		// week-name row do nothing.
		if (row == 0 && (col == 0 || col == 6)) {
			mMonth.add(Calendar.MONTH, col == 0 ? -1 : 1);
			invalidate();
		} else if (row >= 2) {
			// Reverses cell = lead + d - 1 from onDraw: lead 3, row 2, column 3 gives day 1; blank
			// cells give days out of range.
			int d = (row - 2) * 7 + col - (mMonth.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY) + 1;
			if (d >= 1 && d <= mMonth.getActualMaximum(Calendar.DAY_OF_MONTH)) {
				Calendar day = (Calendar) mMonth.clone();
				day.set(Calendar.DAY_OF_MONTH, d);
				selectDay(day);
			}
		}
		return true;
	}
}
