/*
 * Shows a bottom-aligned, full-width dialog for picking one of the given prices on a wheel, with a
 * currency unit string appended to each price. The constructor inflates the layout first and then
 * fills the wheel, because initWheel uses the wheel view that initDialog looks up. Pressing OK
 * reads the wheel's current index, looks up the price at that index in the same array, and passes
 * both to onResult. onResult is empty here, so a caller gets the choice only by overriding it;
 * cancel simply dismisses.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.brasavel.utils.ScreenUtils;
import com.brasavel.widget.wheel.ArrayWheelAdapter;
import com.brasavel.widget.wheel.WheelView;
import com.wxb.doki.R;

public class ChargeDialog extends Dialog implements View.OnClickListener {
	private Context context;

	private WheelView chargeWheel;
	private TextView tvCancel, tvOk, tvTitle;

	private String unit;

	/** *****************充值 */
	private double[] priceArray;
	private double selectPrice;

	public ChargeDialog(Context context, double[] price) {
		super(context, R.style.SW_Dialog);
		this.context = context;
		this.priceArray = price;
		initDialog();
		initWheel(price);
	}

	private void initDialog() {
		View view = LayoutInflater.from(context).inflate(
				R.layout.dialog_choose, null);
		chargeWheel = (WheelView) view.findViewById(R.id.wv_choose);
		tvCancel = (TextView) view.findViewById(R.id.setting_cancel);
		tvOk = (TextView) view.findViewById(R.id.setting_ok);
		tvTitle = (TextView) view.findViewById(R.id.setting_title);

		tvOk.setOnClickListener(this);
		tvCancel.setOnClickListener(this);
		
		tvTitle.setText(R.string.chargeForCharge);
		setContentView(view);

		Window win = getWindow();
		win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		win.setGravity(Gravity.BOTTOM);
		WindowManager m = getWindow().getWindowManager();
		Display d = m.getDefaultDisplay(); // 获取屏幕宽、高用
		WindowManager.LayoutParams p = win.getAttributes(); // 获取对话框当前的参数值
		p.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度自适应内容
		// Sets the window width to the display width, so the dialog spans the screen while its
		// height follows its content.
		p.width = d.getWidth(); // 宽度设置为屏幕宽度
		win.setAttributes(p);
	}

	private void initWheel(double[] tempPrice) {
		int len = tempPrice.length;
		String[] price = new String[len];
		for(int i = 0; i < len; i++){
			// Uses the default double-to-string form, so 6 becomes "6.0" followed by the unit
			// text.
			price[i] = tempPrice[i] + context.getString(R.string.chargeRMBUnit);
		}
		/** ************** wheelView初始化 */
		int curTextSize = ScreenUtils.getfontsize(context, ChooseDialog.DEF_CUR_TEXTSIZE);
		// Reuses ChooseDialog's base sizes, so both dialogs scale their wheel text the same way.
		int itemTextSize = ScreenUtils
				.getfontsize(context, ChooseDialog.DEF_ITEM_TEXTSIZE);
		chargeWheel.setOnClickListener(this);
		chargeWheel.setTextSize(curTextSize, itemTextSize);
		chargeWheel.setVisibleItems(5);
		chargeWheel.setAdapter(new ArrayWheelAdapter<>(price));
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_cancel:
			dismiss();
			break;
		case R.id.setting_ok:
			int index = chargeWheel.getCurrentItem();
			// The lookup is valid only because the wheel items were built from this same array in
			// the same order. With an empty array there is no index to select.
			selectPrice = priceArray[chargeWheel.getCurrentItem()];
			onResult(selectPrice, index);
			dismiss();
			break;
		default:
			break;
		}
	}
	
	public int getWheelIndex(){
		return chargeWheel.getCurrentItem();
	}

	public void onResult(double price, int index) {

	}
}
