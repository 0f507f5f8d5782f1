/*
 * Lists the shared WBApp.mBusFavs and either opens a favourite in WBBusFavAct or, in delete mode,
 * deletes it. The title's right button toggles the adapter's deletable flag and reads its own
 * label to tell which mode is on. A delete asks for confirmation and sends a DELETE request for
 * the favourite's id. Only after the server answers, or reports the favourite invalid, is it
 * removed from the local database and the shared list. When the list becomes empty, the activity
 * finishes with RESULT_OK. The adapter reads the shared list directly, so each change to it is
 * followed by notifyDataSetChanged.
 */
package com.bellano.library.activity.bus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.bellano.library.R;
import com.bellano.library.WBApp;
import com.bellano.library.activity.WBBaseAct;
import com.bellano.library.api.ApiParam;
import com.bellano.library.api.WBApi;
import com.bellano.library.dao.BusCfgDao;
import com.bellano.library.model.bus.MoBusStationInfo;
import com.bellano.library.model.user.MoBusUserCfg;
import com.bellano.library.utility.ErrorCode;
import com.bellano.library.utility.NetDef;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class WBBusFavChooseListAct extends WBBusBaseLyAct {
	/**
	 * Set only when a favourite is opened.
	 */
	private MoBusUserCfg mBusFav;
	/**
	 * Fetched just before each use and set back to null.
	 */
	private RuntimeExceptionDao<MoBusUserCfg, String> mBusFavDao;

	private BusFavListAdapter busFavListAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 加载直接的列表界面！
		LayoutInflater.from(this).inflate(R.layout.base_list_ly, mBodyLy, true);

		initListView();
		initRightBtn();

	}

	@Override
	protected void initModelData() {
		super.initModelData();
	}

	/** 初始化Title部分的View */
	@Override
	protected void initTitle() {
		super.initTitle();
		setWBTitle("收 藏 列 表");
	}

	@Override
	protected void onResume() {
		super.onResume();
		ListView busFavLv = (ListView) findViewById(R.id.base_list_body);
		// A new adapter on every resume makes the list show entries reordered or changed in
		// WBBusFavAct. A new adapter always starts with deletable false, so the button label is
		// reset to match.
		busFavListAdapter = new BusFavListAdapter();
		busFavLv.setAdapter(busFavListAdapter);
		mRightBtn.setText(getText(R.string.bus_fav_delete));
	}

	private void initListView() {
		ListView busFavLv = (ListView) findViewById(R.id.base_list_body);
		busFavListAdapter = new BusFavListAdapter();
		busFavLv.setAdapter(busFavListAdapter);
		// Clicks are ignored in delete mode by showBusFavDetail's own check.
		busFavLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				showBusFavDetail(index);
			}
		});
	}

	private void showBusFavDetail(int index) {
		if (!busFavListAdapter.deletable) {

			mBusFav = WBApp.mBusFavs.get(index);

			mBusFavDao = mUtils.getDatabaseHelper().getRuntimeExceptionDao(
					MoBusUserCfg.class);
			// The count is raised before opening; WBBusFavAct compares these counts to move the
			// entry up the list.
			BusCfgDao.addActiveCount(mBusFav,mBusFavDao);
			mBusFavDao = null;

			Intent i = new Intent(WBBusFavChooseListAct.this,
					WBBusFavAct.class);
			// Same keys WBBusFavAct reads in initModelData: the serialized favourite under its
			// class's simple name, and the index as "listInx".
			i.putExtra(MoBusUserCfg.class.getSimpleName(), mBusFav);
			i.putExtra("listInx", index);
			startActivity(i);

		}

	}

	private void initRightBtn() {

		mRightBtn.setText(getText(R.string.bus_fav_delete));

		mRightBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The current mode is read from the label text, so the label and the deletable
				// flag must always change together.
				if (mRightBtn.getText().toString()
						.equals(getText(R.string.bus_fav_delete))) {
					busFavListAdapter.deletable = true;
					mRightBtn
							.setText(getText(R.string.accomplished_btn));
				} else {

					busFavListAdapter.deletable = false;
					mRightBtn.setText(
							getText(R.string.bus_fav_delete));
				}
				// Redraws every row so icons and listeners match the new mode.
				busFavListAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBusFavDao = null;

	}

	/**
	 * Adapter over the shared favourites list; deletable is public so the title button can switch
	 * modes.
	 */
	public class BusFavListAdapter extends BaseAdapter {
		public boolean deletable = false;

		@Override
		public int getCount() {
			// A null list counts as empty.
			return WBApp.mBusFavs != null ? WBApp.mBusFavs.size() : 0;
		}

		@Override
		public Object getItem(int pos) {
			return WBApp.mBusFavs != null ? WBApp.mBusFavs.get(pos) : null;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			WBBaseAct.HandleView hv;
			View view = convertView;
			// Reused rows carry their view holder in the tag; new rows are inflated and tagged
			// once.
			if (view != null) {
				hv = (WBBaseAct.HandleView) view.getTag();
			} else {
				view = LayoutInflater.from(WBBusFavChooseListAct.this).inflate(
						R.layout.wb_bus_fav_list_item, null);
				hv = new WBBaseAct.HandleView();
				hv.mCaption = (TextView) view
						.findViewById(R.id.list_item_caption);
				hv.mTag = (TextView) view.findViewById(R.id.list_item_tag);
				hv.mRightIcon = (ImageView) view
						.findViewById(R.id.list_item_icon_del);
				hv.mRightIcon.setVisibility(View.VISIBLE);
				view.setTag(hv);
			}
			// In delete mode, both the icon click and a long press on the row start deleteItem;
			// returning false leaves the long press unconsumed.
			if (deletable) {
				final int index = position;
				hv.mRightIcon
						.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.icon_delete));
				hv.mRightIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						deleteItem(index);
					}
				});
				view.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						deleteItem(index);
						return false;
					}
				});
			} else {
				hv.mRightIcon.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.icon_right));
				// 复用的View不应保留删除模式下的监听
				hv.mRightIcon.setOnClickListener(null);
				view.setOnLongClickListener(null);
				final int pos = position;
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showBusFavDetail(pos);
					}
				});
			}

			// Subtitle reads "line(on - off)", e.g. "12(A - B)"; both station indexes must be
			// inside the line's station list.
			MoBusUserCfg busFav = WBApp.mBusFavs.get(position);
			hv.mCaption.setText(busFav.getFavoriteTag());
			List<MoBusStationInfo> busStations = busFav.getBusLineDetail()
					.getStations();

			hv.mTag.setText(busFav.getBusLineDetail().getLineName() + "("
					+ busStations.get(busFav.getOnStationInx()).getStationName()
					+ " - "
					+ busStations.get(busFav.getOffStationInx())
							.getStationName() + ")");
			return view;
		}

		/**
		 * Confirms first; the local delete runs only from the network callback, so cancelling or a
		 * plain server error leaves the favourite in place.
		 */
		private void deleteItem(final int index) {
			new AlertDialog.Builder(WBBusFavChooseListAct.this).setTitle("删除记录")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage("是否删除该记录？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The request URL is the current region's server address plus
							// BUSLINE_FAV and the favourite's id.
							String url = NetDef.getServerUrl(mUtils
									.getRegionManager().getCurrentRegion()
									.getServerAddress(), NetDef.BUSLINE_FAV
									+ WBApp.mBusFavs.get(index).getId());
							ApiParam apiParam = WBApi.getPar(
									new WBBaseAct.BaseServerMsgHandler() {
										@Override
										public void handleMessage(Object modelObj) {
											super.handleMessage(modelObj);
											// A local database failure is logged with its full
											// stack trace and reported with a retry message,
											// leaving the list unchanged.
											try {
												delBusFav(WBApp.mBusFavs.get(index));
											} catch (Exception e) {
												StringWriter sw = new StringWriter();
												e.printStackTrace(new PrintWriter(sw));
												Log.e(tagClassName,"本地数据库删除收藏信息失败："+sw.toString());
												mUtils.showShort("删除失败，请重试");
											}
										}
										@Override
										public void serverErr(int what, Object errorMsg) {
											hideProgress();
											if (what == ErrorCode.WBErrorCode.WBErrorCodeInvalidFav.getCode()) {
												delBusFav(WBApp.mBusFavs.get(index));
											}
										}
										private void delBusFav(MoBusUserCfg busFav) {
											// Deletes from the database first, then from the
											// shared list, so an exception from the database stops
											// before the list changes.
											mBusFavDao = mUtils.getDatabaseHelper()
													  .getRuntimeExceptionDao(MoBusUserCfg.class);
											mBusFavDao.delete(busFav);
											WBApp.mBusFavs.remove(busFav);
											// With no favourites left, the caller gets RESULT_OK
											// and this screen closes.
											if (WBApp.mBusFavs.size() == 0) {
												WBBusFavChooseListAct.this.setResult(Activity.RESULT_OK);
												WBBusFavChooseListAct.this.finish();
											}
											BusFavListAdapter.this.notifyDataSetChanged();
											mUtils.showShort("删除成功");
										}
									}, url,
									WBApi.DO_DELETE);
							// Sends the DELETE request; the handler above runs on its answer.
							reqNetData(apiParam);
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						// Cancel does nothing beyond the dialog's default dismissal.
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create().show();
		}
	}
}
