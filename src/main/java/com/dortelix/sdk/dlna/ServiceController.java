/*
 * Runs the service side of the SDK. start() brings up the known-devices database, BRecv's
 * TaskManager dispatcher, the local media server, DlnaController discovery, AirPlay browsing and a
 * network-change receiver, then loads profiles and re-announces known devices on a background
 * thread; stop() tears these down. Clients talk to it through a Messenger whose handler runs on
 * the main looper and routes each message to DlnaController, BRecv or the dispatcher. State goes
 * back through postValue and postMessage to every registered replyTo, and the static fields are
 * shared with the rest of the package.
 */
package com.dortelix.sdk.dlna;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.dortelix.sdk.ZappoTVMediaItem;
import com.dortelix.sdk.service.ConnectionChangeReceiver;
import com.dortelix.sdk.service.ZappoTVService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jmdns.JmDNS;

/**
 * The service's controller: starts discovery (SSDP through DlnaController, AirPlay through mDNS), the
 * proxy and the task dispatcher, routes the clients' messages to them and posts state back to
 * every client's replyTo.
 */
public final class ServiceController {
    private static final Class<?> logClass = ServiceController.class;
    /**
     * Set to the service in start(); null until then.
     */
    public static Context context = null;
    /** The app key the clients registered with, handed to DirectoryClient.addDeviceSDK. */
    public static String DEFAULT = "";
    /**
     * Taken from each register message's TestUrl; every registration replaces it.
     */
    public static String testMediaUri = null;
    public static LocalMediaServer server = null;
    /**
     * Copy-on-write, so the posting loops iterate over a snapshot. deliver can remove a dead
     * client during a loop without a ConcurrentModificationException.
     */
    private static final List<Messenger> clients = new CopyOnWriteArrayList<Messenger>();

    private final ZappoTVService service;
    /**
     * Every message a client sends arrives here and is handled on the main looper.
     */
    private final Messenger messenger = new Messenger(new IncomingHandler());
    private DlnaController dlnaController = null;
    private JmDNS airPlay = null;
    private ConnectionChangeReceiver networkReceiver = null;

    public ServiceController(ZappoTVService service) {
        this.service = service;
    }

    public void start() {
        context = service;
        // The database is ready before discovery starts, because handleDeviceAdded writes each
        // renderer it finds to it.
        KnownDevicesDatabase.init(service);
        // The dispatcher exists before anything can queue a task; the handler's playback cases add
        // tasks to it.
        BRecv.dispatcher = new TaskManager();
        BRecv.dispatcher.start();
        server = new LocalMediaServer();
        dlnaController = new DlnaController(service);
        LocalMediaServer.prepare();
        dlnaController.start();
        // A failure here is only logged; the service goes on without AirPlay.
        try {
            airPlay = new JmdnsBrowser();
            airPlay.addServiceListener("_airplay._tcp.local.", new AirPlayListener());
        } catch (IOException e) {
            XmlUtils.getLogger(logClass).warn("AirPlay discovery not started", e);
        }
        networkReceiver = new ConnectionChangeReceiver(new ConnectionChangeReceiver.OnNetworkChangeListener() {
            @Override
            public void onNetworkTypeChanged(int networkType) {
                // Wi-Fi posts MSG_LOCAL_NETWORK_ON and any other type posts MSG_LOCAL_NETWORK_OFF;
                // the network type travels as arg1.
                postValue(networkType == ConnectivityManager.TYPE_WIFI ? ZappoTVController2.MessageType.MSG_LOCAL_NETWORK_ON
                        : ZappoTVController2.MessageType.MSG_LOCAL_NETWORK_OFF, networkType);
            }
        }, service);
        networkReceiver.register();
        // The directory fetch, the notifies and the search run on their own thread, in this order,
        // so start() returns without waiting for them.
        new Thread("ServiceController | Profiles") {
            @Override
            public void run() {
                // Profiles version "1", the one the directory serves; getPlistByVersion loads them.
                DirectoryClient.getPlistByVersion("1");
                for (java.util.Map.Entry<String, String> known : KnownDevicesDatabase.getKnownDevices().entrySet()) {
                    // Each stored port is parsed as an int. A stored -1 parses, but a non-numeric
                    // value would throw and end the thread before the search.
                    SsdpNotifier.sendNotify(known.getKey(), Integer.parseInt(known.getValue()));
                }
                // Renderers that answered before the profiles came had no alias yet: ask again.
                DlnaController.performDeviceSearch();
            }
        }.start();
    }

    /** Nothing to do: everything starts in start(), which runs when the service is created. */
    public void handleStartCommand() {
    }

    /**
     * Each part is null-checked, so stop() also works after a start() that never ran or left
     * AirPlay unset.
     */
    public void stop() {
        if (networkReceiver != null) {
            networkReceiver.unregister();
        }
        if (airPlay != null) {
            try {
                airPlay.close();
            } catch (IOException e) {
                // already closed
            }
            // the AirPlay list is static too
            for (AirPlayDevice root : AirPlay.getAll()) {
                // Empties the shared AirPlay list, so the next start lists only devices found
                // again.
                AirPlay.removeDevice(root.getId());
            }
        }
        if (dlnaController != null) {
            // The renderer list is static: a service made again starts with none.
            DlnaController.clearState();
            dlnaController.release();
        }
        if (BRecv.dispatcher != null) {
            BRecv.dispatcher.shutdown();
        }
        LocalMediaServer.shutdown();
        // Clients are dropped last; after a new start, each client must register again with -1.
        clients.clear();
    }

    public IBinder getBinder() {
        return messenger.getBinder();
    }

    /**
     * Sends what = the type's ordinal and arg1 = value to each client; deliver removes any client
     * that fails.
     */
    public static void postValue(ZappoTVController2.MessageType type, int value) {
        for (Messenger client : clients) {
            deliver(client, Message.obtain(null, type.ordinal(), value, 0));
        }
    }

    /** The payload travels serialised (NetUtils.putObject); arg1 carries the int. */
    public static void postMessage(ZappoTVController2.MessageType type, Object payload, int value) {
        for (Messenger client : clients) {
            Message message = Message.obtain(null, type.ordinal(), value, 0);
            try {
                // The payload is serialised again into a fresh Message for each client.
                NetUtils.putObject(message, payload);
            } catch (IOException e) {
                XmlUtils.getLogger(logClass).error("postMessage", e);
                // A serialisation failure returns at once, so this client and every later one in
                // the list get nothing.
                return;
            }
            deliver(client, message);
        }
    }

    public static void send(ZappoTVController2.MessageType type, Object payload, int value) {
        postMessage(type, payload, value);
    }

    /**
     * A RemoteException means the client's Messenger can no longer receive. The client is
     * unregistered so later posts do not fail on it again.
     */
    private static void deliver(Messenger client, Message message) {
        try {
            client.send(message);
        } catch (RemoteException e) {
            clients.remove(client);
        }
    }

    /** Fetches the renderer's session again, off the main thread, so a newly registered renderer unlocks. */
    private static void refreshSession(final String udn) {
        new Thread("ServiceController | Session") {
            @Override
            public void run() {
                // An unknown UDN skips the directory call, but listeners are still told that the
                // list changed.
                RendererEntry<String, DeviceMessage, MediaSession> known = DlnaController.getDevices().get(udn);
                if (known != null) {
                    DeviceDetails model = known.device.getDescriptor().getModelDetails();
                    RegistrationResponse<MediaSession, DirectoryClient.Status> session =
                            DirectoryClient.getDeviceSDK(model.name, model.description, DEFAULT, udn);
                    // Only an OK status replaces the entry: the device stays and its session
                    // becomes the fresh one. Otherwise the old entry is kept.
                    if (session.status == DirectoryClient.Status.OK) {
                        DlnaController.getDevices().put(udn, new RendererEntry<String, DeviceMessage, MediaSession>(known.device, session.data));
                    }
                }
                DlnaController.notifyRendererChanged();
            }
        }.start();
    }

    /** Routes what the clients send: -1 register, -2 unregister, -8 AirPlay password, else OutboundMessage. */
    private final class IncomingHandler extends Handler {
        IncomingHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            try {
                // The negative codes lie outside OutboundMessage's ordinals, which start at 0, so
                // they are tested first.
                switch (msg.what) {
                    case -1:
                        // Each registration overwrites the app key and test URL for all clients. A
                        // replyTo that is already listed is not added twice.
                        DEFAULT = data.getString("ZappoAppKey");
                        testMediaUri = data.getString("TestUrl");
                        if (msg.replyTo != null && !clients.contains(msg.replyTo)) {
                            clients.add(msg.replyTo);
                        }
                        // The new client gets the current renderer list and playback state at
                        // once.
                        DlnaController.notifyRendererChanged();
                        BRecv.notifyAllState();
                        return;
                    case -2:
                        clients.remove(msg.replyTo);
                        return;
                    case -8:
                        AirPlay.credentials = data.getString("pass");
                        return;
                    default:
                        break;
                }
                // An ordinal past the end of the enum gives null, and the message is ignored.
                ServiceMessages.OutboundMessage type = ServiceMessages.OutboundMessage.fromOrdinal(msg.what);
                if (type == null) {
                    return;
                }
                switch (type) {
                    case MSG_RENDERER_SELECT:
                        DlnaController.switchDevice(data.getString("udn"));
                        break;
                    case MSG_RENDERER_RESCAN:
                        DlnaController.performDeviceSearch();
                        break;
                    case MSG_UPDATE_RENDERER_REGISTRATION_STATUS:
                        refreshSession(data.getString("udn"));
                        break;
                    case MSG_PLAYBACK_WATCH:
                        List<DidlItem> items = new ArrayList<DidlItem>();
                        // The payload is the serialised list of media items; each becomes a
                        // DidlItem before BRecv takes the playlist along with arg1.
                        for (ZappoTVMediaItem item : (List<ZappoTVMediaItem>) NetUtils.getObject(msg)) {
                            items.add(new DidlItem(item));
                        }
                        BRecv.watchPlaylist(items, msg.arg1, "client");
                        break;
                    case MSG_PLAYBACK_TEST:
                        BRecv.playTestItem();
                        break;
                    case MSG_PLAYBACK_PLAY:
                    case MSG_PLAYBACK_PAUSE:
                        BRecv.dispatcher.addTask(new PauseTask(), "ServiceController");
                        break;
                    case MSG_PLAYBACK_STOP:
                        BRecv.dispatcher.addTask(new StopTask(), "ServiceController");
                        break;
                    case MSG_PLAYBACK_PREV:
                        BRecv.previous();
                        break;
                    case MSG_PLAYBACK_NEXT:
                        BRecv.next();
                        break;
                    case MSG_PLAYBACK_SEEK:
                        // The position arrives as the int in arg1, and MediaUtils.formatTime turns
                        // it into the Seek target.
                        BRecv.dispatcher.addTask(new SeekTask(MediaUtils.formatTime(msg.arg1)), "ServiceController");
                        break;
                    case MSG_PLAYBACK_SET_VOLUME:
                        BRecv.dispatcher.addTask(new VolumeTask(msg.arg1), "ServiceController");
                        break;
                    case MSG_PLAYBACK_SET_MUTE:
                        // An arg1 of 1 mutes; any other value unmutes.
                        BRecv.dispatcher.addTask(new MuteTask(msg.arg1 == 1), "ServiceController");
                        break;
                    case MSG_PLAYBACK_SET_MODE:
                        BRecv.setLoopMode((BRecv.LoopMode) NetUtils.getObject(msg));
                        break;
                }
            } catch (Exception e) {
                // Any exception from a message is logged with its code, so the handler keeps
                // serving later messages.
                XmlUtils.getLogger(logClass).error("handleMessage " + msg.what, e);
            }
        }
    }
}
