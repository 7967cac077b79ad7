/*
 * Gives a sliding-menu activity the same title bar as the plain base activity, plus lifecycle
 * bookkeeping and routing of API callbacks into one onApiResult hook. A subclass calls a
 * setContentView variant, which inflates the title bar, adds the content layout, and sets up one
 * right-hand widget chosen by mode. After that, the title and right-button setters can be used.
 * This class has no swipe-back or status bar tinting.
 */
package com.brasavel.capsule.base;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.slidingmenu.lib.app.SlidingFragmentActivity;

public class BaseSlidingActivity extends SlidingFragmentActivity implements
		BaseApi.AdvancedCallback {
	protected static final int MODE_NONE = 0, MODE_HEAD = 1, MODE_IMAGE = 2,
			MODE_TEXT = 3;

	private TextView mTitleTv;
	protected View mRightView;
	private View mRightHeadView;
	protected ImageView mRightHeadImg;
	protected View mRightHeadTag;
	protected ImageView mRightImgBtn;
	protected TextView mRightTextBtn;
	private LinearLayout mRootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// App.onActivityCreate runs before super.onCreate here, so the activity is registered
		// before the sliding-menu setup in the superclass runs.
		App.onActivityCreate(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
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
		super.onDestroy();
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
	public void onFailure(HttpException error, ApiEnum apiInt, Object caller) {
		// Passes on the exception's own message, with a null result entity.
		onApiResult(false, error.getMessage(), apiInt, null, caller);
	}

	@Override
	public void onSuccess(Object result, ApiEnum apiInt, Object caller) {
		// Same three outcomes as in the plain base activity. A success ReturnBean reports true, a
		// failed non-null one reports false with its message, and null reports "Json Error".
		// Unlike there, this method and onFailure can be overridden.
		if (BaseApi.isSuccessResult(result)) {
			ReturnBean<?> returnBean = (ReturnBean<?>) result;
			onApiResult(true, returnBean.getMessage(), apiInt, returnBean,
					caller);

		} else if (result != null) {
			ReturnBean<?> returnBean = (ReturnBean<?>) result;
			onApiResult(false, returnBean.getMessage(), apiInt, returnBean,
					caller);
		} else {
			onApiResult(false, "Json Error", apiInt, (ReturnBean<?>) result,
					caller);
		}
	}

	/**
	 * Hook for subclasses; the empty default ignores every result.
	 */
	public void onApiResult(boolean isApiSuccess, String apiMessage,
			ApiEnum apiInt, ReturnBean<?> resultEntity, Object caller) {

	}

	/**
	 * 初始化contentView
	 */
	private void initContentView(int layoutResID) {
		// Every call inflates a new title bar and reassigns the view fields, so the title and
		// right-button setters rely on this having run at least once.
		mRootView = (LinearLayout) getLayoutInflater().inflate(
				R.layout.act_abstract, null);
		mTitleTv = (TextView) mRootView.findViewById(R.id.act_abs_tv_title);
		mRightView = mRootView.findViewById(R.id.act_abs_btn_right);
		mRootView.findViewById(R.id.act_abs_btn_left).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Unlike the plain base activity, this back action does not check
						// isFinishing first.
						onBackPressed();
					}
				});

		mRightHeadView = mRootView.findViewById(R.id.act_abs_tr_layout_head);
		mRightHeadImg = (ImageView) mRootView
				.findViewById(R.id.act_abs_tr_head_img);
		mRightHeadTag = mRootView.findViewById(R.id.act_abs_tr_head_tag);

		mRightImgBtn = (ImageView) mRootView.findViewById(R.id.act_abs_tr_img);
		mRightTextBtn = (TextView) mRootView.findViewById(R.id.act_abs_tr_tv);

		View mContentView = getLayoutInflater().inflate(layoutResID, null);
		mRootView.addView(mContentView, new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// The title bar with the content below it becomes the activity's whole content view.
		setContentView(mRootView);
	}

	protected final void setContentView(int layoutResID, int titleRes,
			int titleMode, int rightRes,
			OnClickListener rightBtnClickListener) {
		initContentView(layoutResID);

		if (titleRes != 0) {
			mTitleTv.setText(titleRes);
		}
		// With MODE_NONE the right area keeps the visibility it has in the act_abstract layout; it
		// is not set to INVISIBLE here.
		if (titleMode != MODE_NONE) {
			// A null listener leaves any earlier listener on the container in place.
			if (rightBtnClickListener != null) {
				mRightView.setOnClickListener(rightBtnClickListener);
			}
			mRightView.setVisibility(View.VISIBLE);
			switch (titleMode) {
			case MODE_HEAD:
				mRightHeadView.setVisibility(View.VISIBLE);
				mRightImgBtn.setVisibility(View.GONE);
				mRightTextBtn.setVisibility(View.GONE);
				// With rightRes 0 the widget keeps its layout default image or text.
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
		}
	}

	protected final void setContentView(int layoutResID, int titleRes) {
		// Plain title with no right-hand widget.
		setContentView(layoutResID, titleRes, MODE_NONE, 0, null);
	}

	protected final void setContentViewWithRightImg(int layoutResID,
			int titleRes, int rightRes, OnClickListener rightBtnClickListener) {
		setContentView(layoutResID, titleRes, MODE_IMAGE, rightRes,
				rightBtnClickListener);
	}

	protected final void setContentViewWithRightText(int layoutResID,
			int titleRes, int rightRes, OnClickListener rightBtnClickListener) {
		setContentView(layoutResID, titleRes, MODE_TEXT, rightRes,
				rightBtnClickListener);
	}

	protected final void setContentViewWithRightHead(int layoutResID,
			int titleRes, int rightRes, OnClickListener rightBtnClickListener) {
		setContentView(layoutResID, titleRes, MODE_HEAD, rightRes,
				rightBtnClickListener);
	}

	protected final void setTitle(String title) {
		// There is no null check on mTitleTv, so this must only be called after a setContentView
		// variant.
		if (title != null)
			mTitleTv.setText(title);
	}

	@Override
	public final void setTitle(int titleRes) {
		// A titleRes of 0 is ignored; any other value needs the title bar to be inflated already.
		if (titleRes != 0) {
			mTitleTv.setText(titleRes);
		}
	}

	protected final void setRightBtnText(int res) {
		// Needs mRightTextBtn, so a setContentView variant must have run first.
		if (res != 0)
			mRightTextBtn.setText(res);
	}

	protected final void setRightBtnText(String res) {
		if (res != null)
			mRightTextBtn.setText(res);
	}

	protected void hideLeftBtn() {
		// Removes the back button with GONE, so it no longer takes up space in the title bar.
		mRootView.findViewById(R.id.act_abs_btn_left).setVisibility(
				View.GONE);
	}
}
