/*
 * Wraps a focusable, full-width PopupWindow that lists HolderBean entries and reports item taps to
 * the caller's listener. create builds the window and must be called before showAtLocation, which
 * uses popupWindow without a null check; dismiss checks for null and does nothing before create.
 * The listener receives this PopupMenu, so callers can read back the tag or ContentValues they
 * attached before showing it. A touch that reaches the root content view dismisses the window.
 */
package com.brasavel.widget;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.brasavel.capsule.bean.HolderBean;
import com.wxb.doki.R;

import java.util.List;

public class PopupMenu {
	
	private Context context;
	private PopupWindow popupWindow;
	private Object tag;
	private ContentValues contentValues;
	private OnMenuItemClickListener onMenuItemClickListener;
	
	
	public PopupMenu(Context context) {
		super();
		this.context = context;
	}


	/**
	 * Each call builds a new window and replaces the stored listener; a window shown from an
	 * earlier call is not dismissed here.
	 */
	public void create(List<HolderBean> lists,OnMenuItemClickListener responseListener){
		this.onMenuItemClickListener = responseListener;
		View parent = LayoutInflater.from(context).inflate(R.layout.popup_menu, null);
		ListView lv = (ListView) parent.findViewById(R.id.popup_menu_listview);
		HolderCapsuleAdapter capsuleAdapter = new HolderCapsuleAdapter(context, lists);
		lv.setAdapter(capsuleAdapter);
		lv.setDividerHeight(1);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if(onMenuItemClickListener != null){
					onMenuItemClickListener.onClick(PopupMenu.this,parent,view,position,id);
				}
			}
		});
		popupWindow = new PopupWindow(parent,
				ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,true);
		popupWindow.setAnimationStyle(R.style.menu_anim);
        popupWindow.setFocusable(true);  
        popupWindow.setOutsideTouchable(true);
        // A background drawable is set so the outside-touch setting takes effect; on older Android
        // versions a PopupWindow without a background does not dismiss on outside touches.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.getContentView().setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(popupWindow.isShowing()){
					popupWindow.dismiss();
				}
				return true;
			}
		});
	}
	

	public void dismiss(){
		if(popupWindow != null){
			popupWindow.dismiss();
		}
	}
	
	/**
	 * 依附显示PopupMenu
	 * 
	 * @param rootView
	 *            根view
	 * @param gravity
	 *            未使用
	 * @param x
	 *            x轴偏移
	 * @param y
	 *            y轴偏移
	 */
	public void showAtLocation(View rootView, int gravity, int x, int y) {
		// Despite the method name, the window is anchored below rootView and shifted by x and y
		// pixels; update then applies the window's current settings.
		popupWindow.showAsDropDown(rootView, x, y);
		popupWindow.update();
	}

	public Object getTag() {
		return tag;
	}


	public void setTag(Object tag) {
		this.tag = tag;
	}


	public interface OnMenuItemClickListener{
		public void onClick(PopupMenu popupMenu,AdapterView<?> parent, View view, int position,
				long id);
	}


	/**
	 * Created on first request and reused after that, so values put in before showing are still
	 * there when the item-click listener reads them.
	 */
	public ContentValues getContentValues() {
		if(null == contentValues ){
			contentValues = new ContentValues();
		}
		return contentValues;
	}
	
	
	/**
	 * A non-static inner class, so context in getView is the PopupMenu's own field rather than the
	 * constructor argument.
	 */
	class HolderCapsuleAdapter extends BaseAdapter{

		private List<HolderBean> holders=null;
		private LayoutInflater inflater;
		
		public HolderCapsuleAdapter(Context context, List<HolderBean> holders) {
			this.holders = holders;
			inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return holders.size();
		}
		
		@Override
		public Object getItem(int position) {
			return holders.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// Ids are simply row positions.
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HolderBean holder=holders.get(position);
			ViewHolder vh; 
			if(convertView==null){				
				convertView= inflater.inflate(R.layout.holder_capsule_item, null);				
			}			
			// The ViewHolder is read from the view's tag instead of being created only for a new
			// view, so a recycled view that has no holder also gets one.
			vh=(ViewHolder) convertView.getTag();
			if(vh==null){
				vh=new ViewHolder();
				vh.ivHead=(ImageView) convertView.findViewById(R.id.capsule_item_head);
				vh.ivHead1=(ImageView) convertView.findViewById(R.id.capsule_item_head1);
				convertView.setTag(vh);
			}
			ImageView iv;
			// Row 0 shows its head in ivHead and every other row in ivHead1. Both visibilities are
			// set on every call because a recycled view may come from the other kind of row.
			if (position==0 ) {
				vh.ivHead1.setVisibility(View.GONE);
				vh.ivHead.setVisibility(View.VISIBLE);
				iv = vh.ivHead;
			}else {
				vh.ivHead1.setVisibility(View.VISIBLE);
				vh.ivHead.setVisibility(View.GONE);
				iv = vh.ivHead1;
			}
			holder.showHeadOnImageView(context,iv);
			return convertView;
		}
		
		public class ViewHolder{
			public ImageView ivHead =null;		
			public ImageView ivHead1 =null;		
		}
		
	}
}
