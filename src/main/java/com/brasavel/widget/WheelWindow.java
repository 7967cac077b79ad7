/*
 * Shows a full-width popup whose scroll wheel lists the given prices and reports the chosen one
 * through OnPriceSelectListener. The constructor fills the wheel from the double array and then
 * configures the popup window. Releasing a touch above the inner menu area dismisses the popup.
 * Every report looks up the wheel index in that same array, so the displayed strings and
 * priceArray keep identical order and length.
 */
package com.brasavel.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.brasavel.utils.ScreenUtils;
import com.brasavel.widget.wheel.ArrayWheelAdapter;
import com.brasavel.widget.wheel.OnWheelChangedListener;
import com.brasavel.widget.wheel.OnWheelClickedListener;
import com.brasavel.widget.wheel.OnWheelScrollListener;
import com.brasavel.widget.wheel.WheelView;
import com.wxb.doki.R;

public class WheelWindow extends PopupWindow {
	private View mMenuView;
	private WheelView chargeWheel;
	private double[] priceArray;
	private OnPriceSelectListener listener;
	private Context context;

	public WheelWindow(Context context, double[] priceArray,
			OnPriceSelectListener listener) {
		super(context);
		// Must be set before initWheel, which reads context to scale the text sizes.
		this.context = context;
		this.priceArray = priceArray;
		this.listener = listener;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.window_wheel, null);
		chargeWheel = (WheelView) mMenuView.findViewById(R.id.charge_wheel);

		initWheel(priceArray);

		// 设置WheelWindow的View
		this.setContentView(mMenuView);
		// 设置WheelWindow弹出窗体的宽
		this.setWidth(LayoutParams.MATCH_PARENT);
		// 设置WheelWindow弹出窗体的高
		this.setHeight(LayoutParams.WRAP_CONTENT);
		// 设置WheelWindow弹出窗体可获得焦点
		this.setFocusable(true);
		// 设置WheelWindow弹出窗体动画效果
		this.setAnimationStyle(R.style.AnimWindow);
		// 实例化一个透明的ColorDrawable
		ColorDrawable dw = new ColorDrawable(context.getResources().getColor(
				R.color.transparent));
		// 设置WheelWindow弹出窗体的背景
		this.setBackgroundDrawable(dw);
		// mMenuView点击事件：点击菜单区域上方时关闭窗口
		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				// Touch y is in mMenuView's coordinates, so a release above the top of the
				// menuWindow child counts as outside the menu.
				int height = mMenuView.findViewById(R.id.menuWindow)
						.getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				// Returns true for every event, so the content view consumes all touches it
				// receives.
				return true;
			}
		});

	}

	/**
	 * 初始化滚轮
	 */
	private void initWheel(double[] tempPrice) {
		int length = tempPrice.length;
		String price[] = new String[length];

		for (int i = 0; i < length; i++) {
			// Concatenation uses Java's double formatting, so 10 shows as "10.0" and 0.5 as "0.5";
			// index i still matches priceArray[i].
			price[i] = "" + tempPrice[i];
		}
		int curTextSize = ScreenUtils.getfontsize(context, ChooseDialog.DEF_CUR_TEXTSIZE);
		int itemTextSize = ScreenUtils.getfontsize(context, ChooseDialog.DEF_ITEM_TEXTSIZE);
		chargeWheel.setTextSize(curTextSize, itemTextSize);
		chargeWheel.setVisibleItems(5);
		chargeWheel.setAdapter(new ArrayWheelAdapter<String>(price));
		chargeWheel.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (null != listener) {
					// Fires on each item change during a scroll, so the listener may receive
					// several intermediate prices before the final one.
					listener.onPriceSelected(priceArray[newValue]);
				}

			}
		});

		chargeWheel.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {

			}

			public void onScrollingFinished(WheelView wheel) {
				if (null != listener) {
					// Reports the resting item once scrolling stops, so the last price the
					// listener sees is the one left under the wheel's centre.
					listener.onPriceSelected(priceArray[chargeWheel.getCurrentItem()]);
				}
			}
		});

		chargeWheel.addClickingListener(new OnWheelClickedListener() {
			public void onItemClicked(WheelView wheel, int itemIndex) {
				// Jumps to the tapped item without animation.
				chargeWheel.setCurrentItem(itemIndex, false);
			}
		});

	}

	public int getWheelIndex() { 
		return chargeWheel.getCurrentItem();
	}

	public interface OnPriceSelectListener {
		void onPriceSelected(double price);
	}
}
