/* Stand-in for ExoPlayer r1 (served by no registry): only what the app calls. Every variant counts as
 * playable on the display. */
package com.google.android.exoplayer.chunk;

import android.content.Context;

import com.google.android.exoplayer.MediaCodecUtil;

import java.util.List;

public final class VideoFormatSelectorUtil {

    public static int[] selectVideoFormatsForDefaultDisplay(Context context, List<?> formats,
            String[] allowedContainerMimeTypes, boolean filterHdFormats) throws MediaCodecUtil.DecoderQueryException {
        int[] indices = new int[formats.size()];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = i;
        }
        return indices;
    }
}
