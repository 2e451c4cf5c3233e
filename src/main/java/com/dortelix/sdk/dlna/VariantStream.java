/*
 * Holds one variant entry of an HLS master playlist: its URI, optional attributes, maximum
 * bandwidth and program id. Only the URI, program id and bandwidth decide equality and hashing,
 * and the other attributes appear only in toString.
 */
package com.dortelix.sdk.dlna;

public final class VariantStream implements PlaylistEntry {

    private final String uri;
    private final String codecs;
    private final String audio;
    private final String resolution;
    private final String subs;
    private final String video;
    /**
     * Package-visible, unlike the other fields, so code in this package can read the bandwidth
     * directly.
     */
    final int maxBandwidth;
    private final int programId;

    /**
     * Only code in this package creates variants. Any attribute may be null, but uri must not be,
     * since equals and hashCode call methods on it.
     */
    VariantStream(String uri, String codecs, String audio, String resolution, String subs, String video, int maxBandwidth,
         int programId) {
        this.uri = uri;
        this.codecs = codecs;
        this.audio = audio;
        this.resolution = resolution;
        this.subs = subs;
        this.video = video;
        this.maxBandwidth = maxBandwidth;
        this.programId = programId;
    }

    @Override
    public final String getUri() {
        return uri;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        // Null attributes are left out. A variant with uri "a.m3u8", bandwidth 800000, program 1
        // and no other attributes prints
        // "VariantStream:uri:a.m3u8,maxBandwidth:800000,programId:1".
        sb.append(":uri:" + uri);

        if(codecs != null) {
            sb.append(",codecs:" + codecs);
        }
        if(audio != null) {
            sb.append(",audio:" + audio);
        }
        if(resolution != null) {
            sb.append(",resolution:" + resolution);
        }
        if(subs != null) {
            sb.append(",subs:" + subs);
        }
        if(video != null){
            sb.append(",video:" + video);
        }
        sb.append(",maxBandwidth:" + maxBandwidth);
        sb.append(",programId:" + programId);
        return sb.toString();
    }

    @Override
    public final boolean equals(Object o) {
        boolean result = false;

        if((o instanceof VariantStream)) {
            VariantStream other = (VariantStream)o;
            // Codecs, audio, resolution, subs and video are ignored, so two variants that differ
            // only in resolution are equal.
            result = (uri.equals(other.uri))
                    && (programId == other.programId)
                    && (maxBandwidth == other.maxBandwidth);
        }
        return result;
    }

    @Override
    public final int hashCode() {
        // Hashes the same three fields that equals compares, so equal variants always get equal
        // hash codes.
        return 31 * (31 * uri.hashCode() + programId) + maxBandwidth;
    }

}
