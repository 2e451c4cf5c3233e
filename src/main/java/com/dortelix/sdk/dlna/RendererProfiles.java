/*
 * Maps renderer devices and MIME types to DLNA settings. A built-in table gives protocol info for
 * each MIME type, while capabilities, sequences, aliases and workaround lists come from a
 * Base64-encoded plist read by loadCapabilities. applyWorkarounds resolves a session's id to an
 * alias, merges the loaded and built-in workaround keys, and stores them on the session with its
 * capabilities and sequences. Later lookups such as getDlnaProtocolInfo and buildDidlLite query
 * the current device's session for those keys. loadCapabilities has to run before
 * applyWorkarounds, which reads the profiles without a guard.
 */
package com.dortelix.sdk.dlna;

import com.dortelix.sdk.ZappoTVMediaItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class RendererProfiles {
	// DLNA profile list dependent on mimetype

	/**
	 * Types of recognized renderers
	 */
	public enum RendererType {
		/**
		 * Each constant's label is the same text as its name, so toString yields the constant
		 * name.
		 */
		SamsungTV("SamsungTV"), SonyTV("SonyTV"), PopcornHour("PopcornHour"), WDTV("WDTV"), XBMC("XBMC"), Xbox360(
				"Xbox360"), LGDLNATV("LGDLNATV"), WMP("WMP"), PanasonicTV("PanasonicTV"), PhilipsTV("PhilipsTV");

		private String label;

		@Override
		public final String toString() {
			return label;
		}

		RendererType(String label) {
			this.label = label;
		}
	}

	/**
	 * Parsed plist root. It stays null until loadCapabilities succeeds, and a failed load keeps
	 * the previous value. findAlias, getDeviceCapabilities and getRendererSequences catch the
	 * resulting exception and fall back to "" or an empty map.
	 */
	private static Map<String, Object> profiles;
	/**
	 * Maps each MIME type to its protocol-info suffix and is filled once by the static block. The
	 * extra key video/mp4_samsung is read only when the SamsungMP4DLNACF workaround is active.
	 */
	private static Hashtable<String, String> mimeProfiles = new Hashtable<String, String>();
	private final static Class<?> owner = RendererProfiles.class;

	static {
		// Whitespace-separated pairs: each MIME type is followed by exactly one token of protocol
		// info, so a value must contain no spaces or the pairing shifts. For example, "image/gif"
		// maps to "DLNA.ORG_PN=GIF_LRG".
		String lines = "image/gif\t\t DLNA.ORG_PN=GIF_LRG " + "image/jpeg\t\t DLNA.ORG_PN=JPEG_LRG "
				+ "image/jp2\t\t DLNA.ORG_PN=JPEG_LRG " + "image/png\t\t DLNA.ORG_PN=PNG_LRG "
				+ "image/bmp\t\t DLNA.ORG_PN=BMP_LRG " + "image/tiff\t\t DLNA.ORG_PN=TIFF_LRG "
				+ "audio/mpeg\t\t DLNA.ORG_PN=MP3"
				+ ";DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000 "
				+ "audio/mp4\t\t DLNA.ORG_PN=AAC_ISO_320"
				+ ";DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000 "
				+ "audio/x-ms-wma\t DLNA.ORG_PN=WMABASE"
				+ ";DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000 "
				+ "audio/x-wav\t\t DLNA.ORG_PN=WAV"
				+ ";DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000 "
				+ "video/avi\t\t DLNA.ORG_PN=AVI"
				+ ";DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000 "
				+ "video/mp4\t\t DLNA.ORG_PN=MPEG4_P2_SP_AAC"
				+ ";DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000 "
				+ "video/mp4_samsung\tDLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC"
				+ ";DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000 "
				+ "video/mpeg\t\t DLNA.ORG_PN=MPEG_PS_PAL"
				+ ";DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000 "
				+ "video/quicktime\t DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000 "
				+ "video/x-ms-wmv\t DLNA.ORG_PN=WMVHIGH_BASE"
				+ ";DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000 "
				+ "video/x-msvideo\t DLNA.ORG_PN=AVI"
				+ ";DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000 "
				+ "video/x-matroska\t DLNA.ORG_PN=MPEG_PS_NTSC" + ";DLNA.ORG_OP=01 "
				+ "video/x-ms-asf\t DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000";
		StringTokenizer st = new StringTokenizer(lines);
		while (st.hasMoreTokens()) {
			// Two nextToken calls per pass consume one pair. An odd token count would make the
			// second call throw and abort class initialisation.
			mimeProfiles.put(st.nextToken(), st.nextToken());
		}
	}

	public static void loadCapabilities(String value) {
		try {
			// Decodes the Base64 text, then parses it as a plist; any failure is only logged.
			profiles = PlistParser.parse(Base64Codec.decode(value));
		} catch (Exception e) {
			XmlUtils.getLogger(owner).error("Error: " + e.getMessage());
		}
	}

	/**
	 * Returns whether the specified workaround is active or not for the selected
	 * renderer.
	 */
	public static boolean isFlagSet(String workaround) {
		return RendererProfiles.checkWorkaround(null, workaround);
	}

	/**
	 * Checks whether the specified workaround is declared for the current device;
	 * the passed device is replaced by the current one.
	 */
	private static boolean checkWorkaround(RendererEntry<String, DeviceMessage, MediaSession> device, String key) {
		try {
			// The device argument is always overwritten, so callers pass null. A null current
			// device or session throws and lands in the catch, which returns false.
			device = DlnaController.getCurrentDevice();
			return device.session.isAllowed(key);
		} catch (Exception e) {
			// Best-effort renderer name for the log; a null anywhere in the chain leaves the name
			// null.
			String rendererName = null;
			try {
				rendererName = device.device.getDescriptor().getModelDetails().name;
			} catch (NullPointerException e2) {
			}
			XmlUtils.getLogger(owner).debug("Error workaround: " + key + " for " + rendererName);
			return false;
		}
	}

	// DLNA profile list dependent on local dlna renderer
	@SuppressWarnings("unchecked")
	private static Map<String, Object> getDeviceCapabilities(String displayName, String deviceName) {
		try {
			Map<String, Object> map = null;
			// Without an explicit device name, the alias of the display name serves as the second
			// lookup key.
			if (deviceName == null)
				deviceName = findAlias(displayName);
			Map<String, Object> list = (Map<String, Object>) profiles.get("RendererCapabilities");
			map = (Map<String, Object>) list.get(displayName);
			// An exact display-name entry wins over the alias entry. When neither exists the
			// result is null, unlike getRendererSequences, which returns an empty map.
			if (map == null)
				map = (Map<String, Object>) list.get(deviceName);
			return map;
		} catch (Exception e) {
			XmlUtils.getLogger(owner).warn("Error getDeviceCapabilities for " + displayName, e);
			return new HashMap<String, Object>();
		}
	}

	/**
	 * Reads the playback sequence for the media type from the current device's session; a null
	 * current device throws here.
	 */
	public static String getUpnpClass(ZappoTVMediaItem.MediaType itemType) {
		MediaSession device = DlnaController.getCurrentDevice().session;
		return device.getPlaybackSequence(itemType);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> getRendererSequences(String displayName, String deviceName) {
		try {
			Map<String, Object> map = null;
			Map<String, Object> list = (Map<String, Object>) profiles.get("RendererSequences");
			map = (Map<String, Object>) list.get(displayName);
			if (map == null)
				map = (Map<String, Object>) list.get(deviceName);
			// Same display-name-then-alias lookup as for capabilities, but a miss yields an empty
			// map instead of null.
			return map == null ? new HashMap<String, Object>() : map;
		} catch (Exception e) {
			XmlUtils.getLogger(owner).warn("Null renderer probably");
			return new HashMap<String, Object>();
		}
	}

	/**
	 * Returns a local name ( to be used for matching with capability profiles )
	 * for the given name.
	 */
	@SuppressWarnings("unchecked")
	public static String findAlias(String displayName) {
		if (displayName == null)
			return "";

		try {
			Map<String, String> list = (Map<String, String>) profiles.get("Aliases");
			// Each key is a regular expression that must match the whole display name. The value
			// of the first matching key in iteration order is returned; no match yields "".
			for (String idx : list.keySet()) {
				Pattern p = Pattern.compile(idx);
				boolean matches = p.matcher(displayName).matches();
				if (matches)
					return list.get(idx);
			}
		} catch (Exception e) {
			XmlUtils.getLogger(owner).warn("Null renderer probably");
		}
		return "";
	}

	public static String getDlnaProtocolInfo(String mimeType) {

		String profileName = null;

		// A null MIME type is treated as audio/mpeg.
		if (mimeType == null)
			mimeType = "audio/mpeg";
		try {
			// Sessions with SamsungMP4DLNACF get a different profile for video/mp4 only; every
			// other type reads the table directly.
			if (checkWorkaround(null, "SamsungMP4DLNACF") && mimeType.equals("video/mp4"))
				profileName = mimeProfiles.get("video/mp4_samsung");
			else
				profileName = mimeProfiles.get(mimeType);
		} catch (NullPointerException e) {
			e.printStackTrace();
			profileName = mimeProfiles.get(mimeType);
		}
		// Unknown types give "*", so for example "text/plain" produces the protocol info "*".
		if (profileName == null)
			return "*";

		return profileName;
	}

	@SuppressWarnings("unchecked")
	public static void applyWorkarounds(MediaSession device) {
		String displayName = device.getId();

		// The session id is matched against the Aliases patterns, and the alias becomes both the
		// session title and the second lookup key.
		String deviceName = RendererProfiles.findAlias(displayName);
		device.setTitle(deviceName);
		Map<String, ArrayList<String>> list = (Map<String, ArrayList<String>>) profiles.get("RendererWorkarounds");
		ArrayList<String> workarounds = list.get(displayName);
		// Loaded workarounds for the exact id take priority. The alias list is consulted only when
		// there are none and the alias is non-empty.
		if (workarounds == null && deviceName != null && deviceName.length() > 0)
			workarounds = list.get(deviceName);

		// A copy, so the built-ins below never reach the loaded profiles.
		workarounds = (workarounds == null) ? new ArrayList<String>() : new ArrayList<String>(workarounds);

		// Built-in keys are appended according to the alias, whether or not the loaded list
		// already names them.
		if ("LGDLNATV".equals(deviceName)) {
			workarounds.add("SimpleMetadata");
			workarounds.add("WaitBetweenUPnPCommands");
			workarounds.add("Ignore500");
		} else if ("WDTV".equals(deviceName))
			workarounds.add("SimpleMetadata");
		else if ("PanasonicTV".equals(deviceName))
			workarounds.add("SimpleMetadataMusicOnly");
		else if ("SonyTV".equals(deviceName)) {
			workarounds.add("NoDLNACFInHeader");
			workarounds.add("Ignore500");
		} else if ("SamsungTV".equals(deviceName)) {
			workarounds.add("SamsungMP4DLNACF");
			workarounds.add("Ignore500");
		} else if ("PhilipsTV".equals(deviceName))
			workarounds.add("Ignore500");
		else if ("PLAYON".equals(deviceName))
			workarounds.add("InitWithMP4");
		else if ("WaxRainPlayer".equals(deviceName))
			workarounds.add("Ignore500");

		// The session receives the combined keys, the capabilities (possibly null) and the
		// sequences (never null).
		device.setAllowedKeys(workarounds);
		device.setExtras(getDeviceCapabilities(displayName, deviceName));
		device.setSequences(getRendererSequences(displayName, deviceName));
	}

	public static Map<String, Object> getDefaultCapabilities() {
		// "iDevice" has no device name, so findAlias("iDevice") supplies the fallback key.
		return getDeviceCapabilities("iDevice", null);
	}

	public static String buildDidlLite(String uri, String protString, ZappoTVMediaItem.MediaType itemType) {
		MediaSession device = DlnaController.getCurrentDevice().session;

		// Escaping runs unless the session allows UnescapeURLInDidl. & is replaced first so the
		// ampersands of the entities added next are not escaped twice. A null uri becomes "" only
		// on this path.
		if ((device == null) || !device.isAllowed("UnescapeURLInDidl")) {
			if (uri == null)
				uri = "";
			else
				uri = uri.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;")
						.replaceAll("\"", "&quot;").replaceAll("'", "&apos;");
		}

		// Video streams use a separate DIDL builder and skip the template below.
		if (ZappoTVMediaItem.MediaType.VIDEOSTREAM == itemType)
			return VideoStreams.buildDidl(uri, device);

		StringBuilder sb = new StringBuilder("");
		sb.append("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">\n");

		sb.append("\t<item id=\"").append(".mediatype.").append("\" parentID=\"zappotv.splash\" restricted=\"0\">\n");
		sb.append("\t\t<dc:title>Unknown</dc:title>\n");

		sb.append("\t\t<res ");

		// Appends the MIME type's protocol info, so "video/mp4" becomes
		// "video/mp4:DLNA.ORG_PN=MPEG4_P2_SP_AAC;DLNA.ORG_OP=01;..." and then
		// "http-get:*:video/mp4:..." in the res element.
		protString += ":" + RendererProfiles.getDlnaProtocolInfo(protString);
		sb.append("protocolInfo=\"");

		sb.append("http-get:*:" + protString);

		sb.append("\">").append(uri).append("</res>\n");

		// Builds the class from the media type's name; for example, a name "Video" yields
		// object.item.videoItem.
		sb.append("\t\t<upnp:class>").append("object.item." + itemType.name.toLowerCase() + "Item").append(
				"</upnp:class>\n");
		sb.append("\t</item>\n");
		sb.append("</DIDL-Lite>");

		return sb.toString();
	}

	public static boolean supportsFormat(AudioControl priorityControl, ZappoTVMediaItem obj) {

		Set<String> formats = null;

		try {
			formats = priorityControl.supportedModes;
			String item = MediaUtils.getItemExtension(obj);
			item = item.toLowerCase();
			// m3u8 extensions are checked against the supported modes as mp4.
			if (item.equals("m3u8"))
				item = "mp4";
			return formats.contains(item);
		} catch (NullPointerException e) {
			// A null control, mode set or extension counts as unsupported.
			return false;
		}

	}

}
