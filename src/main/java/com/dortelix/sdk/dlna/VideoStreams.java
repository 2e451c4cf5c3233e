/*
 * Static helpers for DLNA streaming. A HashMap cache maps short keys to URLs. Other helpers give
 * the MPEG-TS MIME type and renderer-specific DLNA profile strings, and build DIDL-Lite metadata
 * for a URL. chooseVariant picks an HLS variant about two-fifths of the way into the list.
 */
package com.dortelix.sdk.dlna;

import java.util.HashMap;
import java.util.List;

public class VideoStreams {
    /**
     * An unsynchronized map whose entries remain until evictUrl removes them.
     */
    private static HashMap<String, String> cache = new HashMap<String, String>();
    private static final Class<?> TAG = VideoStreams.class;

    public static String cacheUrl(String url) {
        // The same URL always yields the same key, so caching it again overwrites an identical
        // entry.
        String key = "_m3u8_" + MediaUtils.sha1Hex(url);
        cache.put(key,url);
        return key;
    }

    public static String lookupUrl(String key) {
        return cache.get(key);
    }

    public static void evictUrl(String key) {
        cache.remove(key);
    }

    public static String getMimeType() {
        return "video/vnd.dlna.mpeg-tts";
    }

    public static String getDlnaProfile(String modelName) {
        // PhilipsTV gets only the profile name; other renderers also get OP and FLAGS parameters.
        if (RendererProfiles.RendererType.PhilipsTV.toString().equals(modelName)) {
            return "DLNA.ORG_PN=MPEG_TS_SD_EU";
        } else {
            return "DLNA.ORG_PN=MPEG_TS_SD_EU;DLNA.ORG_OP=00;DLNA.ORG_FLAGS=ED100000000000000000000000000000";
        }
    }

    public static String buildDidl(String url, MediaSession renderer) {
        StringBuilder sb = new StringBuilder();
        sb.append("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">");
        sb.append("<item id=\"testid\" parentID=\"0\" restricted=\"0\">");
        sb.append("<dc:title>ZappoTV</dc:title>");
        sb.append("<upnp:author role=\"ServiceType\">Generic</upnp:author>");
        sb.append("<upnp:genre>Unknown</upnp:genre>");
        // The protocolInfo attribute is left open here; the renderer-specific branch below closes
        // it.
        sb.append("<res duration=\"100:00:00.000\" protocolInfo=\"http-get:*:");
        String model = renderer.getTitle();
        // PhilipsTV and SonyTV get a plain video/mpeg type; other renderers get an MP4 DLNA
        // profile.
        if (RendererProfiles.RendererType.PhilipsTV.toString().equals(model)
            || RendererProfiles.RendererType.SonyTV.toString().equals(model)) {
            sb.append("video/mpeg:*\">");
        } else {
            sb.append("video/mp4:DLNA.ORG_PN=MPEG4_P2_SP_AAC;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000;\">");

        }
        // The URL becomes the text of the res element.
        sb.append(url).append("</res><upnp:class>object.item.videoItem</upnp:class>");
        sb.append("</item></DIDL-Lite>");

        return sb.toString();
    }

    static VariantStream chooseVariant(HlsMediaPlaylist playlist) {
        List<VariantStream> variants = playlist.playlists;
        // Index is (size - 1) * 2 / 5 with integer division. For example, 6 variants give 10 / 5 =
        // 2, the third entry, and 3 variants give 4 / 5 = 0, the first entry.
        int index = variants.size() - 1;
        index *= 2;
        index /= 5;
        VariantStream video = variants.get(index);
        XmlUtils.getLogger(TAG).debug("Choosing playlist variant: " + video);
        return video;
    }
}
