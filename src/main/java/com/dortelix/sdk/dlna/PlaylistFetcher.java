/*
 * Reads an HLS playlist line by line, holding tag values in local state until the next URI line
 * turns them into a VariantStream or a PlaylistSegment. After each URI line the variant
 * attributes, duration, date and byte-range length are cleared, while the media sequence, target
 * duration and byte-range offset carry on. The collected entries, end-list flag, first sequence
 * number and target duration form the returned HlsMediaPlaylist.
 */
package com.dortelix.sdk.dlna;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Fetches an M3U8 playlist (through NetUtils.openStream) and reads it into an HlsMediaPlaylist. */
public final class PlaylistFetcher {
    /**
     * Captures NAME=value pairs; a quoted value may contain commas, while an unquoted one ends at
     * the next comma. Example: BANDWIDTH=1280000,CODECS="avc1,mp4a" gives two pairs.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    private PlaylistFetcher() {}

    /**
     * Variant streams (#EXT-X-STREAM-INF and the URI line after it) become VariantStream items, segments
     * (#EXTINF, optional #EXT-X-PROGRAM-DATE-TIME and #EXT-X-BYTERANGE, then the URI line)
     * PlaylistSegments numbered from #EXT-X-MEDIA-SEQUENCE. A number that does not parse, or a
     * first line other than #EXTM3U, throws ParseException with the line number as offset.
     */
    public static HlsMediaPlaylist fetchPlaylist(String url) throws IOException, ParseException {
        InputStream in;
        try {
            in = NetUtils.openStream(url).data;
        } catch (URISyntaxException e) {
            // Keeps the declared exceptions to IOException and ParseException; only the message of
            // the URISyntaxException is carried over.
            throw new IOException(e.getMessage());
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        List<PlaylistEntry> items = new ArrayList<PlaylistEntry>();
        java.util.Map<String, String> variant = null;
        String title = null, date = null;
        double duration = -1;
        int firstSequence = 0, targetDuration = 0, rangeLength = -1, rangeOffset = 0, lineNumber = 0;
        boolean endList = false;
        try {
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                // Post-increment means lineNumber holds the 1-based number of the line being
                // processed, which the NumberFormatException handler reports. An empty stream
                // never reaches this check and yields an empty playlist, while a leading blank
                // line fails it.
                if (lineNumber++ == 0 && !line.startsWith("#EXTM3U")) {
                    throw new ParseException("not an M3U8 playlist: " + url, 0);
                }
                if (line.startsWith("#EXT-X-STREAM-INF:")) {
                    // Held until the next URI line; another STREAM-INF before any URI replaces it.
                    variant = attributes(line.substring(18));
                } else if (line.startsWith("#EXTINF:")) {
                    // Limit 2 keeps commas inside the title. Example: "#EXTINF:9.009,Intro, part
                    // 1" gives duration 9.009 and title "Intro, part 1"; an empty title becomes
                    // null.
                    String[] info = line.substring(8).split(",", 2);
                    duration = Double.parseDouble(info[0]);
                    title = info.length > 1 && info[1].length() > 0 ? info[1] : null;
                } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                    firstSequence = Integer.parseInt(line.substring(22));
                } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                    targetDuration = Integer.parseInt(line.substring(22));
                } else if (line.startsWith("#EXT-X-PROGRAM-DATE-TIME:")) {
                    date = line.substring(25);
                } else if (line.startsWith("#EXT-X-BYTERANGE:")) {
                    // Length@offset, with offset 0 when there is no @. Example: "1000@200" gives
                    // length 1000 and offset 200. The offset is not reset after a URI line, so it
                    // carries over to later segments.
                    String[] range = line.substring(17).split("@");
                    rangeLength = Integer.parseInt(range[0]);
                    rangeOffset = range.length > 1 ? Integer.parseInt(range[1]) : 0;
                } else if (line.equals("#EXT-X-ENDLIST")) {
                    endList = true;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    // A pending variant takes precedence over a pending #EXTINF; a URI line with
                    // neither adds nothing but still clears the pending state.
                    if (variant != null) {
                        String bandwidth = variant.get("BANDWIDTH"), program = variant.get("PROGRAM-ID");
                        items.add(new VariantStream(line, variant.get("CODECS"), variant.get("AUDIO"), variant.get("RESOLUTION"),
                                variant.get("SUBTITLES"), variant.get("VIDEO"), bandwidth == null ? 0 : Integer.parseInt(bandwidth),
                                program == null ? 0 : Integer.parseInt(program)));
                    } else if (duration >= 0) {
                        // The number counts every item already added, variants included. Example:
                        // MEDIA-SEQUENCE 100 followed by three segments gives 100, 101 and 102.
                        items.add(new PlaylistSegment(line, title, duration, firstSequence + items.size(), date, rangeOffset,
                                rangeLength));
                    }
                    variant = null;
                    duration = -1;
                    date = null;
                    rangeLength = -1;
                }
            }
        } catch (NumberFormatException e) {
            // Any bad number in the loop, including a BANDWIDTH or PROGRAM-ID, surfaces as
            // ParseException; the finally still closes the reader.
            throw new ParseException("bad number at line " + lineNumber + " of " + url, lineNumber);
        } finally {
            reader.close();
        }
        return new HlsMediaPlaylist(items, endList, firstSequence, targetDuration);
    }

    /** KEY=VALUE pairs separated by commas; quoted values lose their quotes. */
    private static java.util.Map<String, String> attributes(String list) {
        java.util.Map<String, String> attributes = new HashMap<String, String>();
        Matcher matcher = ATTRIBUTE.matcher(list);
        while (matcher.find()) {
            attributes.put(matcher.group(1), matcher.group(2).replace("\"", ""));
        }
        return attributes;
    }
}
