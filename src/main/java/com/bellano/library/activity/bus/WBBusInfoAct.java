/*
 * Shows a bus screen with three tabs: announcements, the user's proposals and the user's
 * complaints, each in a pull-to-refresh list fed from a local cache and the server. initModelData
 * reads the region, login state and cached rows, initView builds the tabs and lists, and onCreate
 * then selects the tab named by the intent's "type" extra. Opening or pulling a tab whose list is
 * empty calls a doRefresh method. Its handler swaps in the server's list, redraws the adapter and
 * writes each row back through the DAO. Proposal and complaint data, lists and DAOs exist only for
 * a logged-in user, and the title button adds a proposal through an edit screen whose result is
 * prepended.
 */
package com.bellano.library.activity.bus;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.bellano.library.R;
import com.bellano.library.api.ApiParam;
import com.bellano.library.api.WBApi;
import com.bellano.library.model.PageParam;
import com.bellano.library.model.bus.MoBusAnnouncement;
import com.bellano.library.model.bus.MoBusComplaint;
import com.bellano.library.model.bus.MoBusProposal;
import com.bellano.library.model.user.MoRegion;
import com.bellano.library.utility.NetDef;
import com.bellano.library.utility.ViewControlUtils;
import com.bellano.library.utility.WBActManager;
import com.bellano.library.view.WBSlideTabWidget;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * @Description 公交Tab界面
 */

public class WBBusInfoAct extends WBBusBaseLyAct {
	/**
	 * 公交Tab子界面
	 */
	private TabHost mTabs;
	/**
	 * Tab strip found in initView; onCreate tells it which tab starts selected so it agrees with
	 * mTabs.
	 */
	private WBSlideTabWidget mSlideTabWidget = null;

	// 公告、建议、投诉列表
	private PullToRefreshListView mAnnounceList;
	/**
	 * Built only when its tab's content is created and only with a login, so it can be null;
	 * handlers check for that before use.
	 */
	private PullToRefreshListView mProposalList;
	private PullToRefreshListView mCommentList;

	// 数据库
	private RuntimeExceptionDao<MoBusAnnouncement, String> mBusAnnounceDao;
	private RuntimeExceptionDao<MoBusProposal, String> mBusProposalDao;
	private RuntimeExceptionDao<MoBusComplaint, String> mBusComplaintDao;

	// 数据
	private List<MoBusAnnouncement> mBusAnnounces;
	/**
	 * Each list holds the rows its adapter draws, filled first from the database and then replaced
	 * whole by the server's list; proposals and complaints stay null without a login.
	 */
	private List<MoBusProposal> mBusProposals;
	private List<MoBusComplaint> mBusComplaints;

	/**
	 * Set in initModelData; every refresh is skipped while the address is null or the region code
	 * is 0.
	 */
	private String mServer;
	private int mRegionCode;
	/**
	 * Set only for a logged-in user and sent in the proposal and complaint queries.
	 */
	private String mUserId;
	/**
	 * A boxed Boolean unboxed in every check, so initModelData must have set it before the tab
	 * factories and listeners read it.
	 */
	private Boolean mIsLogin;

	/**
	 * Target type for parsing the announcement response; only its result list is read, in
	 * doRefreshAnnounce.
	 */
	private class BusAnnouncementPage {
		PageParam pageParam; /* 分页参数 */
		List<MoBusAnnouncement> result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getExtras() is used without a null check, so the starting intent must carry extras; a
		// missing "type" key gives 0, and any value outside 0..2 also falls back to the
		// announcement tab.
		int type = getIntent().getExtras().getInt("type");
		if (type < 0 || type > 2) {
			type = 0;
		}
		// mTabs is assigned only in initView, so this needs super.onCreate to have built the tabs
		// already.
		mTabs.setCurrentTab(type);
		mSlideTabWidget.initCurSelectTab(type);

		// Repeats the tab listener's work for the start tab: for type 0 the tab is already
		// current, so setCurrentTab does not fire the change listener and the first load must be
		// started here.
		switch (type) {
		case 0:
			setWBTitle(getString(R.string.announce));
			if (mBusAnnounces == null || mBusAnnounces.size() < 1) {
				mAnnounceList.setRefreshing(true);
				doRefreshAnnounce(false);
			}
			break;
		case 1:
			setWBTitle(getString(R.string.proposal));
			if (mIsLogin && (mBusProposals == null || mBusProposals.size() < 1)) {
				mProposalList.setRefreshing(true);
				doRefreshProposal(false);
			}
			break;
		case 2:
			setWBTitle(getString(R.string.complain));
			if (mIsLogin
					&& (mBusComplaints == null || mBusComplaints.size() < 1)) {
				mCommentList.setRefreshing(true);
				doRefreshComment(false);
			}
		default:
			break;
		}
	}

	/**
	 * @Title: initModelData
	 * @Description: 初始化模块化对象
	 */
	@Override
	protected void initModelData() {
		super.initModelData();

		// The current region is used without a null check, so one must be set before this screen
		// opens.
		MoRegion region = mUtils.getRegionManager().getCurrentRegion();
		mServer = region.getServerAddress();
		mRegionCode = region.getRegionCode();
		mIsLogin = mUtils.getUserManager().isLogin();
		if (mIsLogin) {
			mUserId = mUtils.getUserManager().getLoginUserData().getId();
		}

		mBusAnnounceDao = mUtils.getDatabaseHelper().getRuntimeExceptionDao(
				MoBusAnnouncement.class);
		// ORMLite's queryForMatching returns the cached rows whose fields match the example object
		// built from the region code.
		mBusAnnounces = mBusAnnounceDao.queryForMatching(new MoBusAnnouncement(
				mRegionCode));
		// Proposal and complaint DAOs and caches are set up only for a logged-in user, matched on
		// both user id and region.
		if (mIsLogin) {
			mBusProposalDao = mUtils.getDatabaseHelper()
					.getRuntimeExceptionDao(MoBusProposal.class);
			mBusComplaintDao = mUtils.getDatabaseHelper()
					.getRuntimeExceptionDao(MoBusComplaint.class);
			mBusProposals = mBusProposalDao.queryForMatching(new MoBusProposal(
					mUserId, mRegionCode));
			mBusComplaints = mBusComplaintDao
					.queryForMatching(new MoBusComplaint(mUserId, mRegionCode));
		}

	}

	/**
	 * @Title: initView
	 * @Description: 初始化界面
	 */
	@Override
	protected void initView() {
		super.initView();
		LayoutInflater.from(this).inflate(R.layout.base_tab_ly, mBodyLy, true);
		// 公交界面
		mTabs = (TabHost) findViewById(R.id.base_tabhost);
		// setup() is required before adding tabs when the TabHost comes from a layout instead of a
		// TabActivity.
		mTabs.setup();

		TabHost.TabSpec spec = mTabs.newTabSpec("tag1");
		// TabHost builds a tab's content from its factory when the tab is first shown; the first
		// tab added becomes current, so this list exists once initView returns.
		spec.setContent(new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				mAnnounceList = ViewControlUtils.createPullRefreshListView(
						WBBusInfoAct.this, mAnnounceAdapter,
						new PullToRefreshBase.OnRefreshListener() {
							public void onRefresh(PullToRefreshBase refreshView) {
								doRefreshAnnounce(false);
							}
						}, new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// Position 0 is the pull-to-refresh header row, so item n sits at
								// position n + 1: tapping position 3 opens mBusAnnounces.get(2).
								if (position > 0) {
									MoBusAnnouncement announce = mBusAnnounces
											.get(position - 1);
									Bundle bundle = new Bundle();
									// The whole row goes to the detail activity as a Serializable
									// under "announce"; the other tabs send it under "proposal" or
									// "complaint".
									bundle.putSerializable(
											"announce", announce);
									Intent in = new Intent(
											WBBusInfoAct.this,
											WBBusInformDetailAct.class);
									in.putExtras(bundle);
									startActivity(in);
								}
							}
						});
				return mAnnounceList;
			}
		});
		spec.setIndicator(ViewControlUtils.composeTabIndicator(this,
				getString(R.string.announce), R.drawable.icon_announce));
		mTabs.addTab(spec);

		spec = mTabs.newTabSpec("tag2");
		spec.setContent(new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				View tabView;
				// Without a login the tab shows an empty TextView and mProposalList stays null.
				if (!mIsLogin) {
					tabView = new TextView(WBBusInfoAct.this);
				} else {
					mProposalList = ViewControlUtils.createPullRefreshListView(
							WBBusInfoAct.this, mProposalAdapter,
							new PullToRefreshBase.OnRefreshListener() {
								public void onRefresh(PullToRefreshBase refreshView) {
									doRefreshProposal(false);
								}
							}, new AdapterView.OnItemClickListener() {
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									if (position > 0) {
										MoBusProposal proposal = mBusProposals
												.get(position - 1);
										Bundle bundle = new Bundle();
										bundle.putSerializable(
												"proposal",
												proposal);
										Intent in = new Intent(
												WBBusInfoAct.this,
												WBBusInformDetailAct.class);
										in.putExtras(bundle);
										startActivity(in);
									}
								}
							});
					tabView = mProposalList;
				}
				return tabView;
			}
		});
		spec.setIndicator(ViewControlUtils.composeTabIndicator(this,
				getString(R.string.proposal), R.drawable.icon_proposal));
		mTabs.addTab(spec);

		spec = mTabs.newTabSpec("tag3");
		spec.setContent(new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				View tabView;
				// Same login gate as the proposal tab: mCommentList stays null without a login.
				if (!mIsLogin) {
					tabView = new TextView(WBBusInfoAct.this);
				} else {
					mCommentList = ViewControlUtils.createPullRefreshListView(
							WBBusInfoAct.this, mCommentAdapter,
							new PullToRefreshBase.OnRefreshListener() {
								public void onRefresh(PullToRefreshBase refreshView) {
									doRefreshComment(false);
								}
							}, new AdapterView.OnItemClickListener() {
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									if (position > 0) {
										MoBusComplaint complaint = mBusComplaints
												.get(position - 1);
										Bundle bundle = new Bundle();
										bundle.putSerializable(
												"complaint",
												complaint);
										Intent in = new Intent(
												WBBusInfoAct.this,
												WBBusInformDetailAct.class);
										in.putExtras(bundle);
										startActivity(in);
									}
								}
							});
					tabView = mCommentList;
				}
				return tabView;
			}
		});
		spec.setIndicator(ViewControlUtils.composeTabIndicator(this,
				getString(R.string.complain), R.drawable.icon_complain));
		mTabs.addTab(spec);

		mSlideTabWidget = (WBSlideTabWidget) findViewById(R.id.tabwidget);
		mSlideTabWidget.setTabWidgetBackground(getResources().getColor(
				R.color.bus_color));

		// On each switch, sets the title, shows the add button only on the proposal tab, and loads
		// a list only when it is empty, so returning to a filled tab sends no request.
		mTabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				if (tabId.equalsIgnoreCase("tag1")) {
					setWBTitle(getString(R.string.announce));
					mRightBtn.setVisibility(View.GONE);
					if (mBusAnnounces == null || mBusAnnounces.size() < 1) {
						mAnnounceList.setRefreshing(true);
						doRefreshAnnounce(false);
					}
				} else if (tabId.equals("tag2")) {
					setWBTitle(getString(R.string.proposal));
					// TabHost builds the tab's content before calling this listener, so with a
					// login mProposalList is not null here.
					if (mIsLogin) {
						mRightBtn.setVisibility(View.VISIBLE);
						if (mBusProposals == null || mBusProposals.size() < 1) {
							mProposalList.setRefreshing(true);
							doRefreshProposal(false);
						}
					}
				} else if (tabId.equals("tag3")) {
					setWBTitle(getString(R.string.complain));
					if (mIsLogin) {
						mRightBtn.setVisibility(View.GONE);
						if (mBusComplaints == null || mBusComplaints.size() < 1) {
							mCommentList.setRefreshing(true);
							doRefreshComment(false);
						}
					}
				}
			}
		});

	}

	/**
	 * 布局标题
	 */
	@Override
	protected void initTitle() {
		super.initTitle();
		// Hidden until the tab listener shows it on the proposal tab.
		mRightBtn.setVisibility(View.GONE);
		// The label reuses the proposal string because the button only adds proposals.
		mRightBtn.setText(getString(R.string.proposal));
		mRightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code EDIT_BUS_PROPOSAL_CODE is the one onActivityResult handles to insert the new proposal.
				startActivityForResult(new Intent(WBBusInfoAct.this,
						WBBusProposalEditAct.class), WBActManager.EDIT_BUS_PROPOSAL_CODE);
			}
		});
	}

	/**
	 * Announcement rows from mBusAnnounces; getCount is 0 while the list is null, so getView is
	 * not asked for rows then. getItem and getItemId return the position, so click handlers index
	 * the list themselves.
	 */
	private BaseAdapter mAnnounceAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return (mBusAnnounces == null) ? 0 : mBusAnnounces.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HandleView hv;
			// A recycled row keeps its HandleView as tag, so the findViewById lookups run once per
			// inflated row.
			if (convertView != null) {
				hv = (HandleView) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(WBBusInfoAct.this).inflate(
						R.layout.base_list_item, null);
				hv = new HandleView();
				hv.mRightIcon = (ImageView) convertView
						.findViewById(R.id.base_list_item_right_icon);
				hv.mCaption = (TextView) convertView
						.findViewById(R.id.base_list_item_caption);
				hv.mTag = (TextView) convertView
						.findViewById(R.id.base_list_item_tag);
				convertView.setTag(hv);
			}
			MoBusAnnouncement announcement = mBusAnnounces.get(position);
			hv.mCaption.setText(announcement.getTitle());
			// The tag line is the publisher and update time joined by a space, formatted with the
			// gson_date_formatter pattern; a new SimpleDateFormat is made for each row drawn.
			hv.mTag.setText(announcement.getPublisher()
					+ " "
					+ new SimpleDateFormat(
							getString(R.string.gson_date_formatter))
							.format(announcement.getUpdateTime()));

			return convertView;
		}
	};

	/**
	 * Same row layout and recycling as the announcement adapter, over mBusProposals.
	 */
	private BaseAdapter mProposalAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return (mBusProposals == null) ? 0 : mBusProposals.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HandleView hv;
			if (convertView != null) {
				hv = (HandleView) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(WBBusInfoAct.this).inflate(
						R.layout.base_list_item, null);
				hv = new HandleView();
				hv.mRightIcon = (ImageView) convertView
						.findViewById(R.id.base_list_item_right_icon);
				hv.mCaption = (TextView) convertView
						.findViewById(R.id.base_list_item_caption);
				hv.mTag = (TextView) convertView
						.findViewById(R.id.base_list_item_tag);
				convertView.setTag(hv);
			}
			MoBusProposal proposal = mBusProposals.get(position);
			hv.mCaption.setText(proposal.getTitle());
			// Proposals are loaded only for the logged-in user, so that user's name is shown as
			// author rather than a field of the row.
			hv.mTag.setText(mUtils.getUserManager().getLoginUserData()
					.getUserName()
					+ " "
					+ new SimpleDateFormat(
							getString(R.string.gson_date_formatter))
							.format(proposal.getUpdateTime()));

			return convertView;
		}
	};

	/**
	 * Mirrors the proposal adapter over mBusComplaints, also naming the logged-in user as author.
	 */
	private BaseAdapter mCommentAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return (mBusComplaints == null) ? 0 : mBusComplaints.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HandleView hv;
			if (convertView != null) {
				hv = (HandleView) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(WBBusInfoAct.this).inflate(
						R.layout.base_list_item, null);
				hv = new HandleView();
				hv.mRightIcon = (ImageView) convertView
						.findViewById(R.id.base_list_item_right_icon);
				hv.mCaption = (TextView) convertView
						.findViewById(R.id.base_list_item_caption);
				hv.mTag = (TextView) convertView
						.findViewById(R.id.base_list_item_tag);
				convertView.setTag(hv);
			}
			MoBusComplaint complaint = mBusComplaints.get(position);
			hv.mCaption.setText(complaint.getTitle());
			hv.mTag.setText(mUtils.getUserManager().getLoginUserData()
					.getUserName()
					+ " "
					+ new SimpleDateFormat(
							getString(R.string.gson_date_formatter))
							.format(complaint.getUpdateTime()));
			return convertView;
		}
	};

	/**
	 * Sends the announcement query and, on success, replaces mBusAnnounces, redraws and saves each
	 * row. reqProgress picks the request with a progress indicator; every caller passes false and
	 * relies on the list's own spinner.
	 */
	private void doRefreshAnnounce(boolean reqProgress) {
		// Region code, "all", 0 and 100 fill the query template's placeholders in order; they are
		// fixed, so every refresh sends the same request for the region.
		if (mServer != null && mRegionCode != 0) {
			// 执行刷新请求
			String url = String.format(NetDef.getServerUrl(mServer,
					NetDef.BUS_ANNOUNCEMENTS_QUERY), mRegionCode,
					"all", 0, 100);

			ApiParam pa = WBApi.getPar(new BaseServerMsgHandler() {
				public void handleMessage(Object modelObj) {
					super.handleMessage(modelObj);
					// Stops the pull spinner for any payload, before the type check.
					mAnnounceList.onRefreshComplete();
					// Only a parsed BusAnnouncementPage replaces the list; any other object leaves
					// the shown rows in place.
					if (modelObj instanceof BusAnnouncementPage) {
						BusAnnouncementPage result = (BusAnnouncementPage) modelObj;
						mBusAnnounces = result.result;
						mAnnounceAdapter.notifyDataSetChanged();
						// onDestroy nulls the DAOs, so a response that arrives after the activity
						// is destroyed still updates the list but skips the database write.
						if (mBusAnnounceDao != null) {
							// callBatchTasks runs all the writes as one batch. createOrUpdate
							// inserts new ids and updates existing ones, so repeated refreshes do
							// not duplicate rows.
							mBusAnnounceDao
									.callBatchTasks(new Callable<Void>() {
										public Void call() throws Exception {
											for (MoBusAnnouncement announcement : mBusAnnounces) {
												mBusAnnounceDao
														.createOrUpdate(announcement);
											}
											return null;
										}
									});
						}
					}
				}

				@Override
				public void serverErr(int resultCode, Object errMsgObj) {
					super.serverErr(resultCode, errMsgObj);
					// On a server error the spinner stops and the current list stays as it was.
					mAnnounceList.onRefreshComplete();
				}
			}, url, WBApi.REST,
					BusAnnouncementPage.class);

			if (reqProgress) {
				reqNetData(pa);
			} else {
				reqNetDataNoProgress(pa);
			}
		}

	}

	/**
	 * Same flow as doRefreshAnnounce for the user's proposals, but the URL takes region code and
	 * user id and the response is parsed as a plain list, not a page wrapper.
	 */
	private void doRefreshProposal(boolean reqProgress) {
		if (mServer != null && mRegionCode != 0) {
			// 执行刷新请求
			String url = String.format(NetDef.getServerUrl(mServer,
					NetDef.BUS_PROPOSAL_QUERY), mRegionCode, mUserId);

			ApiParam pa = WBApi.getPar(new BaseServerMsgHandler() {
				@SuppressWarnings("unchecked")
				public void handleMessage(Object modelObj) {
					super.handleMessage(modelObj);
					// The null check is needed because the proposal list exists only after its tab
					// was first built.
					if (mProposalList != null) {
						mProposalList.onRefreshComplete();
					}

					// The unchecked cast assumes the parser built MoBusProposal elements from
					// MoBusProposal.OBJECTLIST_TYPE.
					if (modelObj instanceof ArrayList<?>) {
						mBusProposals = (ArrayList<MoBusProposal>) modelObj;
						mProposalAdapter.notifyDataSetChanged();
						if (mBusProposalDao != null) {
							mBusProposalDao.callBatchTasks(new Callable<Void>() {
								public Void call() throws Exception {
									for (MoBusProposal proposal : mBusProposals) {
										mBusProposalDao.createOrUpdate(proposal);
									}
									return null;
								}
							});
						}
					}
				}

				@Override
				public void serverErr(int resultCode, Object errMsgObj) {
					super.serverErr(resultCode, errMsgObj);
					mProposalList.onRefreshComplete();
				}
			}, url, WBApi.REST,
					MoBusProposal.OBJECTLIST_TYPE);

			if (reqProgress) {
				reqNetData(pa);
			} else {
				reqNetDataNoProgress(pa);
			}
		}

	}

	/**
	 * Mirror of doRefreshProposal for complaints, using the complaint query and list type.
	 */
	private void doRefreshComment(boolean reqProgress) {
		if (mServer != null && mRegionCode != 0) {
			// 执行刷新请求
			String url = String.format(NetDef.getServerUrl(mServer,
					NetDef.BUS_COMPLAINT_QUERY), mRegionCode, mUserId);

			ApiParam pa = WBApi.getPar(new BaseServerMsgHandler() {
				@SuppressWarnings("unchecked")
				public void handleMessage(Object modelObj) {
					super.handleMessage(modelObj);
					if (mCommentList != null) {
						mCommentList.onRefreshComplete();
					}

					// As with proposals, the cast assumes the parser built MoBusComplaint elements
					// from the list type passed in.
					if (modelObj instanceof ArrayList<?>) {
						mBusComplaints = (ArrayList<MoBusComplaint>) modelObj;
						mCommentAdapter.notifyDataSetChanged();
						if (mBusComplaintDao != null) {
							mBusComplaintDao.callBatchTasks(new Callable<Void>() {
								public Void call() throws Exception {
									for (MoBusComplaint complaint : mBusComplaints) {
										mBusComplaintDao.createOrUpdate(complaint);
									}
									return null;
								}
							});
						}
					}
				}

				@Override
				public void serverErr(int resultCode, Object errMsgObj) {
					super.serverErr(resultCode, errMsgObj);
					mCommentList.onRefreshComplete();

				}
			}, url, WBApi.REST,
					MoBusComplaint.OBJECTLIST_TYPE);

			if (reqProgress) {
				reqNetData(pa);
			} else {
				reqNetDataNoProgress(pa);
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Result of the edit screen opened by the title button. The button shows only after login,
		// when initModelData filled mBusProposals, so the list is not null here.
		case WBActManager.EDIT_BUS_PROPOSAL_CODE:
			if (resultCode == RESULT_OK) {
				MoBusProposal proposal = (MoBusProposal) data
						.getSerializableExtra("proposal");
				// Index 0 puts the new proposal first; it is shown without a server request or a
				// database write.
				mBusProposals.add(0, proposal);
				mProposalAdapter.notifyDataSetChanged();
				mUtils.showShort("添加建议成功");
			}
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Cleared before super.onDestroy so any response still in flight finds null DAOs and does
		// not write.
		mBusAnnounceDao = null;
		mBusProposalDao = null;
		mBusComplaintDao = null;
		super.onDestroy();
	}

}
