/*
 * Walks the user through testing a media renderer as a chain of dialogs: a welcome prompt, a
 * device chooser, a spinner while the chosen device starts the test, a question whether playback
 * worked, and then either a registration prompt or a failure dialog with retry and log sending.
 * Each step builds the next dialog itself and passes along the same UIBackend and cancel listener,
 * so cancelling at any step reaches one shared listener. A test attaches a DeviceTestListener to
 * the ZappoTVController2 singleton and then calls controller.test. The listener's updates close
 * the spinner and open the confirmation. Every dialog is given to backend.setDialog before it is
 * shown.
 */
package com.dortelix.sdk.dlna;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortelix.R;
import com.dortelix.sdk.ZappoTVListener;
import com.dortelix.sdk.dlna.ClickDebounce.DialogClickDebounce;
import com.dortelix.sdk.dlna.ClickDebounce.ItemClickDebounce;
import com.dortelix.sdk.ui.UIBackend;

import java.util.List;

/**
 * Contains dialogs for the device test.
 */
public class DeviceTestDialogs {

    /**
     * Shows the first welcome dialog.
     *
     * @param backend      the UI backend to use
     * @param cancelL      the cancellation listener
     * @param testableDevs the devices that can be tested
     */
    public static void showWelcomeDialog(final UIBackend backend,
                                         final DialogInterface.OnCancelListener cancelL,
                                         final List<AudioControl> testableDevs) {
        // "<unset>" stays in the welcome text whenever the package lookup below throws; the
        // exception is only logged, so the dialog still appears.
        CharSequence appName = "<unset>";
        try {
            final PackageManager manager = backend.getPackageManager();
            final PackageInfo info = manager.getPackageInfo(backend.getPackageName(), 0);
            appName = manager.getApplicationLabel(info.applicationInfo);
        } catch (final Exception exc) {
            XmlUtils.getLogger(logTag).error("", exc);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(backend);
        // Wiring cancelL both as the cancel listener and behind the Cancel button means the back
        // key and the button end the flow the same way.
        builder.setOnCancelListener(cancelL);
        builder.setNegativeButton("Cancel", new DialogClickDebounce() {
            @Override
            public final void onDebouncedDialogClick(final DialogInterface dialog) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton("Test", new DialogClickDebounce() {
            @Override
            public final void onDebouncedDialogClick(final DialogInterface dialog) {
                // The chooser is built and shown before this dialog is dismissed; it gets the same
                // cancelL and device list, and dismiss, unlike cancel, does not run cancelL.
                showDeviceChooser(backend, cancelL, testableDevs);
                dialog.dismiss();
            }
        });

        builder.setTitle("Your life just got better!");
        builder.setMessage("We found one or more Internet connected TV(s) on your home network. You can play videos from "
                + appName + " on your Internet connected TV."
        );

        final AlertDialog dialog = builder.create();
        // Each dialog in this class follows this order: build, hand to backend.setDialog, then
        // show.
        backend.setDialog(dialog);
        dialog.show();
    }

    /**
     * Shows the device chooser.
     *
     * @param backend      the UI backend to use
     * @param cancelL      the cancellation listener
     * @param testableDevs the list of devices that should be shown
     */
    public static void showDeviceChooser(final UIBackend backend,
                                         final DialogInterface.OnCancelListener cancelL,
                                         final List<AudioControl> testableDevs) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(backend);
        builder.setOnCancelListener(cancelL);
        builder.setNegativeButton("Cancel", new DialogClickDebounce() {
            @Override
            public final void onDebouncedDialogClick(final DialogInterface dialog) {
                dialog.cancel();
            }
        });

        builder.setTitle("Choose Device to Test:");

        final LayoutInflater inflater = LayoutInflater.from(backend);
        // Inflated without a parent because the view is handed to the builder; the ListView inside
        // is looked up by ztv_mainList and filled from the same testableDevs list that the click
        // listener indexes.
        final View listContainer = inflater.inflate(R.layout.ztv_devicetest, null, false);
        final ListView theList = (ListView) listContainer.findViewById(R.id.ztv_mainList);
        theList.setAdapter(new DeviceAdapter(backend, testableDevs));
        builder.setView(listContainer);
        // The dialog must exist before the click listener is built, because the listener keeps it
        // to dismiss the chooser once a device is picked.
        final AlertDialog dialog = builder.create();
        theList.setOnItemClickListener
                (new DeviceItemClickListener(backend, cancelL, dialog, testableDevs));
        backend.setDialog(dialog);
        dialog.show();
    }

    /**
     * Asks the user whether the test file has played back successfully.
     *
     * @param backend     the UI backend to use
     * @param cancelL     the listener for negative actions, eg. cancellation
     * @param chosenDevice the device the user has chosen
     */
    public static void showPlayConfirmation(final UIBackend backend,
                                            final DialogInterface.OnCancelListener cancelL,
                                            final AudioControl chosenDevice) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(backend);
        builder.setOnCancelListener(cancelL);

        builder.setNegativeButton("Cancel", new DialogClickDebounce() {
            @Override
            public final void onDebouncedDialogClick(final DialogInterface dialog) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton("YES", new DialogClickDebounce() {
            @Override
            public final void onDebouncedDialogClick(final DialogInterface dialog) {
                // YES and NO both dismiss rather than cancel, so cancelL does not fire when the
                // flow moves on to the registration or failure dialog.
                dialog.dismiss();
                showRegistrationDialog(backend, cancelL, chosenDevice);
            }
        });
        builder.setNeutralButton("NO", new DialogClickDebounce() {
            @Override
            public final void onDebouncedDialogClick(final DialogInterface dialog) {
                dialog.dismiss();
                showPlaybackFailure(backend, cancelL, chosenDevice);
            }
        });

        builder.setMessage(
                "Did this video play correctly on your " + chosenDevice.displayName + "?"
        );
        final AlertDialog dialog = builder.create();
        backend.setDialog(dialog);
        dialog.show();
    }

    /**
     * Shows that the device is ready, or that it needs to be registered.
     *
     * @param backend     the UI backend to use
     * @param cancelL     the listener for negative actions, eg. cancellation
     * @param chosenDevice the device the user has chosen
     */
    public static void showRegistrationDialog(final UIBackend backend,
                                              final DialogInterface.OnCancelListener cancelL,
                                              final AudioControl chosenDevice) {
        // isLive picks one of two forms. A live device gets only a "Done" button and a message
        // that it is configured. Any other device gets "Cancel", "Register" and a prompt to
        // register.
        final boolean already = chosenDevice.isLive();

        final AlertDialog.Builder builder = new AlertDialog.Builder(backend);
        builder.setOnCancelListener(cancelL);

        builder.setNegativeButton((already ? "Done" : "Cancel"), new DialogClickDebounce() {
            @Override
            public final void onDebouncedDialogClick(final DialogInterface dialog) {
                dialog.cancel();
            }
        });
        if (!already) {
            builder.setPositiveButton("Register", new DialogClickDebounce() {
                @Override
                public final void onDebouncedDialogClick(final DialogInterface dialog) {
                    // Cancelling runs cancelL and closes this dialog before registration is
                    // started with the device's uuid and baseName.
                    dialog.cancel();
                    UIBackend.startRegistration(
                            backend.getApplication(),
                            chosenDevice.uuid,
                            chosenDevice.baseName);
                }
            });
        }

        final String msg = (already
                ? "Your " + chosenDevice.displayName + " is properly configured. Enjoy!"
                : "To be able to use the " + chosenDevice.displayName + " from now on to play videos from "
                + NetUtils.getString(backend.getApplicationInfo().labelRes) +
                ", you need to register the " + chosenDevice.displayName + " once. Click here to register your " + chosenDevice.displayName + "."
        );
        builder.setMessage(msg);

        final AlertDialog dialog = builder.create();
        backend.setDialog(dialog);
        dialog.show();
    }

    /**
     * Shows an error dialog that the playback of the file has not worked on the device.
     *
     * @param backend     the UI backend to use
     * @param cancelL     the listener for negative actions, eg. cancellation
     * @param chosenDevice the device the user has chosen
     */
    public static void showPlaybackFailure(final UIBackend backend,
                                           final DialogInterface.OnCancelListener cancelL,
                                           final AudioControl chosenDevice) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(backend);
        builder.setOnCancelListener(cancelL);

        builder.setNegativeButton("Cancel", new DialogClickDebounce() {
            @Override
            public final void onDebouncedDialogClick(final DialogInterface dialog) {
                dialog.cancel();
            }
        });
        builder.setNeutralButton("Test again", new DialogClickDebounce() {
            @Override
            public final void onDebouncedDialogClick(final DialogInterface dialog) {
                // "Test again" repeats the steps of DeviceItemClickListener.onDebouncedItemClick
                // for the same device: a new listener, a new spinner, then a new controller.test
                // call.
                dialog.dismiss();
                // repeat the same test as before
                final DeviceTestListener listener = new DeviceTestListener
                        (backend, cancelL, chosenDevice);
                final ProgressDialog killDialog = new ProgressDialog(backend);
                killDialog.setOnCancelListener(cancelL);
                killDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                        new DialogClickDebounce() {
                            @Override
                            public final void onDebouncedDialogClick(final DialogInterface dialog) {
                                dialog.cancel();
                            }
                        });
                killDialog.setMessage("Waiting for device...");
                killDialog.setIndeterminate(true);
                killDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // Runs whether the spinner is cancelled or dismissed by finishTest, so the
                // controller is stopped and this listener detached on every way out.
                killDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public final void onDismiss(final DialogInterface dialog) {
                        ZappoTVController2.getInstance().removeListener(listener);
                        ZappoTVController2.getInstance().controller.stop();
                    }
                });

                // The listener is registered and given the spinner before test is called, so even
                // an early transport update finds a dialog to dismiss.
                ZappoTVController2.getInstance().addListener(listener);
                listener.setDialog(killDialog);
                backend.setDialog(killDialog);
                killDialog.show();
                ZappoTVController2.getInstance().controller.test(chosenDevice.uuid);
            }
        });
        builder.setPositiveButton("Send log", new DialogClickDebounce() {
            @Override
            public final void onDebouncedDialogClick(final DialogInterface dialog) {
                // Cancel closes the dialog and runs cancelL, and then the log is sent with the
                // device name in its subject and LogSendMode.ML.
                dialog.cancel();
                LogManager.sendLog("SDK: Failed to play test file on: " + chosenDevice.displayName,
                        backend, LogManager.LogSendMode.ML);
            }
        });
        builder.setMessage("Based on our information, your " + chosenDevice.displayName +
                " should be able to play the test video. " +
                "Please send us the diagnostics information so that we can check what might have caused the " +
                "error."
        );

        final AlertDialog dialog = builder.create();
        backend.setDialog(dialog);
        dialog.show();
    }

    /**
     * Reacts to selection of a device by testing.
     */
    static final class DeviceItemClickListener extends ItemClickDebounce {

        /**
         * The context to work in.
         */
        private UIBackend backend;
        /**
         * The listener for cancellations.
         */
        private final DialogInterface.OnCancelListener listener;
        /**
         * This dialog will be hidden when a device is chosen.
         */
        private Dialog dialog;
        /**
         * The devices to show in the chooser.
         */
        private List<AudioControl> devices;


        /**
         * The list must be the same one the chooser's adapter shows, since click positions are
         * used directly as indexes into it.
         */
        public DeviceItemClickListener(final UIBackend context, final DialogInterface.OnCancelListener cancelL,
                                       final Dialog devChooser, final List<AudioControl> showedDeviceList) {
            devices = showedDeviceList;
            listener = cancelL;
            backend = context;
            dialog = devChooser;
        }

        @Override
        public final void onDebouncedItemClick(final int position) {
            // The chooser is dismissed, not cancelled, so cancelL stays unused until the spinner
            // below is cancelled.
            dialog.dismiss();

            // Rows follow list order, so tapping the third row tests devices.get(2).
            final AudioControl chosenDevice = devices.get(position);
            // This local shadows the field of the same name, so the field has to be reached as
            // this.listener in the lines below.
            final DeviceTestListener listener = new DeviceTestListener(backend, this.listener, chosenDevice);
            final ProgressDialog killDialog = new ProgressDialog(backend);
            killDialog.setOnCancelListener(this.listener);
            killDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                    new DialogClickDebounce() {
                        @Override
                        public final void onDebouncedDialogClick(final DialogInterface dialog) {
                            dialog.cancel();
                        }
                    });
            killDialog.setMessage("Waiting for device...");
            killDialog.setIndeterminate(true);
            killDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Runs whether the spinner closes through its Cancel button, through the back key, or
            // through finishTest. In every case the test listener is removed and controller.stop
            // is called.
            killDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public final void onDismiss(final DialogInterface dialog) {
                    ZappoTVController2.getInstance().removeListener(listener);
                    ZappoTVController2.getInstance().controller.stop();
                }
            });

            // Order matters: the listener is attached and holds killDialog before the spinner is
            // shown, and controller.test is called last so that no update can arrive earlier.
            ZappoTVController2.getInstance().addListener(listener);
            listener.setDialog(killDialog);
            backend.setDialog(killDialog);
            killDialog.show();
            ZappoTVController2.getInstance().controller.test(chosenDevice.uuid);
        }
    }

    /**
     * Shows a list of devices.
     */
    static final class DeviceAdapter extends BaseAdapter {

        /**
         * Holds the Activity for inflating rows, plus the device list. The list is shared with the
         * click listener, so both see the same order.
         */
        private Activity context;
        private List<AudioControl> devices;


        public DeviceAdapter(final Activity context, final List<AudioControl> devices) {
            this.context = context;
            this.devices = devices;
        }

        @Override
        public final int getCount() {
            return devices.size();
        }

        private AudioControl getDevice(final int position) {
            return devices.get(position);
        }

        @Override
        public final long getItemId(final int position) {
            // The position doubles as the item id, so ids identify rows only as long as the list
            // order stays fixed.
            return position;
        }

        @Override
        public final Object getItem(final int position) {
            return getDevice(position);
        }

        @Override
        public final View getView(final int position, View convertView, final ViewGroup parent) {
            View rowView = convertView;

            // Android passes back a recycled row when it has one; a new row is inflated only when
            // none is given, and either way both views are refilled below.
            if (rowView == null) {
                rowView = View.inflate(context, R.layout.ztv_devicechooser_listrow, null);
            }

            final AudioControl dev = getDevice(position);
            final TextView text = (TextView) rowView.findViewById(R.id.ztv_name);
            text.setText(dev.displayName);
            final ImageView image = (ImageView) rowView.findViewById(R.id.ztv_image);
            // Live devices show a play icon and all others a lock icon, matching the two forms of
            // showRegistrationDialog.
            image.setImageResource(dev.isLive() ? android.R.drawable.ic_media_play : android.R.drawable.ic_secure);

            return rowView;
        }
    }

    /**
     * Changes the UI according to media renderer state changes.
     */
    static final class DeviceTestListener extends ZappoTVListener {

        /**
         * Keeps what showPlayConfirmation needs once the test ends: the backend, the shared cancel
         * listener and the device under test.
         */
        private UIBackend backend;
        private DialogInterface.OnCancelListener listener;
        private AudioControl device;
        private Dialog dialog;


        public DeviceTestListener(final UIBackend backend, final DialogInterface.OnCancelListener cancelL,
                                  final AudioControl test_device) {
            this.backend = backend;
            listener = cancelL;
            device = test_device;
            // Stays null until setDialog is called; both callers set it before controller.test
            // runs.
            dialog = null;
        }

        public final void setDialog(final Dialog thedialog) {
            dialog = thedialog;
        }

        @Override
        public final void onTransportStateUpdate() {
            // Reads the current state from the singleton controller rather than from the callback,
            // which has no arguments.
            final PlaybackController controller = ZappoTVController2.getInstance().controller;
            final TransportState state = controller.getTransportState();
            // Only PLAYING ends the test here. Every other state leaves the spinner up until an
            // error status or a cancel.
            if (TransportState.PLAYING == state) {
                finishTest();
            }
        }

        @Override
        public final void onTransportStatusUpdate() {
            final PlaybackController controller = ZappoTVController2.getInstance().controller;
            final TransportStatus status = controller.getTransportStatus();
            // An error status also finishes the test and leads to the same YES/NO question, so the
            // user, not this code, decides whether playback worked.
            if (TransportStatus.ERROR_OCCURED == status) {
                finishTest();
            }
        }

        @Override
        public final void onAirPlayPasswordRequested() {
            // Cancelling closes the spinner and runs the shared cancelL. Closing it also fires its
            // dismiss listener, which stops the controller.
            dialog.cancel();
        }

        private void finishTest() {
            // Removing itself first stops further updates from calling finishTest again. The
            // dismiss below then triggers the spinner's dismiss listener, which calls
            // removeListener once more and stops the controller.
            ZappoTVController2.getInstance().removeListener(this);
            dialog.dismiss();
            showPlayConfirmation(backend, listener, device);
        }
    }

    /**
     * The log tag.
     */
    private final static Class<?> logTag = DeviceTestDialogs.class;
}
