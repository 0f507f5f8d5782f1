/*
 * Navigation button that inflates its own layout, reads an optional icon and two caption resource
 * ids from XML attributes, and plays a press animation on click before passing the click on. It is
 * its own click listener, so callers register theirs through setNaviBtnClickListener. That
 * listener is called from onAnimationEnd, and the button stays unclickable while the animation
 * runs.
 */
package com.bellano.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellano.library.R;

public class WBMainNaviButton extends RelativeLayout implements View.OnClickListener, Animation.AnimationListener {
	private Animation 		mAnimation;
	/**
	 * The inner layout the press animation plays on, not the button as a whole.
	 */
	private View 			mAnimationView;
	/**
	 * Called once the animation ends, because setOnClickListener is already taken by the button
	 * itself.
	 */
	private OnClickListener mActualListener;
	
	private static final String ANDROID_XML_NAMESPACE = "http://schemas.android.com/apk/res/android";  
    private static final String ATTR_BACKGROUND_NAME = "background";
    private static final String ATTRIBUTE_ICON = "main_icon";  
    private static final String ATTRIBUTE_TEXT_ZH = "text_zh";  
    private static final String ATTRIBUTE_TEXT_EN = "text_en";
    
    public WBMainNaviButton(Context context) {
        this(context, null);

    }  
    public WBMainNaviButton(Context context, AttributeSet attrs) {  
        super(context, attrs);
        LayoutInflater ll = LayoutInflater.from(context);
        ll.inflate(R.layout.wb_main_navi_button, this);
        
        mAnimationView = findViewById(R.id.navi_button_ly);
        
        // The default background applies only when no android:background is given, including when
        // the button is built in code.
        if (attrs == null || attrs.getAttributeValue(ANDROID_XML_NAMESPACE, ATTR_BACKGROUND_NAME) == null) {
        	setBackgroundResource(R.drawable.navi_bus);
        }
        // Custom attributes are looked up with no namespace; a zero result (or no attributes, built
        // in code) means absent. The same variable is reused for the two text resource ids.
        int resId = attrs == null ? 0 : attrs.getAttributeResourceValue(null, ATTRIBUTE_ICON, 0);
        if (resId > 0) { 
	        ImageView iv = (ImageView) findViewById(R.id.main_icon);
	        iv.setImageResource(resId);
        }
        resId = attrs == null ? 0 : attrs.getAttributeResourceValue(null, ATTRIBUTE_TEXT_ZH, 0);
        if (resId > 0) {
        	TextView tv = (TextView) findViewById(R.id.caption_zh);
            tv.setText(resId);
        }
        resId = attrs == null ? 0 : attrs.getAttributeResourceValue(null, ATTRIBUTE_TEXT_EN, 0);
        if (resId > 0) {
        	TextView tv = (TextView) findViewById(R.id.caption_en);
            tv.setText(resId);
        }
        // Loaded once and reused on every click.
        mAnimation = AnimationUtils.loadAnimation(getContext(),
                R.anim.bottom_btn_click);
        mAnimation.setAnimationListener(this);
        
        setOnClickListener(this);
    }
	@Override
	public void onClick(View v) {
		// Blocks further clicks until the animation ends, so a quick double tap neither restarts
		// it nor forwards twice.
		setClickable(false);
		mAnimationView.startAnimation(mAnimation);
	}
	public void setNaviBtnClickListener(OnClickListener l) {
		mActualListener = l;
	}
	@Override
	public void onAnimationEnd(Animation animation) {
		// The button becomes clickable again before the listener runs, and the listener receives
		// the button itself as its view.
		setClickable(true);
		if (mActualListener != null) {
			mActualListener.onClick(this);
		}
	}
	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}
	@Override
	public void onAnimationStart(Animation animation) {
		
	}
}
