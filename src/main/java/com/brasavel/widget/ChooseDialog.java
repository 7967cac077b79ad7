/*
 * Abstract bottom dialog with a single cyclic wheel for choosing a height in cm, a weight in kg, a
 * time zone or a grade, depending on the type given to the constructor. initDialog builds a
 * numeric adapter only for height (60 to 180) and weight (10 to 100), and records that adapter's
 * lowest value in minValue. The setCurrent methods use that lowest value to turn a value into a
 * wheel index by subtraction. On OK, onClick reads the item from the adapter that matches the type
 * and passes type, text and index to the subclass's onResult. show(String, List) can swap in a
 * time zone list and preselect a matching entry before showing.
 */
package com.brasavel.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.brasavel.capsule.bean.TimeZone;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.widget.wheel.ArrayWheelAdapter;
import com.brasavel.widget.wheel.NumericWheelAdapter;
import com.brasavel.widget.wheel.OnWheelClickedListener;
import com.brasavel.widget.wheel.WheelAdapter;
import com.brasavel.widget.wheel.WheelView;
import com.wxb.doki.R;

import java.util.List;

public abstract class ChooseDialog extends Dialog implements View.OnClickListener{
	private Context context;

	private WheelView chooseWV;
	private TextView tvCancel, tvOk, tvTitle;

	private NumericWheelAdapter adapter;
	private TimeZoneAdapter mTimeZoneAdapter;
	
	private int dataType;
	public static final int TYPE_HEIGHT = 1;
	public static final int TYPE_WEIGHT = 2;
	public static final int TYPE_TIMEZONE = 3;
	public static final int TYPE_GRADE = 4;
	private String heightUnit;
	private String weightUnit;
	private AlertDialog.Builder builder;
	private AlertDialog dialog;

	/**
	 * Base text sizes for the centered item and the other items; ScreenUtils.getfontsize converts
	 * them, and ChargeDialog uses them too.
	 */
	public static final int DEF_CUR_TEXTSIZE = 40;
	public static final int DEF_ITEM_TEXTSIZE = 35;
	/** *****************身高 */
	private static final int HEIGHT_MAX = 180;
	private static final int HEIGHT_MIN = 60;
	/**
	 * Lowest value of the current numeric range; index = value - minValue throughout this class.
	 */
	private int minValue;

	/** *****************体重 */
	private static final int WEIGHT_MAX = 100;
	private static final int WEIGHT_MIN = 10;
	
	/** *****************年级 */
	private String[] gradeList;
	private ArrayWheelAdapter<String> gradeAdapter;

	public ChooseDialog(Context context, int type) {
		super(context, R.style.SW_Dialog);
		this.context = context;
		this.dataType = type;
		heightUnit = context.getResources().getString(R.string.infoHeightCm);
		weightUnit = context.getResources().getString(R.string.infoWeightKg);
		initDialog();
	}

	private void initDialog() {
		View view = LayoutInflater.from(context).inflate(
				R.layout.dialog_choose, null);
		chooseWV = (WheelView) view.findViewById(R.id.wv_choose);
		tvCancel = (TextView) view.findViewById(R.id.setting_cancel);
		tvOk = (TextView) view.findViewById(R.id.setting_ok);
		tvTitle = (TextView) view.findViewById(R.id.setting_title);

		tvOk.setOnClickListener(this);
		tvCancel.setOnClickListener(this);
		// A cyclic wheel wraps around from the last item to the first.
		chooseWV.setCyclic(true);
		setContentView(view);

		/** ************** wheelView初始化 */
		int curTextSize = ScreenUtils.getfontsize(context, DEF_CUR_TEXTSIZE);
		int itemTextSize = ScreenUtils.getfontsize(context, DEF_ITEM_TEXTSIZE);
		chooseWV.setTextSize(curTextSize, itemTextSize);
		chooseWV.setOnClickListener(this);

		switch (dataType) {
		case TYPE_HEIGHT:
			tvTitle.setText(R.string.infoHeightCm);
			minValue = HEIGHT_MIN;
			adapter = new NumericWheelAdapter(HEIGHT_MIN, HEIGHT_MAX, "%1s");
			chooseWV.setAdapter(adapter);
			// With the value-minus-minimum mapping, index 50 preselects 60 + 50 = 110 cm.
			chooseWV.setCurrentItem(50);
			
			chooseWV.setVisibleItems(5);
			break;
		case TYPE_WEIGHT:
			tvTitle.setText(R.string.infoWeightKg);
			minValue = WEIGHT_MIN;
			adapter = new NumericWheelAdapter(WEIGHT_MIN, WEIGHT_MAX, "%1s");
			chooseWV.setAdapter(adapter);
			// Index 20 preselects 10 + 20 = 30 kg.
			chooseWV.setCurrentItem(20);
			
			chooseWV.setVisibleItems(5);
			break;
		default:
			break;
		}
		// Tapping an item scrolls the wheel so that item becomes the current one.
		chooseWV.addClickingListener(new OnWheelClickedListener() {
			@Override
			public void onItemClicked(WheelView wheel, int itemIndex) {
				wheel.setCurrentItem(itemIndex, true);
			}
		});
		Window win = getWindow();
		win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		win.setGravity(Gravity.BOTTOM);
		WindowManager m = getWindow().getWindowManager();
		// 获取屏幕宽、高用
		Display d = m.getDefaultDisplay();

		WindowManager.LayoutParams p = win.getAttributes();
		// 高度自适应内容
		p.height = WindowManager.LayoutParams.WRAP_CONTENT;
		p.width = d.getWidth(); // 宽度设置为屏幕宽度
		win.setAttributes(p);

	}
	
	public void setCurrent(String currentValue) {
		if (StringUtil.isValid(currentValue)) {
			// Drops a decimal part first, so "150.5" becomes "150"; otherwise only the text before
			// the height unit string is kept.
			if (currentValue.contains(".")) {
				String[] temp = currentValue.split("\\.");
				currentValue = temp[0];
			}else if (currentValue.contains(heightUnit)) {
				String[] temp = currentValue.split(heightUnit);
				currentValue = temp[0];
			}
			currentValue = currentValue.trim();
			// Text that cannot be parsed falls back to minValue, which gives index 0. A value
			// below the minimum gives a negative index, which the next check ignores; for example,
			// "150" for height gives index 90.
			int value = StringUtil.toInt(currentValue, minValue);
			int index = value - minValue;
			
			if (index >= 0)
				chooseWV.setCurrentItem(index);
		}
	}
	
	public void setCurrent(int index) {
		if (index >= 0)
			chooseWV.setCurrentItem(index);
	}
	
	public void setWeightCurrent(String currentValue) {
		if (StringUtil.isValid(currentValue)) {
			// Strips the weight unit and parses the rest as a float, so non-numeric text throws
			// NumberFormatException. A fraction is truncated after the subtraction: "45.5" gives
			// 35.5, which becomes index 35.
			currentValue = currentValue.replace(weightUnit, "");
			Float temp = Float.valueOf(currentValue);
			int index = (int) (temp - WEIGHT_MIN);
			chooseWV.setCurrentItem(index);
		}else {
			// With no valid value, index 25 selects 10 + 25 = 35 kg.
			chooseWV.setCurrentItem(25);
		}
	}

	public String getCurrent() {
		int index = chooseWV.getCurrentItem();
		if (index >= 0) {
			// Returns the numeric adapter's item text up to its first space; it returns the empty
			// string only for a negative index.
			return adapter.getItem(index).split(" ")[0];
		}

		return "";
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_cancel:
			dismiss();
			break;
		case R.id.setting_ok:
			String result;
			int index = chooseWV.getCurrentItem();
			// Chooses the adapter that matches the dialog type; height and weight both read from
			// the numeric adapter.
			if (dataType == TYPE_TIMEZONE) {
				result = mTimeZoneAdapter.getItem(index);
			} else if (dataType == TYPE_GRADE) {
				result = gradeAdapter.getItem(index);
			}else {
				result = adapter.getItem(index);
			}
			onResult(dataType, result, index);
			dismiss();
			break;
		default:
			break;
		}
	}
	
	public void show(String timeZone, List<TimeZone> timeZoneList) {
		//若timeZoneList不为空，则以timeZoneList为数据源，否则以 mTimeZoneArray 为数据源
		if (timeZoneList != null) {
			mTimeZoneAdapter.mTimeZoneList = timeZoneList;
			chooseWV.setAdapter(mTimeZoneAdapter);
		}
		if (!TextUtils.isEmpty(timeZone)) {
			int index = 0;
			for (int i = 0; i < mTimeZoneAdapter.getItemsCount(); i++) {
				String item = mTimeZoneAdapter.getItem(i);
				// The first item that equals or contains the given name wins; if nothing matches,
				// index 0 is selected.
				if (item.equals(timeZone) || item.contains(timeZone)) {
					index = i;
					break;
				}
			}
			chooseWV.setCurrentItem(index, false);
		}
		
		super.show();
	}

	protected abstract void onResult(int dataType, String result, int index);
	
	/**
	 * Serves time zone labels from a list when one is set, and from the array given at
	 * construction otherwise; the array must not be null.
	 */
	class TimeZoneAdapter implements WheelAdapter {
		private String[] mTimeZoneArray;
		private List<TimeZone> mTimeZoneList;

		public TimeZoneAdapter(String[] array) {

			if (array == null) {
				throw new NullPointerException("TimeZoneArray cannot be null");
			}
			mTimeZoneArray = array;
		}

		@Override
		public String getItem(int i) {
			if (mTimeZoneList != null) {
				TimeZone timeZone = mTimeZoneList.get(i);
				// List entries are shown as "name(gmt)", so show() matches a plain name against
				// this combined text through contains.
				return String.format("%s(%s)", timeZone.getName(),
						timeZone.getGmt());
			}
			return mTimeZoneArray[i];
		}

		@Override
		public int getItemsCount() {
			int count = 0;
			if (mTimeZoneList != null) {
				count = mTimeZoneList.size();
			} else {
				count = mTimeZoneArray.length;
			}
			return count;
		}

		@Override
		public int getMaximumLength() {
			return -1;
		}
	}
}
