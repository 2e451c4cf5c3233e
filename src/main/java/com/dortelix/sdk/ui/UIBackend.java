/*
 * An activity that hosts several SDK UI elements; the element is chosen by the "UIElementType"
 * extra that createIntent fills with an ElementKind ordinal. onCreate picks a theme and then
 * builds the element: a controls overlay, a renderer picker, a password dialog, a registration
 * progress screen or the device test dialogs. Each later lifecycle callback branches on the same
 * kind. The overlay registers with ZappoTVController2 between start and stop and between resume
 * and pause. Registration starts a RegistrationTask on resume and stops it on destroy. The dialog
 * kinds finish the activity when cancelled, and finish dismisses any dialog passed to setDialog.
 */
package com.dortelix.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortelix.R;
import com.dortelix.sdk.dlna.PasswordDialog;
import com.dortelix.sdk.dlna.DeviceTestDialogs;
import com.dortelix.sdk.dlna.RendererPicker;
import com.dortelix.sdk.dlna.ControlsOverlay;
import com.dortelix.sdk.dlna.RegistrationTask;
import com.dortelix.sdk.dlna.Send;
import com.dortelix.sdk.dlna.ZappoTVController2;

public class UIBackend extends Activity {
	
	/**
	 * The intent carries the ordinal, so createIntent and fromOrdinal depend on the declaration
	 * order staying the same.
	 */
	public enum ElementKind {
		CONTROLS_OVERLAY(false),
		DEVICE_CHOOSER(false),
		AIRPLAY_PASSWORD(true),
		DEVICE_REG(false),
		DEVICE_TEST(false);
		
		/**
		 * Only AIRPLAY_PASSWORD sets this. onConfigurationChanged uses it to finish instead of
		 * rebuilding the UI.
		 */
		boolean requiresPassword;
		
		private ElementKind(boolean requiresPassword) {
			this.requiresPassword = requiresPassword;
		}
		
		/**
		 * For example, ordinal 3 gives DEVICE_REG and ordinal 9 gives AIRPLAY_PASSWORD. A missing
		 * extra reads as 0, which gives CONTROLS_OVERLAY.
		 */
		static ElementKind fromOrdinal(int ordinal) {
			for (ElementKind kind: values()) {
				if (ordinal == kind.ordinal()) {
					return kind;
				}
			}
			// unknown ordinal: fall back to a default
			return AIRPLAY_PASSWORD;
		}
	}
	
	private ElementKind elementKind;

	private Send registrationController = null;
	private ControlsOverlay overlay = null;
	
	private Dialog dialog = null;

	@Override
    public void onCreate(Bundle bundle) {
		// Only a fresh launch builds an element. A restored instance takes the else branch and
		// leaves elementKind null.
		if (bundle == null) {
			elementKind = ElementKind.fromOrdinal(getIntent().getIntExtra("UIElementType", 0));
			
			switch (elementKind) {
			case CONTROLS_OVERLAY:
			case DEVICE_REG:
				// setTheme is called before super.onCreate so the theme applies before any view is
				// created.
				setTheme(R.style.ztv_ProgressDialog1);
				break;
			default:
				setTheme(R.style.Theme_Transparent);
			}
			super.onCreate(bundle);
			
			// do the actual work
			switch (elementKind) {
			case CONTROLS_OVERLAY:
				overlay = new ControlsOverlay();
				ZappoTVController2.getInstance();
				// The overlay needs its activity set before setupViews can inflate anything.
				overlay.activity = this;
				overlay.setupViews();
				overlay.updateProgressBarState(true);
				break;
			case DEVICE_CHOOSER:
				RendererPicker.show(this, new DialogCancelListener());
				break;
			case AIRPLAY_PASSWORD:
				ZappoTVController2.getInstance().finishProgress();
				// Cancelling the password dialog also clears PasswordDialog.dialogShowing before finishing.
				PasswordDialog.showPasswordDialog(this, new DialogCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						PasswordDialog.dialogShowing = false;
						super.onCancel(dialog);
					}
				});
				break;
			case DEVICE_REG:
				registrationController = new Send();
				registrationController.context = this;
				// get extras from starting intent
				Intent intent = registrationController.context.getIntent();
				// These extras are put there by startRegistration.
				registrationController.url = intent.getExtras().getString("udn");
				registrationController.name = intent.getExtras().getString("modelName");
				
				// set content view here
				registrationController.context.setContentView(R.layout.ztv_sdk_purchaseprogress);

				registrationController.progressBar = (ProgressBar) registrationController.context.findViewById(R.id.ztv_progress);
				registrationController.statusText = (TextView) registrationController.context.findViewById(R.id.ztv_text);
				registrationController.actionButton = (Button) registrationController.context.findViewById(R.id.ztv_closebutton);

				// Progress runs from 0 to 100 and starts empty.
				registrationController.progressBar.setMax(100);
				registrationController.progressBar.setProgress(0);
				break;
			case DEVICE_TEST:
				// The device test's dialogs live here; cancelling any of them ends the test.
				DeviceTestDialogs.showWelcomeDialog(this, new DialogCancelListener(),
						ZappoTVController2.getInstance().getRenderers());
				break;
			}
		} else {
			// silently die :)
			super.onCreate(null);
			finish();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		switch (elementKind) {
		case CONTROLS_OVERLAY:
			// The overlay becomes the controller's progress callback each time the activity
			// resumes.
			ZappoTVController2.getInstance().setProgressCallback(overlay);
			break;
		case DEVICE_REG:
			// begin the work
            if (registrationController.active) {
            	registrationController.active = false;
            	registrationController.session = new RegistrationTask(registrationController, registrationController.url, registrationController.name);
            	registrationController.session.execute();
            }
			break;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		switch (elementKind) {
		case CONTROLS_OVERLAY:
			// The callback is cleared only when the activity is finishing; a pause for any other
			// reason keeps it.
			if (overlay.activity.isFinishing()) {
				ZappoTVController2.getInstance().setProgressCallback(null);
			}
			break;
		}
	}
	
	@Override
	public void onDestroy() {
		// a restored instance finishes in onCreate before its kind is known
		if (elementKind != null) {
			switch (elementKind) {
			case CONTROLS_OVERLAY:
				if (overlay.activity.isFinishing()) {
					ZappoTVController2.getInstance().setProgressCallback(null);
				}
				break;
			case DEVICE_REG:
				// Ends any registration task still running for this screen.
				registrationController.stopSession();
				break;
			}
		}
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		switch (elementKind) {
		case CONTROLS_OVERLAY:
			ZappoTVController2.getInstance();
			// A new listener is made on each start and removed in onStop through the same field,
			// so the add and remove stay paired.
			overlay.listener = overlay.new UpdateListener((byte) 0);
			ZappoTVController2.getInstance().addListener(overlay.listener);
			String deviceName = ZappoTVController2.getInstance().getDeviceName();
			overlay.rendererLabel.setText(deviceName == null ? "NO DEVICE" : deviceName);
			overlay.updatePlaylistControls(true);
			break;
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		switch (elementKind) {
		case CONTROLS_OVERLAY:
			ZappoTVController2.getInstance().removeListener(overlay.listener);
			// Controller updates stop while the overlay is not visible.
			ZappoTVController2.getInstance().controller.stopUpdates();
			break;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// The password element finishes on a configuration change, while the overlay rebuilds its
		// views and playlist controls.
		if (elementKind.requiresPassword) {
			finish();
		} else {
			switch (elementKind) {
			case CONTROLS_OVERLAY:
				overlay.setupViews();
				overlay.updatePlaylistControls(false);
				break;
			}
		}

		
	}
	
	@Override
	public void finish() {
		// The dialog is dismissed before finishing so its window is not left attached to a
		// finished activity.
		if (dialog != null) {
			dialog.dismiss();
		}
		
		super.finish();
	}
	
	/**
	 * Used as the cancel listener for the dialog elements; cancelling a dialog finishes the
	 * activity that owns it.
	 */
	class DialogCancelListener implements DialogInterface.OnCancelListener {
		private UIBackend owner = UIBackend.this; 
			@Override
			public void onCancel(DialogInterface dialog) {
			owner.finish();
		}
	}
	
	/**
	 * Finishing here also dismisses any dialog that was passed to setDialog.
	 */
	public void closeButtonAction(View button) {
		this.finish();
	}

	private static Intent createIntent(Context c, ElementKind element) {
		Intent intent = new Intent(c, UIBackend.class);
		// NEW_TASK is required because c may not be an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("UIElementType", element.ordinal());

		return intent;
	}
	
	public static void start(Context c, ElementKind element) {
		c.startActivity(createIntent(c, element));
	}

	/**
	 * Starts the DEVICE_REG element; onCreate reads the "udn" and "modelName" extras back from the
	 * intent.
	 */
	public static void startRegistration(Context c, final String udn, final String modelName) {
		final Intent intent = createIntent(c, ElementKind.DEVICE_REG);
		intent.putExtra("udn", udn);
		intent.putExtra("modelName", modelName);
		c.startActivity(intent);
	}
	
	/**
	 * The stored dialog is dismissed by finish.
	 */
	public final void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}
}
