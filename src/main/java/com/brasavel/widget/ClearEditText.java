/*
 * Text field with a left icon chosen by type that switches between a normal and a focused image,
 * and a clear icon on the right shown only while the field is focused and not empty. init reads
 * the type from XML attributes, sets the normal background and left icon, and picks the clear icon
 * from the right compound drawable or a fallback image. The clear icon's visibility is
 * recalculated on focus changes, on text changes and on the first draw. Releasing a touch over the
 * icon's horizontal band empties the text. A static helper builds a horizontal shake animation.
 */
package com.brasavel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;

import com.brasavel.capsule.R;
import com.brasavel.utils.CommonUtils;

public class ClearEditText extends EditText implements 
		View.OnFocusChangeListener, TextWatcher {
	/** 清除按钮 */
	private Drawable mClearDrawable;
	/** 左边显示图片 */
	private Drawable normal, choose;
	/** 文字对齐 */
	private int space = 20;
	private Context context;
	
	private int type = 0;
	public static final int EMAIL = 1;
	public static final int PASSWORD = 2;
	public static final int NICKNAME = 3;
	public static final int NUMBER = 4;
	public static final int VERIFY_CODE = 5;
	public static final int QR_CODE = 6;
	/**
	 * Applies only when XML attributes are present; the single-argument constructor leaves type at
	 * 0, which matches no case, so no left icon is shown.
	 */
	private final int DEFAULT_TYPE = NUMBER;
	
	public ClearEditText(Context context) {
		super(context);
		init(context , null);
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context , attrs);
	}

	public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs) {
		this.context = context;
		if (attrs != null) {
			TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.EditTextWithBorder);
			type = array.getInteger(R.styleable.EditTextWithBorder_type, DEFAULT_TYPE);
			array.recycle();
		}
		// The background is set before the icon because setLeftImg then reapplies the horizontal
		// padding.
		setBackgroundResource(com.wxb.doki.R.drawable.shape_edt_login_nomal);
		setLeftImg(context, type);
		
		// 获取EditText的DrawableRight,假如没有设置我们就使用默认的图片,获取图片的顺序是左上右下（0,1,2,3,）
		mClearDrawable = getCompoundDrawables()[2];
		if (mClearDrawable == null) {
			mClearDrawable = getResources().getDrawable(com.wxb.doki.R.drawable.img_cancel);
		}

		if (mClearDrawable != null) {
			// Bounds must be set here because setClearIconVisible uses setCompoundDrawables, which
			// draws with the drawable's own bounds rather than its intrinsic size.
			mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
		}
		setOnFocusChangeListener(this);
		addTextChangedListener(this);
	}
	
	public void setLeftImg(Context context, int type){
		switch(type){
		case EMAIL:
			normal = context.getResources().getDrawable(com.wxb.doki.R.drawable.icon_input_email);
			choose = context.getResources().getDrawable(com.wxb.doki.R.drawable.icon_input_email_choose);
			break;
		case PASSWORD:
			normal = context.getResources().getDrawable(com.wxb.doki.R.drawable.icon_input_password);
			choose = context.getResources().getDrawable(com.wxb.doki.R.drawable.icon_input_password_checked);
			break;
		case NICKNAME:
			normal = context.getResources().getDrawable(com.wxb.doki.R.drawable.icon_input_nickname);
			choose = context.getResources().getDrawable(com.wxb.doki.R.drawable.icon_input_nickname_checked);
			break;
		case NUMBER:
			normal = context.getResources().getDrawable(com.wxb.doki.R.drawable.icon_input_phonenum);
			choose = context.getResources().getDrawable(com.wxb.doki.R.drawable.icon_input_phonenum_checked);
			break;
		case VERIFY_CODE:
			normal = context.getResources().getDrawable(com.wxb.doki.R.drawable.icon_input_yzm);
			choose = context.getResources().getDrawable(com.wxb.doki.R.drawable.icon_input_yzm_checked);
			break;
		case QR_CODE:
			normal = context.getResources().getDrawable(com.wxb.doki.R.drawable.icon_follow_device_blue);
			choose = context.getResources().getDrawable(com.wxb.doki.R.drawable.icon_follow_device_yellow);
			break;
		default:
			break;
		}
		// Setting only the left drawable also removes any right drawable until setClearIconVisible
		// adds it back. For an unknown type, normal and choose stay null, so the field has no left
		// icon.
		setCompoundDrawablesWithIntrinsicBounds(normal, null, null, null);
		setCompoundDrawablePadding(CommonUtils.dip2px(context, 10));
		// Top and bottom padding are forced to 0 while left and right use the dp value.
		setPadding(CommonUtils.dip2px(context, space), 0,
				CommonUtils.dip2px(context, space), 0);
	}
	
	/**
	 * 抬起手指时若落在右侧清除图标区域内，则清空文本
	 */
	 @Override
	public boolean onTouchEvent(MotionEvent event) {
		// Acts only while the clear icon is attached, so a tap on that area with the icon hidden
		// does nothing extra.
		if(getCompoundDrawables()[2] != null) {
			if(event.getAction() == MotionEvent.ACTION_UP) {
				// Only x is tested. For example, with width 600, right padding 40 and icon width
				// 48, a release between 512 and 560 clears the text. The event still goes to super
				// so normal cursor handling runs.
				boolean touchable = event.getX() > (getWidth() - getPaddingRight() - mClearDrawable.getIntrinsicWidth())
								&& (event.getX() < ((getWidth() - getPaddingRight())));
				if(touchable) {
					this.setText("");
				}
			} 
		} 
		return super.onTouchEvent(event);
	}
	
	/**
	 * 设置清除图标显示与隐藏，调用setCompoundDrawables为EditText绘制上去
	 * 
	 */
	protected void setClearIconVisible(boolean visible) {
		Drawable rightDrawable;

		if (visible) {
			rightDrawable = mClearDrawable;
		} else {
			rightDrawable = null;
		}
		// Keeps the left, top and bottom drawables and swaps only the right one.
		setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1],
				rightDrawable, getCompoundDrawables()[3]);
	}
	
	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		
		if (focused) {
			// setBackgroundResource can replace the padding with the background's own, so the
			// padding is set again right after it on both branches.
			setBackgroundResource(com.wxb.doki.R.drawable.shape_edt_login_checked);
			setCompoundDrawablesWithIntrinsicBounds(choose, null, null, null);
			setPadding(CommonUtils.dip2px(context, space), 0,
					CommonUtils.dip2px(context, space), 0);
			Log.i("test", "获得焦点");
		} else {
			setBackgroundResource(com.wxb.doki.R.drawable.shape_edt_login_nomal);
			setCompoundDrawablesWithIntrinsicBounds(normal, null, null, null);
			setPadding(CommonUtils.dip2px(context, space), 0,
					CommonUtils.dip2px(context, space), 0);
			Log.i("test", "失去");
		}
		
		// The clear icon shows only when the field is focused and holds text.
		int len = getText().toString().length();
		if (len == 0 || !focused) {
			setClearIconVisible(false);
		} else {
			setClearIconVisible(true);
		}
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Applies the same rule as onFocusChanged, so both paths agree when focus moves.
		if (hasFocus) {
			setClearIconVisible(getText().length() > 0);
		} else {
			setClearIconVisible(false);
		}
		
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int count, int after) {
		// Checks length only, not focus, so text set while the field is unfocused also shows the
		// icon.
		setClearIconVisible(s.length() > 0);
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		
	}
	
	/**
	 * 设置晃动动画
	 */
	public void setShakeAnimation() {
		this.setAnimation(shakeAnimation(5));
	}
	
	/**
	 * 晃动动画
	 * @param counts 1秒钟晃动多少下
	 */
	public static Animation shakeAnimation(int counts) {
		// Shifts the view from 0 to 10 pixels along x; CycleInterpolator(counts) repeats that
		// motion counts times within the 1000 ms duration, so counts is shakes per second.
		Animation translateAnimation = new TranslateAnimation(0, 10, 0, 0);
		translateAnimation.setInterpolator(new CycleInterpolator(counts));
		translateAnimation.setDuration(1000);
		return translateAnimation;
	}
	
	/**
	 * Text from XML is applied in the superclass constructor before the text listener is added, so
	 * the first draw syncs the clear icon once with the initial text and focus.
	 */
	private boolean once = true;
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(once){
			once = false;
			int len = getText().toString().length();
			if (len == 0 || !isFocused()) {
				setClearIconVisible(false);
			} else {
				setClearIconVisible(true);
			}
		}
	}
	
}
