/*
 * Builds the about page inside the titled base layout. The about content goes into the body, the
 * version line is filled from package info plus the debug flag, and the website and weibo texts
 * get clickable links.
 */
package com.bellano.library.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bellano.library.MyConfig;
import com.bellano.library.R;

public class WBAboutUsAct extends WBBaseLyAct {

    @Override
    protected void initView() {
        super.initView();
        LayoutInflater.from(this).inflate(R.layout.wb_about_us, mBodyLy, true);

        PackageManager pm;
        try {
            pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);

            TextView version = (TextView) findViewById(R.id.version);
            // The format gets two arguments: for example versionName 1.2 and versionCode 5 give
            // 1.2 and "5 Release".
            version.setText(String.format(
                    getString(R.string.bellano_version_format),
                    pi.versionName, pi.versionCode + " " +
                    (MyConfig.DEBUG? "DEBUG" : "Release")));
        } catch (Exception e) { Log.e("VersionInfo", "Exception", e); }

        TextView web = (TextView) findViewById(R.id.website);
        // Needed so that links in the text react to taps.
        web.setMovementMethod(LinkMovementMethod.getInstance());

        TextView weibo = (TextView) findViewById(R.id.weibo);
        weibo.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void initTitle() {
        super.initTitle();
        mRightBtn.setVisibility(View.GONE);
        setWBTitle(getString(R.string.app_name));
    }
}
