package com.dortelix.sdk.dlna;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dortelix.sdk.ZappoTVMediaItem;
import com.dortelix.sdk.ui.UIBackend;

import java.util.List;

/**
 * The renderer picker behind the cast button: lists the renderers, then watches the items on the
 * one picked and opens the controls overlay.
 */
public final class RendererPicker {
    private static List<ZappoTVMediaItem> pendingItems = null;
    private static AlertDialog dialog = null;

    private RendererPicker() {}

    /** Keeps the items and opens the picker (UIBackend as DEVICE_CHOOSER). */
    public static void show(Context context, List<ZappoTVMediaItem> items) {
        pendingItems = items;
        UIBackend.start(context, UIBackend.ElementKind.DEVICE_CHOOSER);
    }

    /** Shows the picker in the activity; cancelling calls the listener. */
    public static void show(final Activity activity, DialogInterface.OnCancelListener onCancel) {
        final List<AudioControl> renderers = ZappoTVController2.getInstance().getRenderers();
        // The device test's rows: the name, and a lock on renderers that must be registered first.
        dialog = new AlertDialog.Builder(activity)
                .setAdapter(new DeviceTestDialogs.DeviceAdapter(activity, renderers), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        AudioControl picked = renderers.get(which);
                        List<ZappoTVMediaItem> items = pendingItems;
                        pendingItems = null;
                        if (!picked.isLive()) {
                            UIBackend.startRegistration(activity, picked.uuid, picked.baseName);
                        } else if (items != null) {
                            MediaUtils.queueItems(items, 0, picked.uuid, null);
                            UIBackend.start(activity, UIBackend.ElementKind.CONTROLS_OVERLAY);
                        } else {
                            ZappoTVController2.getInstance().selectRenderer(picked.uuid);
                        }
                        activity.finish();
                    }
                })
                .setOnCancelListener(onCancel)
                .create();
        dialog.show();
    }

    public static void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
