/*
 * A popup built from a layout (wb_bus_fav_pop by default) that holds cancel and confirm buttons, a
 * prompt TextView and a WheelView picker. The cancel button closes the window. All setChooseWheel
 * overloads end in the array form, which gives the picker a BusFavCfgWheelAdapter; the list forms
 * and the single-argument forms use 5 visible rows and a show length of 5. addListeners goes
 * through popListernerMap and makes this window each key view's click listener.
 */
package com.bellano.library.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bellano.library.R;
import com.bellano.library.view.Listener.PopWindowListener;
import com.bellano.library.view.adapter.BusFavCfgWheelAdapter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WBPopWindow extends PopupWindow implements
		View.OnClickListener
{
	private WheelView picker;
	private Button cancleBtn;
	private Button confirmBtn;
	private TextView popRequestView;
	// 按钮与其监听参数的集合
	private Map<View, Object[]> popListernerMap = new HashMap<View, Object[]>();

	@SuppressWarnings({
			"unchecked",
			"rawtypes" })
	public WBPopWindow(Activity activity, String[] fav_cfgs)
	{
		this(R.layout.wb_bus_fav_pop, activity, fav_cfgs);
	}

	@SuppressWarnings({
			"unchecked",
			"rawtypes" })
	public WBPopWindow(int popResID, Activity activity, String[] fav_cfgs)
	{
		// The inflated layout must contain pop_cancle, pop_confirm, bus_cfg_request and
		// bus_fav_cfg, since each is looked up by id below.
		super(activity.getLayoutInflater().inflate(popResID, null), ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		cancleBtn = (Button) getContentView().findViewById(R.id.pop_cancle);
		confirmBtn = (Button) getContentView().findViewById(R.id.pop_confirm);
		popRequestView = (TextView) getContentView().findViewById(R.id.bus_cfg_request);
		picker = (WheelView) getContentView().findViewById(R.id.bus_fav_cfg);
		cancleBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (isShowing())
				{
					dismiss();
				}
			}
		});
		// With null choices the picker is left without an adapter until setChooseWheel is called.
		if (fav_cfgs != null)
		{
			this.setChooseWheel(fav_cfgs);
		}
	}

	public Button getCancleBtn()
	{
		return cancleBtn;
	}

	public void setCancleBtn(Button cancleBtn)
	{
		this.cancleBtn = cancleBtn;
	}

	public Button getConfirmBtn()
	{
		return confirmBtn;
	}

	public void setConfirmBtn(Button confirmBtn)
	{
		this.confirmBtn = confirmBtn;
	}

	public WheelView getPicker()
	{
		return picker;
	}

	public void setPicker(WheelView picker)
	{
		this.picker = picker;
	}

	public TextView getPopRequestView()
	{
		return popRequestView;
	}

	public void setPopRequestView(TextView popRequestView)
	{
		this.popRequestView = popRequestView;
	}

	/**
	 * The list is copied into a String array, so every element must be a String or toArray throws.
	 */
	public void setChooseWheel(List itemList)
	{
		String[] fav_cfgs = new String[itemList.size()];
		itemList.toArray(fav_cfgs);
		setChooseWheel(fav_cfgs, 5, 5);

	}

	public void setChooseWheel(List itemList, int visibleLength, int showLength)
	{
		String[] fav_cfgs = new String[itemList.size()];
		itemList.toArray(fav_cfgs);
		setChooseWheel(fav_cfgs, visibleLength, showLength);

	}

	/**
	 * @说明：设置可供选择的内容
	 * 
	 * @参数：@param fav_cfgs
	 * @return：void
	 */
	public void setChooseWheel(String[] fav_cfgs)
	{
		setChooseWheel(fav_cfgs, 5, 5);
	}

	/**
	 * @说明：设置可供选择的内容
	 * 
	 * @参数：@param fav_cfgs
	 * @参数：@param visibleLength
	 * @参数：@param showLength
	 * @return：void
	 */
	public void setChooseWheel(String[] fav_cfgs, int visibleLength, int showLength)
	{
		// The picker is looked up again from the layout, so a picker given through setPicker is
		// replaced here.
		picker = (WheelView) getContentView().findViewById(R.id.bus_fav_cfg);
		// visibleLength sets how many rows the wheel shows, while showLength is only passed on to
		// the adapter.
		picker.setVisibleItems(visibleLength);
		BusFavCfgWheelAdapter<String> busFavCfgAdapter = new BusFavCfgWheelAdapter(fav_cfgs,
				showLength);
		picker.setAdapter(busFavCfgAdapter);
	}

	/**
	 * Each map value must be an array holding a List of strings at index 0 and a String at index
	 * 1, or the casts throw.
	 */
	public void addListeners()
	{
		Iterator<View> iterator = popListernerMap.keySet().iterator();
		while (iterator.hasNext())
		{
			View view = iterator.next();

			@SuppressWarnings("unchecked")
			Object[] params = popListernerMap.get(view);
			new PopWindowListener(this, (List<String>) params[0],
					(String) params[1], view);
			view.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v)
	{
	}

}
