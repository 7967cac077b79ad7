/*
 * Shows a holder's step statistics and plays a looping level animation. onCreate requests sport
 * data for the saved holder with the current time. onApiResult passes the returned SportDataBean
 * to showData, which fills the text fields and sets the progress. It then starts a Handler loop
 * that swaps frame drawables every 40 ms until onDestroy removes it.
 */
package com.brasavel.capsule.ui.sport;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.SportDataBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.CommonUtils;
import com.brasavel.widget.ProgressView;

public class SportActivity extends BaseActivity implements View.OnClickListener {
	@ViewInject(R.id.sport_level)
	private TextView sportLevel;
	@ViewInject(R.id.sport_next_level)
	private TextView sportNextLevel;
	@ViewInject(R.id.sport_progress)
	private ProgressView sportProgress;
	@ViewInject(R.id.sport_step_total_count)
	private TextView sportStepTotalCount;
	@ViewInject(R.id.sport_step_today_count)
	private TextView sportStepTodayCount;
	@ViewInject(R.id.sport_step_meters)
	private TextView sportStepMeters;
	@ViewInject(R.id.sport_calorie)
	private TextView sportCalorie;
	@ViewInject(R.id.sport_share_btn)
	private Button sportShareBtn;
	@ViewInject(R.id.sport_animation)
	private ImageView sportAnimation;

	private String[] levelStr;
	private HolderBean holder;
	private int id = 1;
	/**
	 * Current frame number of the level animation, cycling from 1 to count.
	 */
	private int index = 1;
	/**
	 * Frame count of the current level's animation, 0 until showData picks a level.
	 */
	private int count = 0;
	private int level = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sport, R.string.sportSport);
		ViewUtils.inject(this);

		// Level labels, indexed by the level value 0 to 5.
		levelStr = getResources().getStringArray(R.array.sport_level);

		sportProgress.setMaxCount(100);

		holder = App.getHolder(this);
		if (holder != null) {
			// The request carries the current time as "yyyy-MM-dd HH:mm:ss". With no saved holder
			// nothing is requested and the screen keeps its layout values.
			String date = CommonUtils.time2Date(System.currentTimeMillis(),
					"yyyy-MM-dd HH:mm:ss");
			SWHttpApi.getSportData(SportActivity.this,
					holder.getHolderId(), date);
		}

	}

	@Override
	@OnClick(R.id.sport_share_btn)
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sport_share_btn:
			startActivity(new Intent(this, SportShareActivity.class));
			break;
		}
	}

	@Override
	public void onApiResult(boolean success, String msg, ApiEnum apiInt,
			ReturnBean<?> result, Object tag) {
		if (success) {
			switch (apiInt) {
			case GET_SPORT_DATA:
				SportDataBean bean = (SportDataBean) result.getObject();
				showData(bean);
				break;
			}
		} else {
			// Failures are ignored, so the fields keep their layout values and no animation
			// starts.
			switch (apiInt) {
			case GET_SPORT_DATA:

				break;
			}
		}
	}

	private void showData(SportDataBean bean) {
		if (bean != null) {

			// Each level sets its label and its animation's frame count; for example, level 3
			// plays 81 frames. Any other value leaves level, count and the label as they were.
			switch (bean.getLevel()) {
			case 0:
				level = 0;
				count = 68;
				sportLevel.setText(levelStr[0]);
				break;
			case 1:
				level = 1;
				count = 67;
				sportLevel.setText(levelStr[1]);
				break;
			case 2:
				level = 2;
				count = 73;
				sportLevel.setText(levelStr[2]);
				break;
			case 3:
				level = 3;
				count = 81;
				sportLevel.setText(levelStr[3]);
				break;
			case 4:
				level = 4;
				count = 20;
				sportLevel.setText(levelStr[4]);
				break;
			case 5:
				level = 5;
				count = 65;
				sportLevel.setText(levelStr[5]);
				break;
			}

			// The bean's percent is a fraction scaled to the 0 to 100 range set in onCreate: 0.42
			// gives 42, and the cast truncates 0.425 to 42.
			int percent = (int) (100.0 * bean.getPercent());
			// 进度动画
			sportProgress.setCurrentCount(percent);

			String totalStep = bean.getTotalStepValue() + " "
					+ getResources().getString(R.string.sportStep);
			String step = bean.getStepValue() + " "
					+ getResources().getString(R.string.sportStep);
			String distance = bean.getDistance() + " "
					+ getResources().getString(R.string.sportMeters);
			String calorie = bean.getCalory() + " "
					+ getResources().getString(R.string.sportCal);
			sportStepTotalCount.setText(totalStep);
			sportStepTodayCount.setText(step);
			sportStepMeters.setText(distance);
			sportCalorie.setText(calorie);
		} else {
			// With no data, level stays 0 and count stays 0, so the loop keeps showing frame
			// level0_1.
			sportLevel.setText(levelStr[0]);
			sportProgress.setMaxCount(100f);
			sportProgress.setCurrentCount(0f);
			sportStepTotalCount.setText(0 + "");
			sportStepTodayCount.setText(0 + "");
			sportStepMeters.setText(0 + "");
			sportCalorie.setText(0 + "");
		}
		// The frame loop starts only after level and count are set.
		handler.post(runnable);
	}

	private int getDrawableID() {
		// Builds the drawable name from level and index; level 2, frame 5 gives "level2_5".
		// getIdentifier returns 0 if no such drawable exists.
		int id = getResources().getIdentifier(
				String.format("level%1$d_%2$d", level, index), "drawable",
				getPackageName());
		return id;
	}

	Handler handler = new Handler();
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			sportAnimation.setBackgroundResource(getDrawableID());
			index++;
			// With count 73, frames run from level2_1 to level2_73 and then wrap to 1; at 40 ms
			// per frame that is 25 frames a second.
			if (index > count) {
				index = 1;
			}
			handler.postDelayed(runnable, 40);
		}

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the self-reposting loop so it no longer touches views after the activity is
		// destroyed.
		handler.removeCallbacks(runnable);
	}
}
