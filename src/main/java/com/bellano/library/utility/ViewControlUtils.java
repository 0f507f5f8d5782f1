/*
 * Static helpers for list views and small widgets: fit a ListView's height to its rows, build a
 * styled pull-to-refresh list, make a three-stop gradient from one color, and inflate a tab
 * indicator. The height path runs from the public overloads, which check the adapter and count,
 * through the private setter, which stores the value from measureListViewHeightBasedOnChildren in
 * the view's layout params. The style set by setListViewStyle includes the divider height, which
 * the measuring code then adds between rows.
 */
package com.bellano.library.utility;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.bellano.library.R;

public class ViewControlUtils {
	/**
	 * 根据全部数据设置列表高度
	 * @param listView
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter != null) {
			// Uses every adapter row; with no adapter the height is left unchanged.
			setListViewHeightBasedOnChildren(listView, listAdapter, listAdapter.getCount());
		}
	}
	
	/**
	 * 根据前cutCount条数据设置列表高度
	 * @param listView
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView, int cutCount) {
		ListAdapter listAdapter = listView.getAdapter();
		// A cutCount of zero or below, or no adapter, leaves the current height untouched.
		if (listAdapter != null && cutCount > 0) {
			setListViewHeightBasedOnChildren(listView, listAdapter, cutCount);
		}
	}
	
	/**
	 * 根据前cutCount条数据设置列表高度
	 * @param listView
	 * @param listAdapter
	 * @param cutCount
	 */
	private static void setListViewHeightBasedOnChildren(ListView listView, ListAdapter listAdapter, int cutCount) {
		// The view must already have layout params, for example from being inflated into a parent;
		// the same object is changed and set back so a new layout pass is requested.
		ViewGroup.LayoutParams params = listView.getLayoutParams();
       	params.height = measureListViewHeightBasedOnChildren(listView, listAdapter, cutCount);
       	listView.setLayoutParams(params);
	}
	
	/**
	 * 测量列表高度
	 * @param listView
	 * @param listAdapter
	 * @param cutCount
	 * @return 测量的列表高度
	 */
	public static int measureListViewHeightBasedOnChildren(ListView listView, ListAdapter listAdapter, int cutCount) {
		/* 计算前childCount条的高度与分隔线高度之和 */
      	int totalHeight = 0;
      	// Caps the rows at what the adapter holds, e.g. 10 items with cutCount 3 measure 3 rows,
      	// and cutCount 20 measures all 10.
      	int childCount = Math.min(listAdapter.getCount(), cutCount);
      	for (int i = 0; i < childCount; i++) {
      		// Passing null as convertView makes the adapter build a fresh view for each row, so
      		// each call inflates every counted row once.
      		View listItem = listAdapter.getView(i, null, listView);
      		// A measure spec of 0 is UNSPECIFIED with size 0, so each row takes its wanted size
      		// and is not held to the list's width; wrapping text may therefore measure shorter
      		// than it draws.
      		listItem.measure(0,0);
      		totalHeight += listItem.getMeasuredHeight();
      	}
       	// n rows have n - 1 dividers between them, e.g. 3 rows of 40px with a 2px divider give 120
       	// + 4 = 124; no rows give 0.
       	return (totalHeight + listView.getDividerHeight()*Math.max(childCount-1, 0));
	}
	
	/**
	 * 测量列表高度
	 * @param listView
	 * @param listAdapter
	 * @return 测量的列表高度
	 */
	public static int measureListViewHeightBasedOnChildren(ListView listView, ListAdapter listAdapter) {
		// Measures all rows of the given adapter, which need not be the one set on the view.
		return measureListViewHeightBasedOnChildren(listView, listAdapter, listAdapter.getCount());
	}
    
    /**
     * 构建一个下拉刷新列表
     * @param ctx 
     * @param adapter 对应的adapter
     * @param onRefresh  下拉刷新响应
     * @param onItemClick  列表单元点击响应
     * @return
     */
	static public PullToRefreshListView createPullRefreshListView(Context ctx, BaseAdapter adapter, 
			PullToRefreshBase.OnRefreshListener onRefresh, AdapterView.OnItemClickListener onItemClick) {
		// The returned wrapper is not attached; the caller must add it to a layout.
		PullToRefreshListView pullRefreshList = new PullToRefreshListView(ctx);
		// Fills the parent in both directions; the params are of the LinearLayout type.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		pullRefreshList.setLayoutParams(layoutParams);
		/*
		 * 下拉刷新数据响应
		 */
		pullRefreshList.setOnRefreshListener(onRefresh);
		/**
		 * 列表初始化
		 */
		ListView actualListView = pullRefreshList.getRefreshableView();
		// Style, adapter and click listener go on the inner ListView from getRefreshableView, not
		// on the wrapper.
		setListViewStyle(ctx, actualListView);
		actualListView.setAdapter(adapter);
		actualListView.setOnItemClickListener(onItemClick);
		
		return pullRefreshList;
	}
	
	/**
	 * 列表视图封装
	 * @param ctx
	 * @param listView
	 */
	private static void setListViewStyle(Context ctx, ListView listView) {
		// Opaque gray line between rows.
		listView.setDivider(new ColorDrawable(0xff909090));
		// Two dp converted to pixels, so the divider keeps its size across screen densities; this
		// is the divider height the measuring code adds.
		listView.setDividerHeight(WBUtils.dip2px(ctx, 2));
		listView.setSelector(R.drawable.list_selector);
		// A transparent cache hint keeps the list from painting a solid background while it
		// scrolls.
		listView.setCacheColorHint(Color.TRANSPARENT);
	}
	
	/*
	 * 调整颜色明度
	 */
	public static Drawable getColorWithBrightness(int color)  
    {  
        // colorToHSV drops alpha, and HSVToColor with one argument returns an opaque color, so a
        // translucent input gives an opaque gradient.
        float[] hsb = new float[3];  
        Color.colorToHSV(color, hsb);
        float brightness = hsb[2];  
        int topColor =Color.HSVToColor(hsb);
        // Only the value channel changes; hue and saturation stay. E.g. value 1.0 gives stops of
        // 1.0, 0.7 and 0.4 from top to bottom.
        hsb[2] = brightness*0.7f; 
        int middleColor =Color.HSVToColor(hsb);
        hsb[2] = brightness*0.4f; 
        int bottomColor =Color.HSVToColor(hsb);
        int[] colors = new int[3];
        colors[0] = topColor;
        colors[1] = middleColor;
        colors[2] = bottomColor;
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
    }
	
	/**
	 * 组成tab按钮
	 * @param ctx
	 * @param tabName
	 * @param tabImageId
	 * @return
	 */
	static public View composeTabIndicator(Context ctx, String tabName,
			int tabImageId) {
		// Inflated with a null root, so the root's layout attributes from the XML are not applied
		// until the caller adds the view to a parent.
		final View layout = LayoutInflater.from(ctx).inflate(
				R.layout.bottom_btn, null);

		// Both ids must exist in the bottom_btn layout, or the cast view is null and the setter
		// throws.
		TextView tv = (TextView) layout.findViewById(R.id.bottom_btn_text);
		tv.setText(tabName);
		ImageView iv = (ImageView) layout.findViewById(R.id.bottom_btn_icon);
		iv.setImageResource(tabImageId);

		return layout;
	}
}
