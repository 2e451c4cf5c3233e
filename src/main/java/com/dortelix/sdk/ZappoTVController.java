package com.dortelix.sdk;

import android.app.Activity;

import com.dortelix.sdk.dlna.ZappoTVController2;

import java.security.InvalidKeyException;
import java.util.List;

/**
 * The main workbench of the ZappoTV integration API!<br>
 * <br>
 * Do not try to get/set anything to/from the DLNA Media Renderer directly.
 * Issue the commands through the ZappoTVController.
 */
public class ZappoTVController {

	// singleton (avoid recreating the ZappoTVController2)
	private static ZappoTVController instance = null;

	/**
	 * Basic initiation of a controller, using the free renderer registration
	 * method
	 * 
	 * @param activity
	 * @throws InvalidKeyException
	 */
	public static void initialize(Activity activity, String devId)
			throws InvalidKeyException {
		// Free registration with no publisher id.
		ZappoTVController.initialize(activity, devId, null,
				RendererRegistrationMethod.FREE);
	}

	/**
	 * Basic initiation of a controller, using Google Play as
	 * {@link RendererRegistrationMethod}
	 * 
	 * @param activity
	 * @throws InvalidKeyException
	 */
	public static void initialize(Activity activity, String devId,
			String pubId) throws InvalidKeyException {
		// Google Play registration with the given publisher id.
		ZappoTVController.initialize(activity, devId, pubId,
				RendererRegistrationMethod.GOOGLE_PLAY);
	}

	public static void initialize(Activity activity, String devId,
			String pubId, RendererRegistrationMethod regMethod)
			throws InvalidKeyException {
		// Only the first call builds the SDK; later calls are ignored, even with other arguments,
		// until close() clears the instance.
		if (instance == null) {
			if (regMethod == null)
				throw new NullPointerException("regMethod is null");
			instance = new ZappoTVController(activity, devId, pubId, regMethod);
		}
	}

	/**
	 * Shuts the SDK down first, then clears the instance so the next initialize builds a new one.
	 */
	public static void close() {
		ZappoTVController2.closeSdk();
		instance = null;
	}

	/**
	 * Creates no ZappoTVController2; everything else in this class is static.
	 */
	public ZappoTVController() {
	}

	/**
	 * Creates a new ZappoTVController
	 * 
	 * @throws InvalidKeyException
	 */
	private ZappoTVController(Activity activity, String e2eDevId,
			String e2ePubId, RendererRegistrationMethod regMethod)
			throws InvalidKeyException {
		// The new object is not stored here; the static methods below reach the SDK only through
		// ZappoTVController2.getInstance().
		new ZappoTVController2(activity, e2eDevId, e2ePubId, regMethod);
	}

	/**
	 * Returns a list of all discovered Renderers that can be used to playback
	 * media on.
	 */
	public static List<ZappoTVRenderer> getDiscoveredRenderers() {
		return ZappoTVController2.getInstance().getRendererInfos();
	}

	public static ZappoTVRenderer getRendererByUUID(String uuid) {
		return ZappoTVController2.getInstance().getRendererByUuid(uuid);
	}

	/**
	 * This method starts a new network scan for any device in the given network
	 * that could potentially serve media.
	 */
	public static void searchForDevices() {
		ZappoTVController2.getInstance().rescanRenderers();
	}

	/**
	 * This method adds a Listener with your custom implementation that can
	 * handle all the API callbacks
	 * 
	 * @param listener
	 */
	public static void registerListener(ZappoTVListener listener) {
		ZappoTVController2.getInstance().addListener(listener);
	}

	/**
	 * Each getter reads the playback controller of ZappoTVController2.getInstance() on every call;
	 * nothing is cached here.
	 */
	public static String getCurrentState() {
		return ZappoTVController2.getInstance().controller.getTransportStateName();
	}

	public static String getCurrentStatus() {
		return ZappoTVController2.getInstance().controller.getTransportStatusName();
	}

	public static int getCurrentTime() {
		return ZappoTVController2.getInstance().controller.getTimeElapsed();
	}

	public static int getCurrentVolume() {
		return ZappoTVController2.getInstance().controller.getVolume();
	}

	public static boolean getCurrentMute() {
		return ZappoTVController2.getInstance().controller.isMuted();
	}

	public static ZappoTVMediaItem getCurrentItem() {
		return ZappoTVController2.getInstance().controller.getCurrentItem();
	}

}
