/*
 * Redraws every instance of the widget when the custom update action arrives, setting its one text
 * view from the intent's "text" extra; every other action gets only the default AppWidgetProvider
 * handling.
 */
package com.bellano.library.receiver;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.bellano.library.R;

/**
 * The home-screen widget: shows the text of the watched bus that WBUtils.updateBusWidget
 * broadcasts.
 */
public class WBBusWidgetProvider extends AppWidgetProvider {

	@Override
	public void onReceive(Context ctx, Intent intent) {
		// Called first, so the standard widget broadcasts still reach onUpdate and the other
		// callbacks.
		super.onReceive(ctx, intent);
		if ("com.bellano.appwidget.action.BUS_WIDGET_UPDATE".equals(intent.getAction())) {
			RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.wb_bus_widget);
			views.setTextViewText(R.id.bus_widget_text, intent.getStringExtra("text"));
			AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
			manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(ctx, WBBusWidgetProvider.class)), views);
		}
	}
}
