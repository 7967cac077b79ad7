/*
 * Draws a horizontal bar as three rounded layers: an outer border in the progress_border color, a
 * white fill inset by BORDER_WIDTH, and a progress fill whose length is currentCount/maxCount of
 * the width between the side margins. onMeasure fixes width and height and, through initData,
 * rebuilds the rectangles and the fill. setCurrentCount clamps the value, recomputes the fill and
 * asks for a redraw. setMaxCount only stores the maximum, so it must be called before
 * setCurrentCount for the clamp and the ratio to use it.
 */
package com.brasavel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.wxb.doki.R;

/**
 * <功能描述>进度视图
 * 
 */
public class ProgressView extends View {
	private static final int[] SECTION_COLORS = { Color.GREEN, Color.YELLOW,
			Color.RED };
	private static final int MARGIN = 20;
	private static final int BORDER_WIDTH = 10;
	private static final int SPACE_WIDTH = 10;
	private RectF borderBg;
	private RectF solidBg;
	private RectF progressBg;
	private Context context;
	private int width;
	private int height;
	private Paint paintProgress;
	private Paint paintNormal;
	private LinearGradient shader;
	private float section;

	private float maxCount;
	private float currentCount;

	/**
	 * True when the fill is too short to draw as a rounded rectangle, in which case onDraw draws a
	 * circle instead.
	 */
	private boolean needCut;
	private float progressLength;
	/**
	 * Half the measured height, so the rounded corners of the border form full semicircular ends.
	 */
	private int radius;

	public ProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public ProgressView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	private void init() {
		paintNormal = new Paint();
		paintNormal.setAntiAlias(true);
		paintProgress = new Paint();
		paintProgress.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paintNormal.setColor(context.getResources().getColor(
				R.color.progress_border));
		canvas.drawRoundRect(borderBg, radius, radius, paintNormal);
		paintNormal.setColor(Color.WHITE);
		canvas.drawRoundRect(solidBg, radius, radius, paintNormal);
		paintProgress.setColor(context.getResources().getColor(
				R.color.progress_solid));
		// Example: a height of 60 gives radius 30, so the threshold is (30 - 20) * 2 = 20. A 12 px
		// fill falls below it and is drawn as a circle of radius 6 centred at x = 26, y = 30.
		if (!needCut) {
			canvas.drawRoundRect(progressBg, radius, radius, paintProgress);
		} else {
			canvas.drawCircle(progressLength / 2 + MARGIN, radius,
					progressLength / 2, paintProgress);
		}
	}

	private void refreshData1() {
		// Fill length in pixels. For example, maxCount 100, currentCount 25 and width 440 give
		// 0.25 * 400 = 100, so the fill spans x = 20 to 120.
		progressLength = (currentCount / maxCount) * (width - 2 * MARGIN);
		progressBg = new RectF(MARGIN, MARGIN, progressLength + MARGIN, height
				- MARGIN);
		if (progressLength >= (radius - MARGIN) * 2) {
			needCut = false;
		} else {
			needCut = true;
		}
	}

	private void refreshData2() {
		section = (currentCount / maxCount);
		float currentPos = section * (width - MARGIN);
		progressBg = new RectF(MARGIN, MARGIN, currentPos, height - MARGIN);
		if (section <= 1F / 3) {
			if (section != 0)
				paintProgress.setColor(SECTION_COLORS[0]);
			else
				paintProgress.setColor(Color.TRANSPARENT);

		} else {
			int[] colors = null;
			int length = 0;
			if (section <= 2F / 3) {
				length = 2;
			} else {
				length = 3;
			}
			colors = new int[length];
			System.arraycopy(SECTION_COLORS, 0, colors, 0, length);
			shader = new LinearGradient(MARGIN, MARGIN, section
					* (width - MARGIN), height - MARGIN, colors, null,
					Shader.TileMode.MIRROR);
			paintProgress.setShader(shader);
		}
	}

	public void setMaxCount(float maxCount) {
		this.maxCount = maxCount;
	}

	public void setCurrentCount(float currentCount) {
		// Values above maxCount are clamped to it, then anything under 5 is raised to 5 so some
		// fill always shows.
		this.currentCount = (currentCount > maxCount ? maxCount : currentCount);
		if (this.currentCount < 5)
			this.currentCount = 5;
		refreshData1();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		// Width takes the offered size unless the spec is UNSPECIFIED; height defaults to 15 dp
		// unless the parent gives an exact size.
		if (widthSpecMode == MeasureSpec.EXACTLY
				|| widthSpecMode == MeasureSpec.AT_MOST) {
			width = widthSpecSize;
		} else {
			width = 0;
		}
		if (heightSpecMode == MeasureSpec.AT_MOST
				|| heightSpecMode == MeasureSpec.UNSPECIFIED) {
			height = dipToPx(15);
		} else {
			height = heightSpecSize;

		}
		// initData works the fill out again from the current count at the measured width.
		initData();
		setMeasuredDimension(width, height);
	}

	/**
	 * The white inner rectangle sits BORDER_WIDTH (10 px) inside the border on every side, while
	 * the fill starts at MARGIN (20 px).
	 */
	private void initData() {
		radius = height / 2;
		borderBg = new RectF(0, 0, width, height);
		solidBg = new RectF(BORDER_WIDTH, BORDER_WIDTH, width - BORDER_WIDTH,
				height - BORDER_WIDTH);
		refreshData1();
	}

	/**
	 * Rounds half away from zero: at density 1.5, 15 dp gives 22.5 + 0.5 = 23 px.
	 */
	private int dipToPx(int dip) {
		float density = getContext().getResources().getDisplayMetrics().density;
		return (int) (dip * density + 0.5f * (dip >= 0 ? 1 : -1));
	}

}
