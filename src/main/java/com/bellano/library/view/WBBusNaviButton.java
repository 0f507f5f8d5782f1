/*
 * Builds a navigation button by inflating an icon-and-label layout into a RelativeLayout. Unless
 * the XML sets android:background, it applies its default background. It then reads "icon" and
 * "label" resource ids from unprefixed XML attributes and applies each one that is present.
 */
package com.bellano.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellano.library.R;

public class WBBusNaviButton extends RelativeLayout {

	private static final String ANDROID_XML_NAMESPACE="http://schemas.android.com/apk/res/android";
	private static final String ATTR_BACKGROUND_NAME="background";
	private static final String ATTRIBUTE_ICON="icon";	
	private static final String ATTRIBUTE_LABEL="label";
	private static final String ATTRIBUTE_PRESSED_DRAWABLE="pressed_drawable";

	public WBBusNaviButton(Context context) {
		this(context, null);
	}
	
	public WBBusNaviButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.wb_bus_navi_button, this);
		if(attrs==null||attrs.getAttributeValue(ANDROID_XML_NAMESPACE, ATTR_BACKGROUND_NAME)==null){
			this.setBackgroundResource(R.drawable.bus_navi_btn_bg);
		}
		if(attrs==null){
			return;
		}
		
		// A null namespace matches attributes written without a prefix. The default 0 marks an
		// absent attribute, so only positive ids are applied.
		int resid=attrs.getAttributeResourceValue(null, ATTRIBUTE_ICON, 0);
		if(resid>0){
			ImageView iv=(ImageView) findViewById(R.id.icon);
			iv.setImageResource(resid);
		}
		
		resid=attrs.getAttributeResourceValue(null, ATTRIBUTE_LABEL, 0);
		if(resid>0){
			TextView tv=(TextView) findViewById(R.id.label);
			tv.setText(resid);
		}

	}

}
