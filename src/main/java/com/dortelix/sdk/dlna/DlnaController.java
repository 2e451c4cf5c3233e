/*
 * Runs a DLNA/UPnP control point on its own thread. run() builds the control point, feeds known
 * and newly discovered renderers to a listener, and starts a search. Renderers sit in a static UDN
 * registry. switchDevice and setCurrentDevice select one and cache its AVTransport and
 * RenderingControl services, which the static command methods use. Each command submits an
 * asynchronous request whose callbacks update the shared BRecv state and notify a task object.
 * Errors usually go to handleFailure, which sleeps and reissues the same command with a smaller
 * retry count.
 */
package com.dortelix.sdk.dlna;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;

public class DlnaController extends Thread{

    /**
     * Public and static so the static command methods reach the control point run() builds; it
     * stays null until run() has created it.
     */
    public static ControlPoint controlPoint;

    Context context;
    /**
     * Receives discovery events: run() passes it each device discovery already holds, then
     * registers it for later ones.
     */
    private RendererDiscoveryListener deviceSink = new RendererDiscoveryListener();
    /**
     * Written inside createHandler and read by release(); volatile so release sees the latest
     * value across threads.
     */
    private volatile BroadcastReceiver networkReceiver;

    /**
     * Renderers keyed by UDN. addDevice and removeDevice keep one entry per key and send the list
     * message with delta 1 or -1.
     */
    private static DeviceRegistry<String, RendererEntry<String, DeviceMessage, MediaSession>> devices = new DeviceRegistry<String, RendererEntry<String, DeviceMessage, MediaSession>>();
    /**
     * Only exposed by getPendingDevices and emptied by clearState; no method here adds to it.
     */
    private static DeviceRegistry<String, RendererEntry<String, DeviceMessage, MediaSession>> pendingDevices = new DeviceRegistry<String, RendererEntry<String, DeviceMessage, MediaSession>>();

    /**
     * The selected renderer entry or null; setCurrentDevice is its only writer.
     */
    private static RendererEntry<String, DeviceMessage, MediaSession> currentDevice;

    /**
     * Cached in setCurrentDevice from the selected device; transport URI, play, pause, stop, seek
     * and the three polls are sent to it.
     */
    private static ServiceRef avTransportService;
    /**
     * Cached alongside avTransportService; the volume and mute requests go to it.
     */
    private static ServiceRef renderingControlService;
    /**
     * Copied from the selected session's getSticky(). It picks the URI form in sendSetAvTransport
     * and decides whether stopPlayback clears proxy connections.
     */
    private static boolean useProxy = false;
    private static final Class<?> logClass = DlnaController.class;
    /**
     * Given by setProxyServer; stopPlayback clears its connections when it is set.
     */
    private static ProxyServer proxyServer = null;

    /**
     * Copied from the session's InitWithMP4 permission on selection and cleared once the init
     * request completes, so the mp4init step runs at most once per selection.
     */
    private static boolean initWithMp4 = false;

    /**
     * Only stores the context; the control point exists only after run() has executed on this
     * thread.
     */
    public DlnaController(Context context) {
        this.context = context;
        // Setting a proxy server before construction is lost, so setProxyServer must be called
        // after the instance exists.
        proxyServer = null;
    }

    /**
     * Shuts down the control point and unregisters its connectivity receiver before interrupting
     * this thread, then stops progress reporting.
     */
    public final void release() {
        if (controlPoint != null) {
            controlPoint.shutdown();
        }
        // networkReceiver is set only when createHandler ran with skipReceiver false, hence the
        // null check before unregistering.
        if (networkReceiver != null) {
            context.unregisterReceiver(networkReceiver);
        }
        this.interrupt();
        SearchProgress.stop();
    }

    public static void setProxyServer(ProxyServer server) {
        proxyServer = server;
    }

    @Override
    public void run() {
        try {
            Looper.prepare();
            final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The anonymous subclass gives each session a ConnectivityReceiver built from the
            // transport and both system managers. Unless skipReceiver is set, that receiver's
            // broadcast receiver is also registered for connectivity changes and kept for
            // release().
            controlPoint = new ControlPointBase(new SsdpTransport(wifiManager), new DiscoveryListener[0]) {

                @Override
                protected final NetworkHandler createHandler(Session session) {
                    ConnectivityReceiver receiver = new ConnectivityReceiver(this.transport, session, wifiManager, connectivityManager);
                    if (!ArrayUtils.skipReceiver) {
                        DlnaController.isSupported();
                        DlnaController.this.networkReceiver = receiver.getReceiver();
                        DlnaController.this.context.registerReceiver(DlnaController.this.networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                    }
                    return receiver;
                }
            };
            // Devices discovery already holds are passed to the sink before it is added as a
            // listener, which only covers later arrivals.
            for (DeviceMessage launched : controlPoint.getDiscovery().getDevices()) {
                this.deviceSink.handleDeviceAdded(launched);
            }
            controlPoint.getDiscovery().addListener(this.deviceSink);
            performDeviceSearch();
        } catch (Exception e) {
            System.err.println("Exception occured: " + e);
            System.exit(1);
        }
    }

    /**
     * Does nothing on the network until run() has created controlPoint. SearchProgress.finish runs in
     * every case, and a NullPointerException from it is ignored.
     */
    public static void performDeviceSearch() {
        XmlUtils.getLogger(logClass).info("performDeviceSearch");
        try {
            if (controlPoint != null) {
                controlPoint.getRequests().refresh();
            }
        } catch (Exception ex) {
            XmlUtils.getLogger(logClass).info("performDeviceSearchError " + ex.toString());
        } finally {
            try {
                SearchProgress.finish();
            } catch (NullPointerException ignore) {}
        }
    }

    protected static boolean isSupported() {
        return true;
    }

    /**
     * Returns true only when a registration with the given UDN exists and becomes current. A null
     * or unknown UDN clears the current device and returns false.
     */
    private static boolean selectDevice(String selectedUDN) {
        boolean selected;
        if (selectedUDN == null) {
            selected = setCurrentDevice(null);
        } else {
            // The scan holds the registry's monitor; on a match, setCurrentDevice runs while it is
            // still held.
            synchronized (DlnaController.devices) {
                Iterator<RendererEntry<String, DeviceMessage, MediaSession>> iterator = DlnaController.devices.values().iterator();
                while (iterator.hasNext()) {
                    RendererEntry<String, DeviceMessage, MediaSession> curRegistration = iterator.next();
                    if (selectedUDN.equals(curRegistration.device.getIdentity().udn.value)) {
                        // The AirPlay selection is cleared before the registration becomes current.
                        // switchDevice sets it again afterwards.
                        AirPlay.setSelected(null);
                        return setCurrentDevice(curRegistration);
                    }
                }
            }
            selected = setCurrentDevice(null);
        }
        return selected;
    }

    /**
     * Returns false only for null. Passing the entry that is already current returns true and
     * changes nothing. Passing null always clears again, even when nothing is selected, so
     * BRecv.reset and the renderer message run each time.
     */
    public static boolean setCurrentDevice(RendererEntry<String, DeviceMessage, MediaSession> registration) {
        XmlUtils.getLogger(logClass).info("Current device: " + registration);
        boolean selected = true;
        if (registration == null || currentDevice != registration) {
            currentDevice = registration;
            notifyCurrentRenderer();
            final ServiceType type = new ServiceType("AVTransport");
            ServiceType rctype = new ServiceType("RenderingControl");
            if (registration != null) {
                // For a newly selected entry, the two services are cached and the proxy and
                // InitWithMP4 flags copied from the session. Volume and mute are then requested
                // with 5 retries each, which fills BRecv asynchronously.
                BRecv.setDeviceSelected(false);
                avTransportService = registration.device.findService(type);
                renderingControlService = registration.device.findService(rctype);
                useProxy = registration.session.getSticky();
                getVolume(5);
                getMute(5, null);
                initWithMp4 = registration.session.isAllowed("InitWithMP4");
            } else {
                selected = false;
                BRecv.reset();
            }
        }
        return selected;
    }

    public static RendererEntry<String, DeviceMessage, MediaSession> getCurrentDevice() {
        return currentDevice;
    }

    /**
     * Returns the empty string when no device is current or the title lookup throws, since any
     * exception is swallowed.
     */
    public static String getDeviceName() {
        String deviceName = "";
        try {
            deviceName = currentDevice.session.getTitle();
        } catch (Exception e) {
        }
        return deviceName;
    }

    /**
     * index is the playlist position to load. With no current device it only marks the sequence
     * failed. Otherwise the chain, with or without the init request, ends in sendSetAvTransport,
     * which calls sequence.onTransportUriSet on success.
     */
    public static void setTransportUri(final int index, final int retries, final PlaybackSequence sequence) {
        if (currentDevice == null) {
            sequence.failed = true;
            return;
        }
        if (DlnaController.initWithMp4) {
            final Action action = Action.SetAVTransport;
            // Renderers flagged InitWithMP4 first get the mp4init.mp4 resource, then the real item
            controlPoint.getRequests().submit(new AvTransportRequest(avTransportService, String.format("http://%1$s:%2$s/%3$s", Scanner.getLocalIp(), ProxyServer.port, "mp4init.mp4"), "") {
                @Override
                public final void onSuccess(Response response) {
                    super.onSuccess(response);
                    complete();
                }

                @Override
                public final void onError(ErrorResponse error, String reason) {
                    // initWithMp4 is cleared only in complete(), so a failed init request goes
                    // through handleFailure back into setTransportUri and sends mp4init again.
                    if (!RendererProfiles.isFlagSet("Ignore500")) {
                        DlnaController.handleFailure(action, retries, reason, index, sequence);
                    } else {
                        try {
                            // If building the full message throws NullPointerException, for
                            // instance with a null error, only the reason is logged; either way
                            // the step counts as done.
                            XmlUtils.getLogger(DlnaController.logClass).warn("Reason full: " + error.describe() + " " + reason);
                        } catch (NullPointerException e) {
                            XmlUtils.getLogger(DlnaController.logClass).warn("Reason mini: " + reason);
                        }
                        complete();
                    }
                }

                private void complete() {
                    // Cleared before the real item is sent, so retries and later loads skip the
                    // init step until a new selection sets it again.
                    DlnaController.initWithMp4 = false;
                    DlnaController.sendSetAvTransport(index, retries, sequence);
                }
            });
            return;
        }
        sendSetAvTransport(index, retries, sequence);
    }

    /**
     * Resolves the playlist item at index, records it and the position in BRecv, announces it,
     * then sends its URI and DIDL metadata to the renderer.
     */
    private static void sendSetAvTransport(final int index, final int retries, final PlaybackSequence sequence) {
        final Action action = Action.SetAVTransport;
        List<DidlItem> items = BRecv.getPlaylist();
        DidlItem item;
        // index must not be negative. A missing playlist or an index past the end falls back to a
        // default item, so a request is still sent; e.g. index 3 with a 3-item list uses the
        // default.
        if (items != null && index < items.size()) {
            item = new DidlItem(items.get(index));
        } else {
            item = MediaUtils.createDefaultItem();
            XmlUtils.getLogger(logClass).debug("Emergency stop item");
        }
        XmlUtils.getLogger(logClass).info("Action: " + action + " " + item.getMediaType());
        String uri = BRecv.resolveUriWithCheck(item, useProxy, currentDevice);
        item.setURI(uri);
        BRecv.setCurrentItem(item);
        BRecv.setPosition(index);
        // Metadata already stored on the item is used first; getMetadataForPlayback is the
        // fallback when none is stored.
        String metadata = BRecv.getCurrentItem().getMetadata();
        if (metadata == null) {
            metadata = BRecv.getCurrentItem().getMetadataForPlayback();
        }
        XmlUtils.getLogger(logClass).info("SetAVTransport: " + uri + "; Metadata:\n" + metadata);
        // Listeners hear of the new item before the renderer has accepted it.
        BRecv.notifyCurrentItem();
        controlPoint.getRequests().submit(new AvTransportRequest(avTransportService, uri, metadata) {
            @Override
            public final void onSuccess(Response response) {
                super.onSuccess(response);
                complete();
            }

            @Override
            public final void onError(ErrorResponse error, String reason) {
                // Without Ignore500, handleFailure retries setTransportUri with the same index, so
                // a pending mp4init step would run again before the item.
                if (!RendererProfiles.isFlagSet("Ignore500")) {
                    DlnaController.handleFailure(action, retries, reason, index, sequence);
                } else {
                    try {
                        XmlUtils.getLogger(DlnaController.logClass).warn("Reason full: " + error.describe() + " " + reason);
                    } catch (NullPointerException e) {
                        XmlUtils.getLogger(DlnaController.logClass).warn("Reason mini: " + reason);
                    }
                    complete();
                }
            }

            private void complete() {
                XmlUtils.getLogger(DlnaController.logClass).info(String.valueOf(action) + ": success!");
                sequence.onTransportUriSet();
            }
        });
    }

    /**
     * Sends Play with the argument "1". Success, or an error ignored under Ignore500, calls onPlay
     * then onComplete. Other errors go to handleFailure with this callback.
     */
    public static void play(final int retries, final RendererTask callback) {
        final Action action = Action.Play;
        XmlUtils.getLogger(logClass).info("Action: " + action);
        // Submitted straight to the control point, not through executeTask, so a null controlPoint
        // throws here rather than setting dispatcher.aborted.
        controlPoint.getRequests().submit(new PlayRequest(avTransportService, "1") {
            @Override
            public final void onSuccess(Response response) {
                super.onSuccess(response);
                complete();
            }

            @Override
            public final void onError(ErrorResponse error, String reason) {
                if (!RendererProfiles.isFlagSet("Ignore500")) {
                    DlnaController.handleFailure(action, retries, reason, 0L, callback);
                } else {
                    try {
                        XmlUtils.getLogger(DlnaController.logClass).warn("Reason full: " + error.describe() + " " + reason);
                    } catch (NullPointerException e) {
                        XmlUtils.getLogger(DlnaController.logClass).warn("Reason mini: " + reason);
                    }
                    complete();
                }
            }

            private void complete() {
                XmlUtils.getLogger(DlnaController.logClass).info(String.valueOf(action) + ": success!");
                callback.onPlay();
                callback.onComplete();
            }
        });
    }

    /**
     * Same flow as play. A completed pause only calls onComplete, and retries need the callback to
     * be a PauseTask.
     */
    public static void pause(final int retries, final PauseTask callback) {
        final Action action = Action.Pause;
        XmlUtils.getLogger(logClass).info("Action: " + action);
        controlPoint.getRequests().submit(new PauseRequest(avTransportService) {
            @Override
            public final void onSuccess(Response response) {
                super.onSuccess(response);
                complete();
            }

            @Override
            public final void onError(ErrorResponse error, String reason) {
                if (!RendererProfiles.isFlagSet("Ignore500")) {
                    DlnaController.handleFailure(action, retries, reason, 0L, callback);
                } else {
                    try {
                        XmlUtils.getLogger(DlnaController.logClass).warn("Reason full: " + error.describe() + " " + reason);
                    } catch (NullPointerException e) {
                        XmlUtils.getLogger(DlnaController.logClass).warn("Reason mini: " + reason);
                    }
                    complete();
                }
            }

            private void complete() {
                XmlUtils.getLogger(DlnaController.logClass).info(String.valueOf(action) + ": success!");
                callback.onComplete();
            }
        });
    }

    /**
     * Sends the transport-URI request with an empty URI and metadata. There is no retry: an error
     * is only logged. callback may be null, in which case success is only logged.
     */
    public static void reset(final RendererTask callback) {
        final Action action = Action.Reset;
        XmlUtils.getLogger(logClass).info("Action: " + action);
        controlPoint.getRequests().submit(new AvTransportRequest(avTransportService, "", "") {
            @Override
            public final void onSuccess(Response response) {
                super.onSuccess(response);
                XmlUtils.getLogger(DlnaController.logClass).info(String.valueOf(action) + ": success!");
                if (callback != null) {
                    callback.onReset();
                }
            }

            @Override
            public final void onError(ErrorResponse error, String reason) {
                XmlUtils.getLogger(DlnaController.logClass).info(String.valueOf(action) + ": fail! Reason: " + reason);
            }
        });
    }

    public static void stopPlayback(final int retries, final RendererTask callback) {
        final Action action = Action.Stop;
        XmlUtils.getLogger(logClass).info("Action: " + action);
        // When the session asks for the proxy or it was in use, open connections are cleared and
        // proxyActive reset before Stop is sent.
        if (useProxy || BRecv.proxyActive) {
            if (proxyServer != null) {
                proxyServer.clearConnections();
            }
            BRecv.proxyActive = false;
        }
        // Goes through executeTask, so a failed submission sets dispatcher.aborted instead of
        // throwing.
        executeTask(new StopRequest(avTransportService) {
            @Override
            public final void onSuccess(Response response) {
                super.onSuccess(response);
                complete();
            }

            @Override
            public final void onError(ErrorResponse error, String reason) {
                if (!RendererProfiles.isFlagSet("Ignore500")) {
                    DlnaController.handleFailure(action, retries, reason, 0L, callback);
                } else {
                    try {
                        XmlUtils.getLogger(DlnaController.logClass).warn("Reason full: " + error.describe() + " " + reason);
                    } catch (NullPointerException e) {
                        XmlUtils.getLogger(DlnaController.logClass).warn("Reason mini: " + reason);
                    }
                    complete();
                }
            }

            private void complete() {
                XmlUtils.getLogger(DlnaController.logClass).info(String.valueOf(action) + ": success!");
                // callback must not be null here; unlike reset, it is called unchecked.
                callback.onStop();
            }
        }, action);
    }

    /**
     * Seeks in REL_TIME mode to the given time string. Both success and error end with
     * onSeekFinished, so a seek is never retried and the caller cannot tell the outcomes apart.
     */
    public static void seekTo(String time, final SeekTask callback) {
        final Action action = Action.Seek;
        XmlUtils.getLogger(logClass).info("Action: " + action);
        executeTask(new SeekRequest(avTransportService, SeekMode.REL_TIME, time) {
            @Override
            public final void onSuccess(Response response) {
                super.onSuccess(response);
                XmlUtils.getLogger(DlnaController.logClass).info(String.valueOf(action) + ": success!");
                callback.onSeekFinished();
            }

            @Override
            public final void onError(ErrorResponse error, String reason) {
                callback.onSeekFinished();
            }
        }, action);
    }

    public static void changeVolume(long value, final int retries, final VolumeTask callback) {
        final Action action = Action.ChangeVolume;
        XmlUtils.getLogger(logClass).info("Action: " + action);
        // Renderers flagged VolumeZeroFail get volume 1 instead of 0
        if (currentDevice != null && value == 0 && currentDevice.session.isAllowed("VolumeZeroFail")) {
            value = 1;
        }
        // finalValue carries the adjusted level into the callbacks and handleFailure, so a retry
        // resends the same level. E.g. 0 on a VolumeZeroFail renderer is sent, stored and retried
        // as 1.
        final long finalValue = value;
        executeTask(new VolumeRequest(renderingControlService, value) {
            @Override
            public final void onSuccess(Response response) {
                super.onSuccess(response);
                XmlUtils.getLogger(DlnaController.logClass).info(String.valueOf(action) + ": success!");
                BRecv.setVolume((int) finalValue);
                callback.onVolumeChanged();
            }

            @Override
            public final void onError(ErrorResponse error, String reason) {
                // Unlike the transport commands, errors here always go to handleFailure; Ignore500
                // is not checked.
                DlnaController.handleFailure(action, retries, reason, finalValue, callback);
            }
        }, action);
    }

    /**
     * Reads the renderer volume into BRecv; setCurrentDevice calls it with 5 retries. With no
     * callback, a final failure is only logged.
     */
    private static void getVolume(final int retries) {
        final Action action = Action.GetVolume;
        XmlUtils.getLogger(logClass).info("Action: " + action);
        executeTask(new GetVolumeRequest(renderingControlService) {
            @Override
            public final void onVolume(int value) {
                BRecv.setVolume(value);
                XmlUtils.getLogger(DlnaController.logClass).info("volume: " + value);
            }

            @Override
            public final void onError(ErrorResponse error, String reason) {
                DlnaController.handleFailure(action, retries, reason, 0L, null);
            }
        }, action);
    }

    /**
     * callback may be null, as from setCurrentDevice; onMuteRead is only called when it is
     * present.
     */
    public static void getMute(final int retries, final RendererTask callback) {
        final Action action = Action.GetMute;
        XmlUtils.getLogger(logClass).info("Action: " + action);
        executeTask(new GetMuteRequest(renderingControlService) {
            @Override
            public final void onMuteState(boolean muted) {
                BRecv.setMuted(muted);
                if (callback != null) {
                    callback.onMuteRead();
                }
            }

            @Override
            public final void onError(ErrorResponse error, String reason) {
                DlnaController.handleFailure(action, retries, reason, 0L, callback);
            }
        }, action);
    }

    /**
     * The requested state goes to BRecv only after the renderer accepts it.
     */
    public static void mute(final boolean mute, final int retries, final MuteCommand callback) {
        final Action action = Action.Mute;
        XmlUtils.getLogger(logClass).info("Action: " + action);
        executeTask(new MuteRequest(renderingControlService, mute) {
            @Override
            public final void onSuccess(Response response) {
                super.onSuccess(response);
                XmlUtils.getLogger(DlnaController.logClass).info(String.valueOf(action) + ": success!");
                BRecv.setMuted(mute);
                callback.onMuteChanged();
            }

            @Override
            public final void onError(ErrorResponse error, String reason) {
                // The boolean travels through handleFailure as 1 or 0 and is turned back with
                // value > 0 on retry.
                DlnaController.handleFailure(action, retries, reason, mute ? 1 : 0, callback);
            }
        }, action);
    }

    /**
     * Polls the renderer's position and folds it into BRecv: current time, item URI and metadata,
     * duration, timing fields and the ended mark. callback.onPositionInfo runs after every
     * successful reply.
     */
    public static void getPositionInfo(final int retries, final PollTask callback) {
        executeTask(new PositionInfoRequest(avTransportService) {
            @Override public final void onPositionInfo(PositionResult result) {
                // Any NullPointerException in the update is logged and swallowed, so the callback
                // below still runs.
                try {
                    BRecv.setCurrentTime(result.currentTime);
                    String metadata = result.metadata;
                    DidlItem current_metadata = BRecv.getCurrentItem();
                    // With no current item, a new one is built from the reported metadata.
                    if (current_metadata == null) {
                        current_metadata = new DidlItem("");
                        current_metadata.parseMetadata(metadata);
                    }
                    int durationBefore = current_metadata.getDuration();
                    current_metadata.setDuration(MediaUtils.parseTime(result.duration));
                    RendererEntry<String, DeviceMessage, MediaSession> device = DlnaController.getCurrentDevice();
                    // Renderers with UseGetMediaInfoMetadata skip the URI and metadata update
                    // here, leaving it to getMediaInfo.
                    if (device == null || !device.session.isAllowed("UseGetMediaInfoMetadata")) {
                        String uri = result.uri;
                        if (uri != null) {
                            current_metadata.setURI(URLDecoder.decode(uri.replaceFirst(String.format("http://%1$s:\\d*/", Scanner.getLocalIp()), "/")));
                        }
                        String metadata_current = current_metadata.getMetadata();
                        // Reparses and notifies when the reported metadata differs from the stored
                        // metadata, or none is stored, or when the duration just changed.
                        if ((metadata != null && (metadata_current == null || (metadata_current != null && !metadata_current.equals(metadata)))) || durationBefore != current_metadata.getDuration()) {
                            current_metadata.parseMetadata(metadata);
                            BRecv.notifyCurrentItem();
                        }
                    }
                    BRecv.setCurrentItem(current_metadata);
                    // startTime receives the total length and elapsedTime the seconds remaining.
                    // E.g. total 300 and elapsed 120 give 300 and 180.
                    BRecv.startTime = result.getTotalSeconds();
                    BRecv.elapsedTime = result.getTotalSeconds() - result.getElapsedSeconds();
                    long durationSeconds = result.getTotalSeconds();
                    long currentTime = result.getElapsedSeconds();
                    // Sets ended within 2 seconds of a known length. E.g. 298 of 300 sets it;
                    // getTransportInfo turns this into end of playback once the renderer reports
                    // STOPPED.
                    if (durationSeconds > 0 && currentTime > 0 && currentTime >= durationSeconds - 2) {
                        BRecv.ended = true;
                    }
                } catch (NullPointerException e) {
                    XmlUtils.getLogger(logClass).info("^! NPE in pi: " + e.getMessage());
                }
                callback.onPositionInfo();
            }

            @Override
            public final void onError(ErrorResponse error, String reason) {
                DlnaController.handleFailure(Action.PositionInfo, retries, reason, 0L, callback);
            }
        }, Action.PositionInfo);
    }

    public static void getTransportInfo(final int retries, final PollTask callback) {
        executeTask(new TransportInfoRequest(avTransportService) {
            @Override
            public final void onTransportInfo(TransportInfoResult result) {
                try {
                    // End of playback is reported only when STOPPED comes after the ended mark.
                    // The timing fields then return to -1 and the mark is cleared, so it fires
                    // once per item.
                    if (result.transportState != null && result.transportState == TransportState.STOPPED && BRecv.ended) {
                        BRecv.notifyEndOfPlayback();
                        BRecv.startTime = -1;
                        BRecv.elapsedTime = -1;
                        BRecv.ended = false;
                    }
                    BRecv.setTransportState(result.transportState);
                    BRecv.setTransportStatus(result.transportStatus);
                } catch (NullPointerException e) {
                    XmlUtils.getLogger(DlnaController.logClass).info("^! NPE in ti: " + e.getMessage());
                }
                callback.onTransportInfo();
            }

            @Override
            public final void onError(ErrorResponse error, String reason) {
                DlnaController.handleFailure(Action.TransportInfo, retries, reason, 0L, callback);
            }
        }, Action.TransportInfo);
    }

    public static void getMediaInfo(final int retries, final PollTask callback) {
        final Action action = Action.MediaInfo;
        // Applies the same URI and metadata update as getPositionInfo, without the duration check.
        // Unlike the other polls, a reply ends with callback.stopPolling.
        executeTask(new MediaInfoRequest(avTransportService) {
            @Override
            public final void onMediaInfo(MediaInfoResult result) {
                try {
                    String metadata = result.metadata;
                    DidlItem current_metadata = BRecv.getCurrentItem();
                    if (current_metadata == null) {
                        current_metadata = new DidlItem("");
                        current_metadata.parseMetadata(metadata);
                    }
                    String uri = result.uri;
                    if (uri != null) {
                        current_metadata.setURI(URLDecoder.decode(uri.replaceFirst(String.format("http://%1$s:\\d*/", Scanner.getLocalIp()), "/")));
                    }
                    String metadata_current = current_metadata.getMetadata();
                    if (metadata != null && (metadata_current == null || (metadata_current != null && !metadata_current.equals(metadata)))) {
                        current_metadata.parseMetadata(metadata);
                        BRecv.notifyCurrentItem();
                    }
                    BRecv.setCurrentItem(current_metadata);
                } catch (NullPointerException e) {
                    XmlUtils.getLogger(DlnaController.logClass).info("^! NPE in mi: " + e.getMessage());
                }
                callback.stopPolling();
            }

            @Override
            public final void onError(ErrorResponse error, String reason) {
                DlnaController.handleFailure(action, retries, reason, 0L, callback);
            }
        }, action);
    }

    /**
     * A null task or any exception on submission, including a null controlPoint, becomes
     * BRecv.dispatcher.aborted = true rather than a thrown error.
     */
    private static void executeTask(ExecutionTask task, Action action) {
        // Only retryable actions are logged here, so the three polls stay out of the log.
        if (action.isRetryable()) {
            XmlUtils.getLogger(logClass).info("Action: " + action);
        }
        if (task != null) {
            try {
                controlPoint.getRequests().submit(task);
            } catch (Exception ex) {
                XmlUtils.getLogger(logClass).info("Task execution failed: " + action);
                BRecv.dispatcher.aborted = true;
            }
        } else {
            XmlUtils.getLogger(logClass).info("Task is null: " + action);
            BRecv.dispatcher.aborted = true;
        }
    }

    public static DeviceRegistry<String, RendererEntry<String, DeviceMessage, MediaSession>> getPendingDevices() {
        return pendingDevices;
    }

    public static DeviceRegistry<String, RendererEntry<String, DeviceMessage, MediaSession>> getDevices() {
        return devices;
    }

    /**
     * setCurrentDevice(null) runs first, so BRecv is reset and the renderer message sent before
     * the registries empty. The closing list message then holds only AirPlay entries.
     */
    public static void clearState() {
        setCurrentDevice(null);
        BRecv.setCurrentItem(null);
        BRecv.notifyCurrentItem();
        pendingDevices.clear();
        devices.clear();
        if (controlPoint != null) {
            controlPoint.getDiscovery().stop();
            controlPoint.getDiscovery().clear();
        }
        notifyRendererList(0);
    }

    /**
     * A UDN already present keeps its first registration, and no message is sent.
     */
    public static void addDevice(String udn, RendererEntry<String, DeviceMessage, MediaSession> registration) {
        if (!devices.containsKey(udn)) {
            devices.put(udn, registration);
            notifyRendererList(1);
        }
    }

    public static void noop() {
    }

    /**
     * An unknown UDN changes nothing and sends no message.
     */
    public static void removeDevice(String udn) {
        if (devices.containsKey(udn)) {
            devices.remove(udn);
            notifyRendererList(-1);
        }
    }

    /**
     * Sends the renderer, current-item and list messages in that order, with list delta 0.
     */
    public static void notifyRendererChanged() {
        notifyCurrentRenderer();
        BRecv.notifyCurrentItem();
        notifyRendererList(0);
    }

    /**
     * Falls back to the AirPlay selection when no registration is current. The message carries -1
     * when neither gives an audio control, and 1 otherwise.
     */
    private static void notifyCurrentRenderer() {
        AudioControl audioControl = AudioControl.fromEntry(currentDevice);
        if (audioControl == null) {
            audioControl = AudioControl.fromRoot(AirPlay.getSelected());
        }
        ServiceController.send(ZappoTVController2.MessageType.MSG_UPDATE_RENDERER, audioControl, audioControl == null ? -1 : 1);
    }

    /**
     * The list joins the DLNA registry with every AirPlay entry. delta says how the DLNA count
     * changed: 1 on add, -1 on remove, 0 otherwise.
     */
    public static void notifyRendererList(int delta) {
        ServiceController.send(ZappoTVController2.MessageType.MSG_UPDATE_RENDERER_LIST, AudioControl.listAll(devices, AirPlay.getAll()), delta);
    }

    /**
     * Order matters: BRecv is reset before selection, and AirPlay.setSelected runs after
     * selectDevice, which clears it on a match. Notifications go out last.
     */
    public static void switchDevice(String device) {
        // Every renderer command selects its renderer first: the one already current keeps its
        // state, and nothing is posted again.
        if (device != null && currentDevice != null && device.equals(currentDevice.device.getIdentity().udn.value)) {
            return;
        }
        BRecv.reset();
        // A null or unknown UDN leaves no DLNA device current. AirPlay.setSelected then records
        // the same id, so notifyCurrentRenderer can fall back to an AirPlay entry.
        selectDevice(device);
        AirPlay.setSelected(device);
        notifyRendererChanged();
        BRecv.notifyAllState();
    }

    /**
     * Sleeps 800 ms on the thread that delivered the error, then calls the same command again.
     * E.g. 5 gives attempts with 5, 3, 1 and then -1, which gives up. A cancelled callback stops
     * retrying without marking failure. On giving up, every action except GetVolume and GetMute
     * sets failed on a non-null callback.
     */
    private static void handleFailure(Action action, int retries, String reason, long value, RendererTask callback) {
        if (retries > 0) {
            XmlUtils.getLogger(logClass).info(String.valueOf(action) + ": failed: " + reason + ";" + retries + " tries left");
            SystemClock.sleep(800);
            if (callback == null || !callback.cancelled) {
                // each retry consumes two attempts
                int remaining = retries - 1;
                switch (action) {
                    case SetAVTransport:
                        // For SetAVTransport, value holds the playlist index passed in by
                        // setTransportUri.
                        setTransportUri((int) value, remaining - 1, (PlaybackSequence) callback);
                        break;
                    case Play:
                        play(remaining - 1, callback);
                        break;
                    case Pause:
                        pause(remaining - 1, (PauseTask) callback);
                        break;
                    case Reset:
                        reset(callback);
                        break;
                    case Stop:
                        stopPlayback(remaining - 1, callback);
                        break;
                    case ChangeVolume:
                        changeVolume(value, remaining - 1, (VolumeTask) callback);
                        break;
                    case GetVolume:
                        getVolume(remaining - 1);
                        break;
                    case GetMute:
                        getMute(remaining - 1, callback);
                        break;
                    case Mute:
                        mute(value > 0, remaining - 1, (MuteCommand) callback);
                        break;
                    case PositionInfo:
                        getPositionInfo(remaining - 1, (PollTask) callback);
                        break;
                    case TransportInfo:
                        getTransportInfo(remaining - 1, (PollTask) callback);
                        break;
                    case MediaInfo:
                        getMediaInfo(remaining - 1, (PollTask) callback);
                        break;
                    // Seek has no case here, as seekTo never reports to handleFailure.
                    default:
                        break;
                }
            }
        } else {
            XmlUtils.getLogger(logClass).info(String.valueOf(action) + ": failed: " + reason + ". Too many retries, forferiting");
            switch (action) {
                case GetVolume:
                case GetMute:
                    break;
                default:
                    if (callback != null) {
                        callback.failed = true;
                    }
                    break;
            }
        }
    }

    /**
     * retryable only decides whether executeTask logs the action; handleFailure retries through
     * its own switch whatever the flag says.
     */
    public enum Action {
        SetAVTransport(true),
        Play(true),
        Pause(true),
        Reset(true),
        Stop(true),
        Seek(true),
        ChangeVolume(true),
        GetVolume(true),
        GetMute(true),
        Mute(true),
        PositionInfo(false),
        TransportInfo(false),
        MediaInfo(false),
        BrowseServer(true),
        GetSortCapabilities(true);

        private boolean retryable;

        private Action(boolean retryable) {
            this.retryable = retryable;
        }

        public final boolean isRetryable() {
            return this.retryable;
        }
    }
}
