/*
 * Holds one immutable media segment of a playlist: its URI, optional title, duration, sequence
 * number, optional date string and optional byte range. Identity rests only on URI plus sequence
 * number, so segments differing in title, duration, date or range still compare equal.
 */
package com.dortelix.sdk.dlna;

import java.util.Arrays;

public final class PlaylistSegment implements PlaylistEntry {
    private final String uri;
    private final String title;
    public final double duration;
    public final int mediaSequenceNumber;
    private final String dateString;
    private final int[] byteRange;

    PlaylistSegment(String uri, String title, double duration, int mediaSequenceNumber, String dateString, int rangeOffset, int rangeLength) {
        this.uri = uri;
        this.title = title;
        this.duration = duration;
        this.mediaSequenceNumber = mediaSequenceNumber;
        this.dateString = dateString;
        // byteRange is {rangeOffset, rangeLength}. A negative rangeLength means no range, and the field
        // stays null.
        this.byteRange = rangeLength < 0 ? null : new int[]{rangeOffset, rangeLength};
    }

    @Override
    public final String getUri() {
        return this.uri;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName());
        // Null title, date and range are left out, so the text lists only fields that were
        // supplied.
        builder.append(": uri:" + this.uri);
        if (this.title != null)
            builder.append(",title:" + this.title);
        builder.append(",duration:" + this.duration);
        builder.append(",mediaSequenceNumber:" + this.mediaSequenceNumber);
        if (this.dateString != null)
            builder.append(",dateString:" + this.dateString);
        if (this.byteRange != null)
            builder.append(",byteRange:" + Arrays.toString(this.byteRange));
        return builder.toString();
    }

    @Override
    public final boolean equals(Object obj) {
        boolean equal = false;
        if (!(obj instanceof PlaylistSegment))
            return equal;
        PlaylistSegment other = (PlaylistSegment) obj;
        // uri must be non-null here and in hashCode, or both throw NullPointerException.
        equal = (this.uri.equals(other.uri)) && (this.mediaSequenceNumber == other.mediaSequenceNumber);
        return equal;
    }

    @Override
    public final int hashCode() {
        // Combines the same two fields equals compares; for a URI hashing to 100 and sequence
        // number 7 the result is 31 * 100 + 7 = 3107.
        return 31 * this.uri.hashCode() + this.mediaSequenceNumber;
    }
}
