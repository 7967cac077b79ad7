/*
 * Bottom dialog for picking a date on three cyclic wheels (year, month, day); the choice is
 * reported to a DataListener as a year-month-day string. The constructor builds the views and the
 * window. show(curDate) must be used, so that setupAdapter creates the year and month adapters
 * before setDate selects items. valueDayAdapter rebuilds the day adapter whenever the month or
 * year wheel stops scrolling, so the day count follows the month and, for February, the selected
 * year. The year range is kept in static fields shared by all instances.
 */
package com.brasavel.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brasavel.capsule.base.App;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.widget.wheel.NumericWheelAdapter;
import com.brasavel.widget.wheel.OnWheelClickedListener;
import com.brasavel.widget.wheel.OnWheelScrollListener;
import com.brasavel.widget.wheel.WheelView;
import com.wxb.doki.R;

import java.util.Calendar;

public class DateWindow extends Dialog implements
		android.view.View.OnClickListener {
	/**
	 * Only this type shows the title row and sets the year range again to 1920 through the current
	 * year, the range that every type starts with.
	 * YEAR_START and YEAR_END are static, so the last such instance sets them for every instance.
	 */
	public static int BIRTHDAY_YEAR_VALUE = 1;
	/**
	 * Unit texts from resources, stripped from wheel item text before it is parsed. They are
	 * static, so the most recently constructed instance sets them for all instances.
	 */
	private static String TEXT_YEAR;
	private static String TEXT_MONTH;
	private static String TEXT_DAY;
	/** 默认值 - 年*/
	private int defYear;
	/** 默认值 - 月*/
	private int defMonth = 1;
	/** 默认值 - 日 */
	private int defDay = 1;
	/** 默认值 - 当前字体大小 */
	private int defCurTvSize = 40;
	/** 默认值 - 其它字体大小*/
	private int defCurItemSize = 35;
	/** 起始年份*/
	private static int YEAR_START = 1920;
	/** 结束年份*/
	private static int YEAR_END = Calendar.getInstance().get(Calendar.YEAR);
	/** 监听器*/
	private DataListener listener;
	private Context context;
	private WheelView yearWheel;
	private WheelView monthWheel;
	private WheelView dayWheel;
	private LinearLayout dateLayout;
	private Button okBtn;
	private Button cancelBtn;
	/** 当前年月 */
	private Calendar rightNow;
	private NumericWheelAdapter yearAdapter;
	private NumericWheelAdapter monthAdapter;
	private NumericWheelAdapter dayAdapter;
	private int curYear;
	private int curMonth;
	private int curDay;
	private int screenWidth;

	public interface DataListener {
		public void setData(String data);
	}

	public void setDataListener(DataListener listener) {
		this.listener = listener;
	}

	/**
	 * The type matters only when it equals BIRTHDAY_YEAR_VALUE. Any other value keeps the current
	 * year range and leaves the title row as the layout defines it.
	 */
	public DateWindow(Context activity, int type) {
		super(activity, R.style.SW_Dialog);
		context = activity;
		this.screenWidth = ScreenUtils.getScreenWidth(context);
		createDialog();
		rightNow = Calendar.getInstance();
		curYear = rightNow.get(Calendar.YEAR);
		curMonth = rightNow.get(Calendar.MONTH);
		curDay = rightNow.get(Calendar.DATE);
		initDateWindowValue(type);
		TEXT_YEAR=context.getString(R.string.year);
		TEXT_MONTH=context.getString(R.string.month);
		TEXT_DAY=context.getString(R.string.day);
		setDialogFormat();
	}

	/**
	 * Order matters: the adapters must exist before setDate and getChooseDate read them. A null or
	 * blank curDate keeps the selection made by setupAdapter.
	 */
	public void show(String curDate) {
		setupAdapter();
		super.show();
		setDate(curDate);
	}

	private void initDateWindowValue(int type) {
		if (type == BIRTHDAY_YEAR_VALUE) {
			dateLayout.setVisibility(View.VISIBLE);
			YEAR_START = 1920;
			YEAR_END = curYear;
		}
	}

	/**
	 * The window spans the full display width, taken from Display.getWidth, and sits at the bottom
	 * on a transparent background.
	 */
	private void setDialogFormat() {
		Window dialogWindow = getWindow();
		dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialogWindow.setGravity(Gravity.BOTTOM);
		WindowManager m = getWindow().getWindowManager();
		Display d = m.getDefaultDisplay(); // 获取屏幕宽、高用
		WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		lp.width = d.getWidth();
		dialogWindow.setAttributes(lp);
	}

	private void createDialog() {
		View view = LayoutInflater.from(context).inflate(R.layout.date_choose,
				null);
		yearWheel = (WheelView) view.findViewById(R.id.wv_year);
		monthWheel = (WheelView) view.findViewById(R.id.wv_month);
		dayWheel = (WheelView) view.findViewById(R.id.wv_day);
		okBtn = (Button) view.findViewById(R.id.okbtn);
		cancelBtn = (Button) view.findViewById(R.id.cancelbtn);
		dateLayout = (LinearLayout) view.findViewById(R.id.date_title_layout);
		yearWheel.setVisibleItems(5);
		monthWheel.setVisibleItems(5);
		dayWheel.setVisibleItems(5);
		int curTextSize = ScreenUtils.getfontsize(context, defCurTvSize);
		int itemSize = ScreenUtils.getfontsize(context, defCurItemSize);
		yearWheel.setTextSize(curTextSize, itemSize);
		monthWheel.setTextSize(curTextSize, itemSize);
		dayWheel.setTextSize(curTextSize, itemSize);
		okBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		yearWheel.setCyclic(true);
		monthWheel.setCyclic(true);
		dayWheel.setCyclic(true);
		setContentView(view);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancelbtn:
			dismiss();
			break;
		case R.id.okbtn:
			// setDataListener must have been called before OK is tapped. The listener receives the
			// string from getChooseDate before the dialog is dismissed.
			this.listener.setData(getChooseDate());
			dismiss();
			break;
		}
	}

	private void setupAdapter() {
		if (App.isChineseLocale(getContext())) {
			yearAdapter = new NumericWheelAdapter(YEAR_START, YEAR_END,
					"%1s");
			monthAdapter = new NumericWheelAdapter(1, 12, "%1s");
		} else {
			yearAdapter = new NumericWheelAdapter(YEAR_START, YEAR_END,
					"%1s");
			monthAdapter = new NumericWheelAdapter(1, 12, "%1s");
		}

		yearWheel.setAdapter(yearAdapter);
		monthWheel.setAdapter(monthAdapter);
		// When the year wheel stops, the day wheel is rebuilt for the current month, so February
		// gets 28 or 29 days for the newly selected year.
		yearWheel.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {				
			}
			@Override
			public void onScrollingFinished(WheelView wheel) {

				valueDayAdapter(monthWheel.getCurrentItem() + 1);
			}
		});
		monthWheel.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				int month = wheel.getCurrentItem() + 1;
				valueDayAdapter(month);
			}
		});
		OnWheelClickedListener clickedListener = new OnWheelClickedListener() {
			@Override
			public void onItemClicked(WheelView wheel, int itemIndex) {
				wheel.setCurrentItem(itemIndex, true);
			}
		};
		yearWheel.addClickingListener(clickedListener);
		monthWheel.addClickingListener(clickedListener);
		dayWheel.addClickingListener(clickedListener);
		// Example: with a current year of 1990 and YEAR_START 1920, curYear becomes 70 and the
		// last setCurrentItem call selects index 70, the item for 1990. curMonth is zero-based, as
		// Calendar returns it, so it indexes the month wheel directly, and adding 1 gives the
		// month number valueDayAdapter expects.
		Calendar calendar = Calendar.getInstance();
		curYear = calendar.get(Calendar.YEAR) - YEAR_START;
		curMonth = calendar.get(Calendar.MONTH);
		curDay = calendar.get(Calendar.DATE);
		yearWheel.setCurrentItem(curYear - YEAR_START);
		yearWheel.setCurrentItem(curYear);
		monthWheel.setCurrentItem(curMonth);
		valueDayAdapter(curMonth + 1);
	}

	/**
	 * month is 1-based. The method returns unchanged until setupAdapter has created the year
	 * adapter. For February the year is parsed from the year wheel's current item, so the year
	 * wheel must be positioned first. Example: month 4 gives a 1 to 30 adapter; month 2 with a
	 * year for which StringUtil.isRunNian holds gives 1 to 29. A month outside 1 to 12 leaves day
	 * at 0.
	 */
	private void valueDayAdapter(int month) {
		if (yearAdapter == null || yearWheel == null) {
			return;
		}
		int day = 0;
		switch (month) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			day = 31;
			break;
		case 2:
			int index = yearWheel.getCurrentItem();
			String itemText = yearAdapter.getItem(index);
			int year = Integer.parseInt(itemText.replace(TEXT_YEAR, ""));
			day = 28;
			if (StringUtil.isRunNian(year)) {
				day = 29;
			}
			break;
		case 4:
		case 6:
		case 9:
		case 11:
			day = 30;
			break;
		}

		if (App.isChineseLocale(getContext())) {
			dayAdapter = new NumericWheelAdapter(1, day,
					"%1s");
		} else {
			dayAdapter = new NumericWheelAdapter(1, day, "%1s");
		}

		dayWheel.setAdapter(dayAdapter);
	}


	/**
	 * Reads the current item of each wheel, strips the unit text, passes month and day through
	 * StringUtil.getFormatValue and joins the parts with hyphens. It needs show to have run,
	 * because the adapters are created there.
	 */
	public String getChooseDate() {
		String year = yearAdapter.getItem(yearWheel.getCurrentItem()).replace(TEXT_YEAR, "");
		String month = monthAdapter.getItem(monthWheel.getCurrentItem()).replace(TEXT_MONTH, "");
		String day = dayAdapter.getItem(dayWheel.getCurrentItem()).replace(TEXT_DAY, "");
		month = StringUtil.getFormatValue(month);
		day = StringUtil.getFormatValue(day);		
		
		return year + "-" + month + "-" + day;
	}

	/**
	 * Expects year, month and day separated by hyphens; input with any other number of parts is
	 * ignored. Example: 1990-05-17 with YEAR_START 1920 gives year index 70, a 31-day adapter for
	 * May, month index 4 and day index 16. The year is selected before valueDayAdapter so that
	 * February gets the day count for the given year.
	 */
	public void setDate(String date) {
		if (date != null && !"".equals(date.trim())) {
			String[] ymd = date.split("-");
			if (ymd.length == 3) {
				int m = getIntValue(ymd[1]);
				int d = getIntValue(ymd[2]);
				yearWheel.setCurrentItem(Integer.parseInt(ymd[0]) - YEAR_START);
                valueDayAdapter(m);
				monthWheel.setCurrentItem(m - 1);
				dayWheel.setCurrentItem(d - 1);
			}
		}
	}
	
	/**
	 * Zeros are removed only when the text begins with 0, so 05 becomes 5 while 10 and 12 pass
	 * through unchanged.
	 */
	private int getIntValue(String str) {
		return StringUtil.toInt(str.startsWith("0") ? str.replace("0", "") : str, 0);
	}
}
