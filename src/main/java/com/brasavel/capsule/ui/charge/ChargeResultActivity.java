/*
 * Shows the outcome of a charge from the success flag, detail text and time that the query screen
 * passes as Intent extras. A success shows the bottom layout and enables the confirm button. A
 * failure hides the layout, disables the button and shows the network error text. Pressing confirm
 * broadcasts a completion action and closes the screen.
 */
package com.brasavel.capsule.ui.charge;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;

public class ChargeResultActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Action of the broadcast sent on confirm; a receiver must register for this exact string to
	 * hear it.
	 */
	private static final String COMPLETE_ACTION = "action.charge.complete";
	
	@ViewInject(R.id.charge_result_image)
	private ImageView image;
	
	@ViewInject(R.id.charge_result_text)
	private TextView text;
	
	@ViewInject(R.id.charge_result_time)
	private TextView time;
	
	@ViewInject(R.id.charge_result_detail)
	private TextView detail;
	
	@ViewInject(R.id.charge_result_confirm)
	private Button confirm;
	
	@ViewInject(R.id.charge_result_bottom_layout)
	private LinearLayout layout;
	
	private boolean success;
	private String chargeDetail;
	private String chargeTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_charge_result, R.string.chargeForCharge);
		// Fills the annotated view fields from the layout, so it must follow setContentView and
		// come before setDetail, which uses those views.
		ViewUtils.inject(this);
		// A missing extra defaults to false, so the failure view is shown.
		success = getIntent().getBooleanExtra("success", false);
		chargeDetail = getIntent().getStringExtra("chargeDetail");
		chargeTime = getIntent().getStringExtra("chargeTime");
		setDetail();
	}

	private void setDetail() {
		time.setText(chargeTime);
		detail.setText(chargeDetail);
		if (success) {
			layout.setVisibility(View.VISIBLE);
			confirm.setEnabled(true);
			image.setBackgroundResource(R.drawable.icon_charge_success);
			text.setText(R.string.chargeSuccess);
		} else {
			layout.setVisibility(View.GONE);
			confirm.setEnabled(false);
			image.setBackgroundResource(R.drawable.icon_charge_fail);
			text.setText(R.string.chargeNetworkError);
		}
	}
	
	/**
	 * The xUtils annotation routes the confirm button's clicks here; clicks from any other id fall
	 * to the default branch and do nothing.
	 */
	@OnClick(R.id.charge_result_confirm)
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.charge_result_confirm:
			Intent intent = new Intent();
			intent.setAction(COMPLETE_ACTION);
			sendBroadcast(intent);
			finish();
			break;
		default:
			break;
		}
	}


}
