/*
 * Polls the server for the status of the trade whose number ChargeOptionActivity left in its
 * static fields, then opens ChargeResultActivity with the outcome. onCreate sends the first query
 * and onApiResult handles each reply. A reply either ends polling on a matching paid trade or
 * schedules the next query three seconds later through the shared Handler. The time counter caps
 * the attempts, and onDestroy clears pending posts.
 */
package com.brasavel.capsule.ui.charge;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.TradeStatusBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.CommonUtils;

public class ChargeQueryActivity extends BaseActivity {

	private String TAG = "ChargeQueryActivity";
	
	private String tradeNo;
	private HolderBean holder;
	private String chargeDetail;
	private String chargeTime;
	
	/**
	 * Attempt counter, reset in onCreate and raised before each query.
	 */
	private int time;
	private Handler handler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_charge_query, R.string.chargeForCharge);
		tradeNo = ChargeOptionActivity.tradeNo;
		chargeDetail = ChargeOptionActivity.chargeDetail;
		time = 0;
		
		holder = App.getHolder(this);
		getTradeStatus();
	}

	/**
	 * 发送获取支付测信息
	 */
	private void getTradeStatus() {
		// Raised before the check: calls one to six send a query, and the seventh finds 7 > 6 and
		// reports failure, so at most six requests go out. With no holder nothing is sent, so no
		// reply arrives and polling stops.
		time++;
		if (time > 6) {
			goResultActivity(false);
		} else if (holder != null) {
			long id = holder.getHolderId();
			SWHttpApi.getTradeStatus(this, id, tradeNo);
		}
	}

	@Override
	public void onApiResult(boolean success, String msg, ApiEnum apiInt, ReturnBean<?> result, Object tag) {
		if (success) {
			switch (apiInt) {
			case QUERY_TRADE_STATUS:
				TradeStatusBean statusBean = (TradeStatusBean) result.getObject();
				if (statusBean != null) {
					String returnTradeNo = statusBean.getOutTradeNo();
					// Taken from every reply, even one whose trade number does not match, so the
					// result screen shows the latest payment date seen.
					chargeTime = CommonUtils.formatDate(this, statusBean.getPaymentDate());
					if (returnTradeNo.equals(tradeNo)) {
						int status = statusBean.getTradeStatus();
						// Only status 1 counts as paid; any other status, like an empty reply,
						// waits three seconds and asks again.
						if (status == 1) {
							goResultActivity(true);
						} else {
							continueQuery();
						}
					} else {
						continueQuery();
					}
				} else {
					continueQuery();
				}
				break;
			default:
				break;
			}
		} else {
			switch (apiInt) {
			case QUERY_TRADE_STATUS:
				continueQuery();
				break;
			default:
				break;
			}
		}
	}

	private void continueQuery() {
		// A reply that comes after the screen is gone asks no more.
		if (isDestroyed()) {
			return;
		}
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				getTradeStatus();
			}
		}, 3000);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	/**
	 * 页面跳转至结果页面
	 * @param success 支付结果
	 */
	private void goResultActivity(boolean success) {
		Intent intent = new Intent(this, ChargeResultActivity.class);
		intent.putExtra("success", success);
		intent.putExtra("chargeDetail", chargeDetail);
		intent.putExtra("chargeTime", chargeTime);
		startActivity(intent);
		finish();
	}
	
	private void log(String msg) {
		Log.e(TAG, msg);
	}

}
