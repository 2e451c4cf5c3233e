package com.dortelix.sdk.dlna;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The Android service Send starts for a registration's billing session; it tells the task when billing is ready. */
public class RService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // PHASE2: connect to the billing stand-in, then setBillingReady() on the task (or
        // setBillingNotSupported()), and stop itself when the task ends.
        RendererRegistration.RegistrationTask task = BillingHelper.getTask();
        if (task != null) {
            task.setBillingReady();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
