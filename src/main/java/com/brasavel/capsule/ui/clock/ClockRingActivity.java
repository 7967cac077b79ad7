/*
 * Lets the user pick an alarm ringtone from the string array alarm_ring and hear it, then hands
 * the chosen index back to the caller. onCreate takes the starting index from the RING_TYPE extra
 * and builds a list whose adapter marks the row equal to the shared field type. Tapping a row
 * updates type, redraws the list and replaces any playing SoundPool with a new one for that row.
 * The left title button returns type under result code RING_CODE, and onDestroy releases whatever
 * pool is still held.
 */
package com.brasavel.capsule.ui.clock;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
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
import com.brasavel.capsule.base.BaseActivity;

public class ClockRingActivity extends BaseActivity implements View.OnClickListener{

	private String[] rings;
	@ViewInject(R.id.clock_ring_list)
	private ListView ringList;
	@ViewInject(R.id.list_footer_add)
	private RelativeLayout ringAdd;
	/**
	 * Index of the selected ringtone, shared by the click listener, the adapter's check icon and
	 * the returned result; it stays 0 when no extra is passed.
	 */
	private int type;
	/**
	 * Replaced by a new pool on every row tap, after the old one is stopped and released.
	 */
	private SoundPool soundPool;
	private RingAdapter adapter;
	private int currentPlayID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_clock_ring, R.string.alarmRingtone);
		ViewUtils.inject(this);
		if(getIntent().hasExtra(ClockSettingActivity.RING_TYPE))
			type = getIntent().getIntExtra(ClockSettingActivity.RING_TYPE, 0);
		rings = getResources().getStringArray(R.array.alarm_ring);
		adapter = new RingAdapter(this);
		ringList.setAdapter(adapter);
		ringList.setOnItemClickListener(new RingItemClickListener());
	}

	@Override
	@OnClick({ R.id.act_abs_btn_right, R.id.act_abs_btn_left })
	public void onClick(View v) {
		switch (v.getId()) {
		// Returns the index under RING_CODE rather than RESULT_OK, and ClockSettingActivity's
		// onActivityResult switches on exactly that result code.
		case R.id.act_abs_btn_left:
			Intent intent = new Intent();
			intent.putExtra(ClockSettingActivity.RING_TYPE, type);
			setResult(ClockSettingActivity.RING_CODE, intent);
			finish();
			break;
		}
	}
	
	class RingItemClickListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			type = position;
			adapter.notifyDataSetChanged();
			// Only one preview plays at a time: the previous pool is stopped and freed before
			// playSound assigns a new one.
			if(soundPool != null){
				soundPool.stop(currentPlayID);
				soundPool.release();				
			}
			playSound(ClockRingActivity.this, position);
		}
		
	}
	class RingAdapter extends BaseAdapter{
		
		private Context context;
		
		public RingAdapter(Context context) {
			this.context = context;
		}
		@Override
		public int getCount() {
			return rings != null ? rings.length : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null){
				convertView = LayoutInflater.from(context).inflate(R.layout.ring_list_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.ring_list_name);
				holder.icon = (ImageView) convertView.findViewById(R.id.ring_type_choose_icon);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.name.setText(rings[position]);

			// Exactly one row, the one equal to type, shows the check icon; notifyDataSetChanged
			// after a tap moves it.
			if(type == position)
				holder.icon.setVisibility(View.VISIBLE);
			else
				holder.icon.setVisibility(View.GONE);				
			return convertView;
		}
		
		class ViewHolder{
			TextView name;
			ImageView icon;
		}
		
	}

	private void playSound(Context context, int type) {
		// Each pool plays at most one stream on the music stream. Positions 0 to 4 map to raw
		// resources, and any other position loads nothing.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 5);
		switch (type) {
		case 0:
			soundPool.load(context, R.raw.alarm_default,1);
			break;
		case 1:
			soundPool.load(context, R.raw.alarm_01,1);
			break;
		case 2:
			soundPool.load(context, R.raw.alarm_02,1);
			break;
		case 3:
			soundPool.load(context, R.raw.alarm_03,1);
			break;
		case 4:
			soundPool.load(context, R.raw.alarm_04,1);
			break;
		default:
			break;
		}
		// give the pool time to load the sample before playing it
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Plays sample ID 1 at full left and right volume with priority 1, loop count 3 and rate
		// 1, and keeps the stream ID so that a later tap or onDestroy can stop it.
		currentPlayID = soundPool.play(1, 1, 1, 1, 3, 1);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(soundPool != null){
			soundPool.stop(currentPlayID);
			soundPool.release();	
			soundPool = null;
		}
	}
	
}
