package com.dortelix.sdk.dlna;

import java.util.Arrays;

public final class PlaylistSegment implements PlaylistEntry {
    private final String uri;
    private final String title;
    public final double duration;
    public final int mediaSequenceNumber;
    private final String dateString;
    private final int[] byteRange;

    PlaylistSegment(String paramString1, String paramString2, double paramDouble, int paramInt1, String paramString3, int paramInt2, int paramInt3) {
        this.uri = paramString1;
        this.title = paramString2;
        this.duration = paramDouble;
        this.mediaSequenceNumber = paramInt1;
        this.dateString = paramString3;
        // byteRange is {paramInt2, paramInt3}. A negative paramInt3 means no range, and the field
        // stays null.
        this.byteRange = paramInt3 < 0 ? null : new int[]{paramInt2, paramInt3};
    }

    @Override
    public final String getUri() {
        return this.uri;
    }

    @Override
    public final String toString() {
        StringBuilder localStringBuilder = new StringBuilder();
        localStringBuilder.append(getClass().getSimpleName());
        localStringBuilder.append(": uri:" + this.uri);
        if (this.title != null)
            localStringBuilder.append(",title:" + this.title);
        localStringBuilder.append(",duration:" + this.duration);
        localStringBuilder.append(",mediaSequenceNumber:" + this.mediaSequenceNumber);
        if (this.dateString != null)
            localStringBuilder.append(",dateString:" + this.dateString);
        if (this.byteRange != null)
            localStringBuilder.append(",byteRange:" + Arrays.toString(this.byteRange));
        return localStringBuilder.toString();
    }

    /**
     * Two segments are equal when uri and mediaSequenceNumber match; title, duration, date and
     * range are ignored. A null uri makes this throw.
     */
    @Override
    public final boolean equals(Object paramObject) {
        boolean i = false;
        if (!(paramObject instanceof PlaylistSegment))
            return i;
        PlaylistSegment localPlaylistSegment = (PlaylistSegment) paramObject;
        i = (this.uri.equals(localPlaylistSegment.uri)) && (this.mediaSequenceNumber == localPlaylistSegment.mediaSequenceNumber);
        return i;
    }

    @Override
    public final int hashCode() {
        return 31 * this.uri.hashCode() + this.mediaSequenceNumber;
    }
}
