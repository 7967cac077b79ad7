/*
 * Shows the about screen: it fills in the installed version name, asks the server for an update
 * check as soon as it opens, and switches between an up-to-date label and an update-needed label
 * when onApiResult gets the answer. Taps open the market listing for this package, open server
 * pages in WebViewActivity for the current holder, or run the update check again. The isClick flag
 * separates the silent check from onCreate from one the user asked for. Only after a tap does a
 * result close the progress indicator, write App.isHasVersion and show the download notice.
 */
package com.brasavel.capsule.ui.user;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.UpdateBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.WebViewActivity;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.DownloadManager;
import com.brasavel.widget.ProgressHUD;

public class ActivityAbout extends BaseActivity implements View.OnClickListener {

	public static final String EXTRA_URL = "web_url";
	public static final String EXTRA_TITLE = "web_title";

	@ViewInject(R.id.check_update_newest)
	private TextView updateNewest;

	@ViewInject(R.id.check_update_need)
	private TextView updateNeed;

	@ViewInject(R.id.user_about_version)
	private TextView version;

	/**
	 * Stays 0 when no current holder is stored, and loadUrl then leaves the holderId parameter
	 * out.
	 */
	private long holderId;
	/**
	 * Becomes true on the first check-update tap; from then on each update result closes the
	 * progress indicator and may open the notice dialog.
	 */
	private boolean isClick = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_about, R.string.myDoki);
		ViewUtils.inject(this);
		HolderBean mHolderBean = DBAdapter.getCurrentHolder(this);
		if (mHolderBean != null) {
			holderId = mHolderBean.getHolderId();
		}
		// The up-to-date label shows until the server answers otherwise.
		setUpdate(false);
		setVersion();
		// Silent check: isClick is still false here, so its result only switches the labels.
		SWHttpApi.checkUpdate(this, CommonUtils.getVersionCode(ActivityAbout.this));
	}

	private void setVersion() {
		PackageManager packageManager = getPackageManager();
		PackageInfo packInfo = null;
		try {
			packInfo = packageManager.getPackageInfo(getPackageName(),0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// If the package lookup failed, packInfo is still null and the version label keeps its
		// layout text.
		if (packInfo != null) {
		    version.setText("v" + packInfo.versionName);
		}
	}

	@Override
	@OnClick({ R.id.user_about_rate, R.id.user_about_website, R.id.user_about_check_update, R.id.user_about_agreement, R.id.user_about_version })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_about_rate:
			Uri uri = Uri.parse("market://details?id=" + getPackageName()); 
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			startActivity(intent);
			break;
		case R.id.user_about_website:
			loadUrl(getString(R.string.myWeb), 1);
			break;
		case R.id.user_about_check_update:
			// Set before the request goes out, so the result is handled as one the user asked for,
			// however soon it arrives.
			isClick = true;
			SWHttpApi.checkUpdate(this, CommonUtils.getVersionCode(ActivityAbout.this));
			ProgressHUD.showProgress(this, R.string.myCheckUpdate);
			break;
		case R.id.user_about_agreement:
			loadUrl(getString(R.string.myAgreement), 4);
			break;
		}
	}

	@Override
	public void onApiResult(boolean success, String msg, ApiEnum apiInt, ReturnBean<?> result, Object tag) {
		if (success) {
			switch (apiInt) {
			case CHECK_UPDATE:
				LogUtils.e("检查更新完成");
				// The result is ignored while App.isDownload is true or when the object is
				// missing, so the labels stay as they were; a click's progress indicator closes.
				if (null!=result && !App.isDownload && null!=result.getObject()) {
					UpdateBean bean = (UpdateBean) result.getObject();
					int status = bean.getStatus();
					String content = bean.getContent();
					// Built for every handled result, but only the dialogs for statuses 1 and 2
					// use it.
					DownloadManager manager = new DownloadManager(this,bean.getDownload(),result.getMessage());
					// Status 0 shows the up-to-date label; 1 and 2 both show the update label and
					// pass their own status to the notice dialog; any other value leaves the
					// labels unchanged.
					switch (status) {
					case 0:
						setUpdate(false);
						if (isClick) {
							ProgressHUD.dismissProgress(this,success,R.string.myNewest);
							// App.isHasVersion holds "0" when no update is offered and the
							// download address otherwise.
							App.isHasVersion = "0";
						}
						break;
					case 1:
						setUpdate(true);
						if (isClick) {
							ProgressHUD.dismissProgress(this);
							App.isHasVersion = bean.getDownload();
							manager.showNoticeDialog(status,content);
						}
						break;
					case 2:
						setUpdate(true);
						if (isClick) {
							ProgressHUD.dismissProgress(this);
							App.isHasVersion = bean.getDownload();
							manager.showNoticeDialog(status,content);
						}
						break;
					default:
						if (isClick) {
							ProgressHUD.dismissProgress(this);
							App.isHasVersion = "0";
						}
						break;
					}
				} else if (isClick) {
					ProgressHUD.dismissProgress(this);
				}
				break;
			default:
				break;
			}
		} else if (isClick) {
			ProgressHUD.dismissProgress(this, false, msg);
		}
	}

	private void setUpdate(boolean update) {
		if (update) {
			updateNewest.setVisibility(View.GONE);
			updateNeed.setVisibility(View.VISIBLE);
		} else {
			updateNewest.setVisibility(View.VISIBLE);
			updateNeed.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds a page URL on App.REAL_API_HOST. For holderId 7 and type 1 it gives
	 * about/gotoPage?holderId=7&lang=<lang>&type=1, and with no holder the query starts with
	 * ?&lang=.
	 */
	private void loadUrl(String title,int type) {
		Intent intent = new Intent();
		intent.setClass(this, WebViewActivity.class);
		String url;
		if (holderId>0) {
			url = App.REAL_API_HOST + "about/gotoPage?holderId=" +  holderId + "&lang=" + App.getLang() + "&type=" + type;
		} else {
			url = App.REAL_API_HOST + "about/gotoPage?&lang=" + App.getLang() + "&type=" + type;
		}
		intent.putExtra(EXTRA_URL, url);
		intent.putExtra(EXTRA_TITLE, title);
		startActivity(intent);
	}

}
