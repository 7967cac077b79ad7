/*
 * Wraps each screen's layout in a shared title bar (back button, title, and one right-hand widget
 * chosen by a mode constant), optionally inside a SwipeBackLayout, and turns API callbacks into
 * one onApiResult hook for subclasses. A subclass first calls one of the setContentView variants,
 * which inflate the title bar, attach the content, and set up the right-hand widget. After that,
 * the title and right-button setters and the left-button helpers can be used. On each resume it
 * also reports to MobclickAgent and tints the status bar. It can also hide the soft keyboard when
 * a touch lands outside registered EditTexts.
 */
package com.brasavel.capsule.base;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.lidroid.xutils.exception.HttpException;
import com.umeng.analytics.MobclickAgent;
import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.utils.SystemBarTintManager;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.SwipeBackLayout;

public abstract class BaseActivity extends FragmentActivity implements
		BaseApi.AdvancedCallback ,SwipeBackLayout.SwipeBackListener {
	/**
	 * Values of the titleMode argument: MODE_NONE hides the right-hand area, and the others show
	 * the avatar, image, or text widget inside it.
	 */
	protected static final int MODE_NONE = 0, MODE_HEAD = 1, MODE_IMAGE = 2,
			MODE_TEXT = 3;

	protected TextView mLeftTv;
	protected TextView mTitleTv;
	protected ImageView userImg;
	/**
	 * Container for all three right-hand widgets; it receives the click listener, so a click
	 * anywhere in it fires that listener.
	 */
	protected View mRightView;
	private View mRightHeadView;
	protected ImageView mRightHeadImg;
	protected View mRightHeadTag;
	protected ImageView mRightImgBtn;
	protected TextView mRightTextBtn;
	/**
	 * Stays null below KitKat, because initWindow only creates it on API 19 and later.
	 */
	protected SystemBarTintManager mTintManager;
	protected LinearLayout mRootView;

	private int mTitleColor;
	
	protected SwipeBackLayout mSwipeRootView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.onActivityCreate(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Runs on every resume, so the translucent flag and a new tint manager are reapplied each
		// time the activity returns to the front.
		initWindow();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		ProgressHUD.dismissProgress(this);
		App.onActivityDestroy(this);
		// Drops the registered EditTexts so the array no longer holds the destroyed views.
		viewList = null;
		super.onDestroy();
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void initWindow() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			this.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

			mTintManager = new SystemBarTintManager(this);
			mTintManager.setStatusBarTintColor(getResources().getColor(
					R.color.main_blue));
			mTintManager.setStatusBarTintEnabled(true);

		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Skipped below KitKat, where no tint manager exists.
		if (mTintManager != null)
			mTintManager.setTintColor(mTitleColor);
	}

	/**
	 * A simple implementation of AdvancedCallback
	 */
	@Override
	public void onStart(ApiEnum apiInt, Object caller) {

	}

	@Override
	public void onLoading(long count, long current, ApiEnum apiInt,
			Object caller) {

	}

	@Override
	public final void onFailure(HttpException error, ApiEnum apiInt,
			Object caller) {
		// Every transport failure reaches subclasses with the same localized message and a null
		// result entity; the HttpException itself is not passed on.
		onApiResult(false, getString(R.string.unknownNetworkError), apiInt,
				null, caller);
	}

	@Override
	public final void onSuccess(Object result, ApiEnum apiInt, Object caller) {
		// The result is assumed to be a ReturnBean. A successful one reports true. A non-null
		// unsuccessful one reports false with its own message. A null result reports false with
		// "Json Error" and a null entity.
		if (BaseApi.isSuccessResult(result)) {
			ReturnBean<?> returnBean = (ReturnBean<?>) result;
			onApiResult(true, returnBean.getMessage(), apiInt, returnBean,
					caller);

		} else if (result != null) {
			Log.i("test", "onSuccess里除了问题");
			ReturnBean<?> returnBean = (ReturnBean<?>) result;
			onApiResult(false, returnBean.getMessage(), apiInt, returnBean,
					caller);
		} else {
			Log.i("test", "result==null");
			onApiResult(false, "Json Error", apiInt, (ReturnBean<?>) result,
					caller);
		}
	}

	/**
	 * Hook for subclasses; the empty default ignores every result. onSuccess and onFailure are
	 * final, so this is the only place to react to an API call.
	 */
	public void onApiResult(boolean isApiSuccess, String apiMessage,
			ApiEnum apiInt, ReturnBean<?> resultEntity, Object caller) {

	}

	/**
	 * 初始化contentView
	 */
	private void initContentView(int layoutResID, boolean swipeBack) {
		// Inflated with a null parent, so the layout's own root layout params are dropped; the
		// LayoutParams added below set its size instead.
		View mContentView = getLayoutInflater().inflate(layoutResID, null);
		initContentView(mContentView,swipeBack);
	}

	private void initContentView(View contentView, boolean swipeBack) {
		// A fresh title bar is inflated on every call, replacing all view fields. Title and
		// right-button setters before this point see nulls.
		mRootView = (LinearLayout) getLayoutInflater().inflate(
				R.layout.act_abstract, null);
		mTitleTv = (TextView) mRootView.findViewById(R.id.act_abs_tv_title);
		userImg = (ImageView) mRootView.findViewById(R.id.act_abs_user_img);
		mRightView = mRootView.findViewById(R.id.act_abs_btn_right);
		mRootView.findViewById(R.id.act_abs_btn_left).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Skips the back action if the activity is already finishing, so a double
						// tap does not call onBackPressed twice.
						if (!isFinishing()) {
							BaseActivity.this.onBackPressed();
						}
					}
				});
		mLeftTv = (TextView) mRootView.findViewById(R.id.act_abs_tv_left);
		mLeftTv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!isFinishing()) {
					BaseActivity.this.onBackPressed();
				}
			}
		});
		mRightHeadView = mRootView.findViewById(R.id.act_abs_tr_layout_head);
		mRightHeadImg = (ImageView) mRootView
				.findViewById(R.id.act_abs_tr_head_img);
		mRightHeadTag = mRootView.findViewById(R.id.act_abs_tr_head_tag);

		mRightImgBtn = (ImageView) mRootView.findViewById(R.id.act_abs_tr_img);
		mRightTextBtn = (TextView) mRootView.findViewById(R.id.act_abs_tr_tv);

		mRootView.addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// With swipe back, the title bar plus content becomes the only child of a SwipeBackLayout,
		// and that wrapper is set as the content view.
		if (swipeBack) {
			mSwipeRootView = new SwipeBackLayout(this);
			mSwipeRootView.addView(mRootView);
		}
		setContentView(swipeBack ? mSwipeRootView : mRootView);
	}

	@Override
	public void onViewPositionChanged(float fractionAnchor, float fractionScreen) { 
		// Alpha follows how much of the screen is still covered. At fractionScreen 0.3, alpha is
		// (int)(0.7 × 255) = 178, a partly dark backdrop. Below 0.01 (almost fully covered) the
		// plain gray color is used instead.
		if (1.0f-fractionScreen > 0.99) {
			getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.gray)); 
		} else {
			getWindow().getDecorView().setBackgroundColor(Color.argb((int) ((1.0f-fractionScreen) * 255.0f), 0, 0, 0)); 
		}
	}
	protected final void setContentView(int layoutResID, int titleRes,
			int titleMode, int rightRes,
			OnClickListener rightBtnClickListener, boolean swipeBack) {
		initContentView(layoutResID,swipeBack);

		// A titleRes of 0 keeps whatever title text the act_abstract layout already has.
		if (titleRes != 0) {
			mTitleTv.setText(titleRes);
		}
		setTitleRightMode(titleMode, rightRes, rightBtnClickListener);
	}
	protected final void setContentView(View content, int titleRes,
			int titleMode, int rightRes,
			OnClickListener rightBtnClickListener, boolean swipeBack) {
		initContentView(content,swipeBack);

		if (titleRes != 0) {
			mTitleTv.setText(titleRes);
		}
		setTitleRightMode(titleMode, rightRes, rightBtnClickListener);
	}

	protected final void setContentView(int layoutResID, int titleRes) {
		// Default path with no right-hand widget and no swipe back.
		setContentView(layoutResID, titleRes, false);
	}
	protected final void setContentView(View contentView, int titleRes) {
		setContentView(contentView, titleRes, MODE_NONE, 0, null, false);
	}

	protected final void setContentView(int layoutResID, int titleRes, boolean swipeBack) {
		setContentView(layoutResID, titleRes,MODE_NONE, 0, null, swipeBack);
	}

	protected final void setContentViewWithRightImg(int layoutResID,
			int titleRes, int rightRes,
			OnClickListener rightBtnClickListener) {
		setContentViewWithRightImg(layoutResID, titleRes, rightRes, rightBtnClickListener, false);
	}
	protected final void setContentViewWithRightImg(int layoutResID,
			int titleRes, int rightRes,
			OnClickListener rightBtnClickListener, boolean swipeBack) {
		setContentView(layoutResID, titleRes, MODE_IMAGE, rightRes,
				rightBtnClickListener, swipeBack);
	}

	protected final void setContentViewWithRightText(int layoutResID,
			int titleRes, int rightRes,
			OnClickListener rightBtnClickListener) {
		setContentViewWithRightText(layoutResID, titleRes, rightRes, rightBtnClickListener, false);
	}
	protected final void setContentViewWithRightText(int layoutResID,
			int titleRes, int rightRes,
			OnClickListener rightBtnClickListener, boolean swipeBack) {
		setContentView(layoutResID, titleRes, MODE_TEXT, rightRes,
				rightBtnClickListener,swipeBack);
	}

	protected final void setContentViewWithRightHead(int layoutResID,
			int titleRes, int rightRes,
			OnClickListener rightBtnClickListener) {
		setContentViewWithRightHead(layoutResID, titleRes, rightRes, rightBtnClickListener, false);
	}
	protected final void setContentViewWithRightHead(int layoutResID,
			int titleRes, int rightRes,
			OnClickListener rightBtnClickListener, boolean swipeBack) {
		setContentView(layoutResID, titleRes, MODE_HEAD, rightRes,
				rightBtnClickListener, swipeBack);
	}

	/**
	 * The null check on mTitleTv makes calls before any setContentView variant do nothing, instead
	 * of failing.
	 */
	protected final void setTitle(String title) {
		if (title != null && mTitleTv != null)
			mTitleTv.setText(title);
	}

	@Override
	public final void setTitle(int titleRes) {
		if (titleRes != 0 && mTitleTv != null) {
			mTitleTv.setText(titleRes);
		}
	}

	protected final void setRightBtnText(int res) {
		if (res != 0 && mRightTextBtn != null)
			mRightTextBtn.setText(res);
	}

	protected final void setRightBtnText(String res) {
		if (res != null && mRightTextBtn != null)
			mRightTextBtn.setText(res);
	}
	
	/**
	 * MODE_NONE makes the right area INVISIBLE, so it still takes up its space. For other modes
	 * the listener is only replaced when non-null, and a titleMode outside 1..3 shows the
	 * container without changing its children's visibility.
	 */
	protected void setTitleRightMode(int titleMode, int rightRes,
			OnClickListener rightBtnClickListener){
		if (titleMode != MODE_NONE) {
			if (rightBtnClickListener != null) {
				mRightView.setOnClickListener(rightBtnClickListener);
			}
			mRightView.setVisibility(View.VISIBLE);
			switch (titleMode) {
			case MODE_HEAD:
				mRightHeadView.setVisibility(View.VISIBLE);
				mRightImgBtn.setVisibility(View.GONE);
				mRightTextBtn.setVisibility(View.GONE);
			// With rightRes 0 the avatar keeps its layout default image.
			if (rightRes != 0) {
			
			mRightHeadImg.setImageResource(rightRes);
			}
				break;
			case MODE_IMAGE:
				mRightHeadView.setVisibility(View.GONE);
				mRightImgBtn.setVisibility(View.VISIBLE);
				mRightTextBtn.setVisibility(View.GONE);
				if (rightRes != 0) {
					mRightImgBtn.setImageResource(rightRes);
				}
				break;
			case MODE_TEXT:
				mRightHeadView.setVisibility(View.GONE);
				mRightImgBtn.setVisibility(View.GONE);
				mRightTextBtn.setVisibility(View.VISIBLE);
				if (rightRes != 0) {
					mRightTextBtn.setText(rightRes);
				}
				break;
			default:
				break;
			}
		}else{
			mRightView.setVisibility(View.INVISIBLE);
		}
	}
	/**隐藏左侧back图片*/
	protected void hideLeftBtn() {
		// Requires mRootView, which only exists after a setContentView variant has run.
		mRootView.findViewById(R.id.act_abs_btn_left).setVisibility(View.GONE);
	}
	
	//隐藏左侧图片，显示用户头像
	protected void showUserImg() {
		mRootView.findViewById(R.id.act_abs_btn_left).setVisibility(View.GONE);
		// Swaps the back arrow for the user avatar in the same slot; the avatar has no click
		// listener here.
		mRootView.findViewById(R.id.act_abs_user_img).setVisibility(View.VISIBLE);;
	}

	//隐藏左侧图片，单击左侧text来返回
	protected void showLeftText() {
		mRootView.findViewById(R.id.act_abs_btn_left).setVisibility(View.GONE);
		// The left text already runs the back action through the listener attached in
		// initContentView.
		mRootView.findViewById(R.id.act_abs_tv_left).setVisibility(View.VISIBLE);
	}

	private EditText[] viewList;

	/**
	 * 激活隐藏软键盘的功能，目前只能监听点击之类的事件
	 */
	protected void activateHideInputMethod(EditText... list) {
		// A null array keeps the previous list. A call with no arguments passes an empty array,
		// which replaces the list and turns hiding off, because dispatchTouchEvent needs at least
		// one entry.
		if (list != null) {
			viewList = list;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only ACTION_DOWN with an EditText focused is checked. A touch outside every registered
		// field hides the keyboard, and the event is always passed on afterwards.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (v instanceof EditText) {
				if (viewList != null && viewList.length > 0) {
					boolean outside = true;
					for (EditText item : viewList) {
						// The AND keeps outside true only while every entry reports the touch
						// outside its bounds. A hit on any one field, or any null entry, which
						// returns false, keeps the keyboard open.
						outside &= isShouldHideInput(item, ev);
					}
					if (outside) {
						hideSoftInput(v.getWindowToken());
					}
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] l = { 0, 0 };
			v.getLocationInWindow(l);
			int left = l[0];
			int top = l[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			// The bounds are strict. For a field at left 10 and width 100, right is 110, so a
			// touch at x = 110 counts as outside and hides the keyboard.
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				// 点击EditText的事件，忽略它。
				return false;
			} else {
				return true;
			}
		}
		// 如果不是EditText则忽略
		return false;
	}
	private void hideSoftInput(IBinder token) {
		// A focused view not attached to a window has no token, and then nothing is hidden.
		if (token != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// HIDE_NOT_ALWAYS does not close a keyboard the user opened explicitly.
			im.hideSoftInputFromWindow(token,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

}
