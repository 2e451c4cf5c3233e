/*
 * Holds one parsed HLS playlist: its end-list flag, media sequence number and target duration, and
 * its entries split into variant streams and segments. The constructor sorts each entry into one
 * of the two lists in input order. It then sorts the variants by descending maxBandwidth with
 * PlaylistComparator, while segments keep their input order. equals and toString read all five
 * fields.
 */
package com.dortelix.sdk.dlna;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Input items that are VariantStreams go to playlists. All others go to mediaList.
 */
public final class HlsMediaPlaylist {
    public final boolean endList;
    public final int mediaSequenceNumber;
    public final List<PlaylistSegment> mediaList;
    public final List<VariantStream> playlists;
    /**
     * Private, yet still compared in equals and printed by toString.
     */
    private final int targetDuration;

    HlsMediaPlaylist(List<PlaylistEntry> list, boolean endList, int mediaSequenceNumber, int targetDuration) {
        this.endList = endList;
        this.mediaSequenceNumber = mediaSequenceNumber;
        this.targetDuration = targetDuration;
        playlists = new ArrayList<>();
        mediaList = new ArrayList<>();

        for (PlaylistEntry mediaItem : list) {
            if (mediaItem instanceof VariantStream) {
                playlists.add((VariantStream) mediaItem);
            } else {
                // Any item that is not a VariantStream must be a PlaylistSegment, or this cast throws
                // ClassCastException.
                mediaList.add((PlaylistSegment) mediaItem);
            }
        }
        // After sorting, playlists.get(0) is the variant with the highest maxBandwidth.
        Collections.sort(playlists, new PlaylistComparator());

    }

    @Override
    public final String toString() {
        // Produces text such as HlsMediaPlaylist:
        // endList:true,targetDuration:10,mediaSequenceNumber:0,playlists:[...],media:[...].
        StringBuilder builder = new StringBuilder(": endList:");
        builder.append(this.endList);
        builder.append(",targetDuration:");
        builder.append(this.targetDuration);
        builder.append(",mediaSequenceNumber:");
        builder.append(this.mediaSequenceNumber);
        builder.append(",playlists:");
        builder.append(this.playlists);
        builder.append(",media:");
        builder.append(this.mediaList);
        return getClass().getSimpleName() + builder.toString();
    }

    public final boolean hasPlaylists() {
        // True when at least one input item was a VariantStream.
        return this.playlists.size() > 0;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean equal = false;
        if (!(obj instanceof HlsMediaPlaylist)) {
            return false;
        }

        HlsMediaPlaylist hlsMediaPlaylist = (HlsMediaPlaylist) obj;


        // The lists compare element by element in order, so two playlists that hold the same
        // segments in a different order are not equal.
        if (this.endList == hlsMediaPlaylist.endList && this.mediaSequenceNumber == hlsMediaPlaylist.mediaSequenceNumber && this.targetDuration == hlsMediaPlaylist.targetDuration && this.playlists.equals(hlsMediaPlaylist.playlists) && this.mediaList.equals(hlsMediaPlaylist.mediaList)) {
            equal = true;
        }

        return equal;
    }
}
