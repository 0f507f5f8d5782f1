/*
 * Lists at most the first three entries of the shared static WBApp.mBusFavs, reading that list on
 * each call. Each row shows the favourite's tag, then its line name with the boarding and
 * alighting station names, plus a visible right icon.
 */
package com.bellano.library.view.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellano.library.R;
import com.bellano.library.WBApp;
import com.bellano.library.activity.WBBaseAct;
import com.bellano.library.model.bus.MoBusStationInfo;
import com.bellano.library.model.user.MoBusUserCfg;
import com.bellano.library.utility.WBUtils;

import java.util.List;

/**
 * 侧滑部分收藏夹的数据适配器<br/>
 * 取最多3条数据
 */
public class BusFavSimpleListAdapter extends BaseAdapter {
	
	private static final int RIGHT_ICON_SIZE_DIP=18;
	
	private Context context;
	private Resources resources;

	public BusFavSimpleListAdapter(Context context,Resources resources) {
		this.context=context;
		this.resources=resources;
	}

	@Override
	public int getCount() {
		// With five favourites the count is subList(0, 3).size() = 3, with two it is 2, and with a
		// null list it is 0.
		return WBApp.mBusFavs!=null?(WBApp.mBusFavs.size()<3?WBApp.mBusFavs.size():WBApp.mBusFavs.subList(0, 3).size()):0;
	}

	@Override
	public Object getItem(int position) {
		// A position past the end returns the last favourite instead of throwing, and a null list
		// returns null.
		return WBApp.mBusFavs!=null?(position>=WBApp.mBusFavs.size()?WBApp.mBusFavs.get(WBApp.mBusFavs.size()-1):WBApp.mBusFavs.get(position)):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WBBaseAct.HandleView hv = null;
		// A recycled row keeps its holder in its tag, so views are looked up only when a row is
		// first inflated.
		if (convertView != null) {
			hv = (WBBaseAct.HandleView) convertView.getTag();
		} else {
			convertView = LayoutInflater.from(context).inflate(R.layout.wb_bus_fav_list_item, null);
			hv = new WBBaseAct.HandleView();
			hv.mCaption = (TextView) convertView.findViewById(R.id.list_item_caption);
			hv.mTag = (TextView) convertView.findViewById(R.id.list_item_tag);
			hv.mRightIcon = (ImageView) convertView.findViewById(R.id.list_item_icon_del);
			hv.mRightIcon.setBackgroundDrawable(resources.getDrawable(R.drawable.icon_right));// 修改图标
			RelativeLayout.LayoutParams rLayout = (RelativeLayout.LayoutParams) hv.mRightIcon.getLayoutParams();
			// The 18 dip size is converted to pixels for the screen density, only at inflation.
			rLayout.height = WBUtils.dip2px(context, RIGHT_ICON_SIZE_DIP);
			rLayout.width = WBUtils.dip2px(context, RIGHT_ICON_SIZE_DIP);
			hv.mRightIcon.setLayoutParams(rLayout);
			hv.mRightIcon.setVisibility(View.VISIBLE);
			convertView.setTag(hv);
		}

		// The shared list is read by position with no null or range check, unlike getItem.
		MoBusUserCfg busFav = WBApp.mBusFavs.get(position);
		List<MoBusStationInfo> busStations=busFav.getBusLineDetail().getStations();
		hv.mCaption.setText(busFav.getFavoriteTag());
		// Both station indices index the line's station list directly, so each must be within its
		// bounds; an on index of 0 and an off index of 2 use the first and third stations.
		hv.mTag.setText(busFav.getBusLineDetail().getLineName()+"("+busStations.get(busFav.getOnStationInx()).getStationName()+" - "+busStations.get(busFav.getOffStationInx()).getStationName()+")");
		

		return convertView;
	}
}
