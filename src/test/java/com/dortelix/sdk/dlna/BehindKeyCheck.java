package com.dortelix.sdk.dlna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dortelix.sdk.ZappoTVController;
import com.dortelix.sdk.service.ZappoTVService;

import java.lang.reflect.Field;
import java.net.InetAddress;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import directory.DirectoryServer;

/**
 * Test helper. The directory stand-in refuses every developer key, so the SDK never starts on its
 * own; this builds the state that a valid key would leave: the phone's own initialize runs (and is
 * refused), then the InitializerTask's valid-key branch runs as the task would run it, binding
 * ZappoTVService with its ServiceController. No key is made and no stand-in accepts one.
 */
public final class BehindKeyCheck {

    private static DirectoryServer directory;
    private static ZappoTVService service;

    public static synchronized void startDirectory() throws Exception {
        if (directory == null) directory = new DirectoryServer().start(8042);
    }

    /** The directory stand-in the SDK talks to (its calls and parameters). */
    public static DirectoryServer directory() {
        return directory;
    }

    public static ZappoTVController2 start(Activity activity) throws Exception {
        startDirectory();
        Application app = activity.getApplication();
        onWifi(app);
        service = Robolectric.buildService(ZappoTVService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ZappoTVService.class),
                service.onBind(null));
        ZappoTVController.close();
        ZappoTVController.initialize(activity, "TEST_KEY");
        ZappoTVController2 controller = ZappoTVController2.getInstance();
        ZappoTVController2.InitializerTask task = controller.new InitializerTask();
        RegistrationResponse<String, DirectoryClient.Status> valid =
                new RegistrationResponse<String, DirectoryClient.Status>(DirectoryClient.Status.OK);
        valid.data = "session;1";
        Field result = ZappoTVController2.InitializerTask.class.getDeclaredField("initResult");
        result.setAccessible(true);
        result.set(task, valid);
        controller.setTestUrl("session"); // as the task's doInBackground does after a valid key
        task.onPostExecute(Boolean.TRUE);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * The state the directory's registered=true would leave for a found TV (as ServiceController.refreshSession
     * fetches it): the TV is live. The directory stand-in itself never says registered.
     */
    public static void registered(String udn) {
        DlnaController.getDevices().get(udn).session.setLocked(true);
        DlnaController.notifyRendererChanged();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The phone on Wi-Fi, whose address is 127.0.0.1: SSDP and mDNS stay on loopback. */
    public static void onWifi(Context context) throws Exception {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Closes the SDK and destroys the service (its discovery, sockets and renderer list). */
    public static void stop() {
        ZappoTVController.close();
        if (service != null) service.onDestroy();
        service = null;
    }
}
