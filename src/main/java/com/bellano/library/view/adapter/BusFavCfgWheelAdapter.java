package com.bellano.library.view.adapter;

import com.bellano.library.view.WheelAdapter;

/**
 * 
 * 可以指定长度的滚轮适配器<br/>
 * 改写<code>WheelAdapter</code>的数据适配器，接受的任何List都可以转换成该Adapter
 * 
 */
public class BusFavCfgWheelAdapter<T> implements WheelAdapter {
	
	public static final int DEFAULT_WIDTH=-1;

	// data
	private T items[];
	private int width ;

	// Constructor
	public BusFavCfgWheelAdapter(T items[], int width) {
		this.items = items;
		this.width=width;
	}
	public BusFavCfgWheelAdapter(T items[]) {
		this(items,DEFAULT_WIDTH);
	}

	// Contracts
	@Override
	public String getItem(int index) {
		if (index >= 0 && index < items.length) {
			// With width 4, "Central" becomes "Cent...", so returned text can be up to width+3
			// chars long.
			String item = items[index].toString();
			// 负宽度表示不截断
			return (width>=0&&item.length()>width?item.substring(0, width)+"...":item);
		}
		return null;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	public int getMaximumLength() {
		// -1 by default, meaning no length limit; otherwise width plus the three ellipsis chars.
		return width>=0?width+3:width;
	}
}
