/*
 * Shows the security zones the server returns for one holder and lets an admin add, open or delete
 * them. Each onResume calls getListData, which asks SWHttpApi for the zones, and the reply comes
 * back through onApiResult. That reply sets the "add" footer, creates the adapter on first use and
 * passes it the new list. The inner adapter and the delete dialog share the activity's list,
 * isAdmin and mHolderBean fields. A finished delete request triggers another fetch, so the list is
 * always redrawn from the server.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.SecurityZoneBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.widget.ProgressHUD;

import java.util.List;

public class SecurityZoneListActivity extends BaseActivity implements View.OnClickListener{

	@ViewInject(R.id.security_zone_list) private ListView listView;
	private SecurityZoneListAdapter mAdapter;
	/**
	 * Owned by the adapter's updateList and read by getCount and getItem; it stays null until the
	 * first GET_SECURITY_ZONE reply.
	 */
	private List<SecurityZoneBean> list;
	private HolderBean mHolderBean;
	private DeleteSaveRegionDialog deleteSaveDialog;
	private int checked_position;
	private boolean isCheckeddd;
	private View footer;
	
	/**
	 * Copied from the holder extra in onCreate; it decides footer visibility, notice and icon
	 * visibility, and whether a tap opens the editor.
	 */
	private boolean isAdmin = false;
	
	/**
	 * Tracks whether the footer is attached, so it is added at most once across repeated fetches.
	 */
	private boolean isAdd = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_security_zone, R.string.settingZone);
		ViewUtils.inject(this);
		
		mHolderBean = (HolderBean) getIntent().getSerializableExtra("holderBean");
		
		// Without a holder there is nothing to load, so the screen closes; otherwise the admin
		// flag is cached for the rest of the lifecycle.
		if(mHolderBean == null){
			finish();
		}else{
			isAdmin = mHolderBean.getIsAdmin();
		}
		
	}

	private void initView(){
		// The adapter is built once and reused; later fetches only swap its list.
		if(mAdapter == null){
			mAdapter = new SecurityZoneListAdapter(this);
			listView.setAdapter(mAdapter);
			listView.setOnItemClickListener(mAdapter);
			listView.setOnItemLongClickListener(mAdapter);
		}
		
	}
	
	/**
	 * Inflates the "add zone" footer row and routes its clicks to this activity's onClick.
	 */
	private void addFooterView(){
		footer = LayoutInflater.from(this).inflate(R.layout.list_footer, null);
		RelativeLayout footerAdd = (RelativeLayout) footer.findViewById(R.id.list_footer_add);
		footerAdd.setOnClickListener(this);
		((TextView) footer.findViewById(R.id.footer_text)).setText(R.string.safeAdd);
		listView.addFooterView(footer);
		
		isAdd = true;
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	@OnClick(value = {R.id.list_footer_add})
	public void onClick(View v){
		switch (v.getId()) {
		// Opens the editor with only the holder and no zone extra, so SecurityZoneSetActivity
		// treats it as a new zone.
		case R.id.list_footer_add:
			Intent intent = new Intent();
			intent.setClass(this, SecurityZoneSetActivity.class);
			intent.putExtra("holder", mHolderBean);
			startActivity(intent);
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refetching on every resume makes zones added or edited in SecurityZoneSetActivity appear
		// on return.
		getListData();
	}

	public void getListData(){
		User user = App.getUser(this);
		// With no logged-in user nothing is requested and the list keeps its last contents.
		if(user != null){
			ProgressHUD.showProgress(this, R.string.loading);
			SWHttpApi.getSecurityZone(this, mHolderBean.getHolderId(), user.getId());
		}
	}
	
	@Override
	public void onApiResult(boolean isSuccess, String msg, ApiEnum apiInt, ReturnBean<?> result, Object tag) {
		if(isSuccess){
			ProgressHUD.dismissProgress(this);
			switch (apiInt) {
			case GET_SECURITY_ZONE:
				List<SecurityZoneBean> lists =   (List<SecurityZoneBean>) result.getObject();
				// Example: an admin with 2 zones gets the footer; after a third is added, the next
				// fetch sees 3 and the block below removes it and clears isAdd. On the first reply
				// the footer goes on before initView sets the adapter, which older ListView
				// versions require.
				if (isAdmin && !isAdd && (lists != null && lists.size() <  3)) {
					addFooterView();
				}
				if(!isAdmin || (lists != null && lists.size() >=  3) ){
					listView.removeFooterView(footer);
					isAdd = false;
				}
				initView();
				if(mAdapter != null){
					mAdapter.updateList(lists);
				}
				break;
			// A successful delete only refetches; the refreshed list and footer come from the
			// GET_SECURITY_ZONE branch.
			case DELETE_SECURITY_ZONE:
				getListData();
				break;
			
			}
		}else{
			// A server-provided message is preferred; a null result is reported as a network
			// error.
			if(result != null){
				ProgressHUD.dismissProgress(this, false, result.getMessage());
			}else{
				ProgressHUD.dismissProgress(this, false, R.string.unknownNetworkError);
			}
			
			switch (apiInt) {
			
			}
		}
	}
	
	/**
	 * Adapter over the outer list field, also acting as tap and long-press handler for the rows.
	 */
	private class SecurityZoneListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener ,AdapterView.OnItemLongClickListener{
		
		private Context context;
		
		public SecurityZoneListAdapter(Context context){
			this.context = context;
		}
		
		public void updateList(List<SecurityZoneBean> updateList){
			list = updateList;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list != null ? list.size() : 0;
		}

		@Override
		public SecurityZoneBean getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: the child views are looked up once and cached in a ViewHolder
			// tag.
			if(convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.act_security_zone_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.security_item_address_name);
				holder.notice = (TextView) convertView.findViewById(R.id.security_item_address_notice);
				holder.address = (TextView) convertView.findViewById(R.id.security_item_address_detail);
				holder.meter = (TextView) convertView.findViewById(R.id.security_item_meter);
				holder.icon = (ImageView) convertView.findViewById(R.id.safe_zone_item_icon);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			//赋值
			SecurityZoneBean item = getItem(position);
			holder.name.setText(item.getRailName());
			holder.address.setText(item.getAddress());
			// The radius is truncated for display, e.g. 150.7 shows as "150m".
			int radius = (int)item.getRadius();
			String meter = radius + "m";
			holder.meter.setText(meter);
			
			if (isAdmin) {
				holder.notice.setVisibility(View.VISIBLE);
				holder.notice.setText(getNotice(item));
				holder.icon.setVisibility(View.VISIBLE);
			}else{
				holder.notice.setVisibility(View.GONE);
				holder.icon.setVisibility(View.GONE);
			}
			
			return convertView;
		}
		
		/**
		 * Builds the admin notice as label + "start-end" + "," + repeat days, e.g. label +
		 * "08:00-18:00," + the every-day text.
		 */
		private  String getNotice (SecurityZoneBean bean){

			String resultString = null;

			String noticeStringOne = getResources().getString(R.string.notice);

			String startTime = bean.getStartHours();

			String endTime = bean.getEndHours();

			String noticeStringThree = startTime + "-" + endTime;

			String weekTime = bean.getWeekTime();

			String noticetwoString = getRepeatExp(weekTime);
			resultString =  noticeStringOne + noticeStringThree + "," + noticetwoString;
			
			return resultString;
		
		}
		
		/**
		 * weekTime is read one character per weekday, and position i maps to week_days_short[i].
		 * "1111111" uses the every-day string. Otherwise each '1' appends that day's short name
		 * plus a space, and the final space is then removed. With no '1' at all the result is
		 * empty.
		 */
		private  String getRepeatExp(String noticeText){
			String noticeStringTwo = null;
			if(noticeText.equals("1111111")){
				noticeStringTwo = getResources().getString(R.string.alarmEvery);
				
			}else{
				String[] weekDays = getResources().getStringArray(R.array.week_days_short);
				StringBuffer sb = new StringBuffer();
				char[] charData = noticeText.toCharArray();
				for (int i = 0; i < charData.length; i++) 
				{
					if(charData[i] == '1')
					{
						sb.append(weekDays[i]+" ");
					}
				}
				
				int separatorIndex = sb.lastIndexOf(" ");
				if(separatorIndex>0){
					sb.replace(separatorIndex, separatorIndex+1, "");
				}
				noticeStringTwo = sb.toString();
			}
			return noticeStringTwo;
			
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
			if (isAdmin) {
				SecurityZoneBean bean = getItem(position); 
				// Coordinates are scaled to micro-degrees and truncated; a zone whose latitude or
				// longitude rounds to 0 is not opened.
				int longitude = (int)(bean.getLongitude() * 1E6);
				int latitude = (int)(bean.getLatitude() * 1E6);
				if ((longitude != 0) && (latitude != 0)) {
					Intent intent = new Intent(SecurityZoneListActivity.this,
							SecurityZoneSetActivity.class);
					intent.putExtra("holder", mHolderBean);
					intent.putExtra("zone", bean);
					SecurityZoneListActivity.this.startActivity(intent);
				}
			}
		}

		
		
		/**
	     * 删除安全区域
	     *
	     */
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Returning true consumes the long press so no item click follows; non-admins get
			// false and normal click handling.
			if(mHolderBean != null && mHolderBean.isAdmin()){
				SecurityZoneBean bean = getItem(position);
		        deleteSaveDialog = new DeleteSaveRegionDialog(context,bean);
		        deleteSaveDialog.setCanceledOnTouchOutside(true);
		        deleteSaveDialog.show();
			}else{
				return false;
			}
			return true;
		}
		
		class ViewHolder{
			TextView name;
			TextView notice;
			TextView address;
			TextView meter;
			ImageView icon;
		}
		
	}
	
	  
    /**
     * Confirmation dialog for deleting one zone; the left button cancels and the right one sends
     * the delete request.
     */
    private class DeleteSaveRegionDialog extends Dialog implements android.view.View.OnClickListener
    {

    	private SecurityZoneBean bean;
        public DeleteSaveRegionDialog(Context context,SecurityZoneBean bean)
        {
            super(context, R.style.SW_Dialog);
            this.bean = bean;
            setContentView(R.layout.dialog_delete_security_region);
            findViewById(R.id.btn_alert_left).setOnClickListener(this);
            findViewById(R.id.btn_alert_right).setOnClickListener(this);
        }
        
        public void onClick(View view)
        {
            switch(view.getId())
            {
            case R.id.btn_alert_left: 
                dismiss();
                break;
            case R.id.btn_alert_right: 
                //删除安全区域
            	ProgressHUD.showProgress(SecurityZoneListActivity.this, R.string.loading);
            	// The result arrives in onApiResult as DELETE_SECURITY_ZONE, which reloads the
            	// list.
            	SWHttpApi.delSecurityZone(SecurityZoneListActivity.this, mHolderBean.getHolderId(), App.getUser(SecurityZoneListActivity.this).getId(), bean.getBarrierId());
                dismiss();
                break;
            default:
                break;
            }
        }
    }
	
}
