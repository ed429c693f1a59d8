/*
 * Keeps a background service running and paired with GVSDataSyncService. While it runs it is
 * registered on the app event bus. When it is destroyed it unsubscribes, asks the system to start
 * itself again and posts a SERVICE_DOWN event. On a SERVICE_DOWN event with RECEIVED status it
 * starts the data sync service, whose own teardown posts that same event type.
 */
package com.netease.gvs.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSOtherEvent;
import com.netease.gvs.util.GVSLogger;

public class GVSDaemonService extends Service {
	private static final String TAG = GVSDaemonService.class.getSimpleName();

	@Override
	public void onCreate() {
		super.onCreate();
		
		GVSEventBusManager.getEventBus().register(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Unregistering before the restart keeps this destroyed instance from receiving events;
		// the new instance registers again in its own onCreate.
		GVSEventBusManager.getEventBus().unregister(this);
		
		startService(new Intent(this, GVSDaemonService.class));
		GVSEventBusManager.getEventBus().post(new GVSOtherEvent(GVSOtherEvent.GVSOtherEventType.SERVICE_DOWN));  
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, START_STICKY, startId);
	}
	
	@SuppressWarnings("unused")
	public void onEventMainThread(GVSOtherEvent event) {
		GVSLogger.v(TAG, "onEvent: " + event);
		
		// Only RECEIVED events act here; any other status is ignored.
		if (event.getEventStatus() == GVSEvent.GVSEventStatus.RECEIVED) {
			switch (event.getEventType()) {
			case SERVICE_DOWN:
				startService(new Intent(this, GVSDataSyncService.class));
				break;
				
			default:
				break;
			}
		}
	}
}
