/*
 * Share screen for sport results. onCreate sets the layout with its title and binds the level,
 * progress, step, distance, calorie, baby and share-button views through xUtils injection. No data
 * is loaded and onClick does nothing, so the views show only what the layout defines.
 */
package com.brasavel.capsule.ui.sport;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.widget.CircleImageView;

public class SportShareActivity extends BaseActivity implements View.OnClickListener {
	@ViewInject(R.id.sport_share_level)
	private TextView shareLevel;
	@ViewInject(R.id.sport_share_next_level)
	private TextView sportShareNextLevel;
	@ViewInject(R.id.sport_share_progress)
	private ProgressBar sportShareProgress;
	@ViewInject(R.id.sport_share_step_total_count)
	private TextView sportShareStepTotalCount;
	@ViewInject(R.id.sport_share_step_today_count)
	private TextView sportShareStepTodayCount;
	@ViewInject(R.id.sport_share_step_meters)
	private TextView sportShareStepMeters;
	@ViewInject(R.id.sport_share_calorie)
	private TextView sportShareCalorie;
	@ViewInject(R.id.sport_share_baby_name)
	private TextView babyName;
	@ViewInject(R.id.sport_share_twitter_share_btn)
	private Button sportTwitterShareBtn;
	@ViewInject(R.id.sport_share_facebook_share_btn)
	private Button sportFacebookShareBtn ;
	@ViewInject(R.id.sport_share_animation)
	private ImageView sportShareAnimation;
	@ViewInject(R.id.sport_share_baby_image)
	private CircleImageView babyImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sport_share, R.string.sportShare);
		// Injection has to follow setContentView, because the annotated ids are resolved against
		// the layout just set.
		ViewUtils.inject(this);
	}

	/**
	 * The activity is declared as a click listener but handles no view ids.
	 */
	@Override
	public void onClick(View v) {
	}

}
