package com.dortelix.sdk.dlna;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.android.billingclient.api.BillingClient;

/** The Android service Send starts for a registration's billing session; it tells the task when billing is ready. */
public class RService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Opens the billing connection for the registration's purchase; its work ends there.
        BillingHelper.client = new BillingClient();
        RendererRegistration.RegistrationTask task = BillingHelper.getTask();
        if (task != null) {
            task.setBillingReady();
        }
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
