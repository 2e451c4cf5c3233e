/*
 * An Android service that hands its lifecycle to a ServiceController: start on create,
 * handleStartCommand on each start request, stop on destroy, and the controller's binder for
 * clients.
 */
package com.dortelix.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dortelix.sdk.dlna.ServiceController;

public class ZappoTVService extends Service {

	/**
	 * Built when the field is set, before onCreate runs.
	 */
	private ServiceController controller = new ServiceController(this);

	@Override
	public void onCreate() {
		super.onCreate();
		this.controller.start();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		this.controller.handleStartCommand();
		// Request to start service immediately after a crash
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		this.controller.stop();
		this.controller = null;
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return this.controller.getBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) { 
		// The service stops itself when a client unbinds. Returning false means onRebind is not
		// called for later bindings.
		stopSelf();
		return false;
	}

}
