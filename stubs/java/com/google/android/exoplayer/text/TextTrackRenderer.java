/* Stand-in for ExoPlayer r1 (served by no registry): only what the app calls. One track per source; the
 * player's selected track for this renderer picks it. Reads the picked source's WebVTT file and hands
 * the cues whose time span holds the position to the text renderer, on its looper; none while
 * disabled. */
package com.google.android.exoplayer.text;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.SingleSampleSource;
import com.google.android.exoplayer.TrackRenderer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class TextTrackRenderer extends TrackRenderer {

    private final SampleSource[] sources;
    private final TextRenderer textRenderer;
    private final Handler textRendererHandler;
    private int track = ExoPlayer.TRACK_DISABLED;
    private final List<Cue> cues = new ArrayList<>();
    private final List<long[]> spans = new ArrayList<>();
    private List<Cue> handed = new ArrayList<>();

    public TextTrackRenderer(SampleSource[] sources, TextRenderer textRenderer, Looper textRendererLooper) {
        this.sources = sources;
        this.textRenderer = textRenderer;
        textRendererHandler = new Handler(textRendererLooper);
    }

    @Override
    protected void doSomeWork(int track, long positionMs) throws IOException {
        if (track != this.track) {
            this.track = track;
            cues.clear();
            spans.clear();
            if (track != ExoPlayer.TRACK_DISABLED) {
                read(((SingleSampleSource) sources[track]).open());
            }
        }
        final List<Cue> now = new ArrayList<>();
        for (int i = 0; i < cues.size(); i++) {
            if (spans.get(i)[0] <= positionMs && positionMs < spans.get(i)[1]) {
                now.add(cues.get(i));
            }
        }
        if (!now.equals(handed)) {
            handed = now;
            textRendererHandler.post(new Runnable() {
                @Override
                public void run() {
                    textRenderer.onCues(now);
                }
            });
        }
    }

    /** Each "start --> end" line times a cue whose text is the lines after it, up to a blank one. */
    private void read(InputStream in) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.contains("-->")) {
                    String[] times = line.split("-->");
                    StringBuilder text = new StringBuilder();
                    for (String l = reader.readLine(); l != null && !l.isEmpty(); l = reader.readLine()) {
                        text.append(text.length() > 0 ? "\n" : "").append(l);
                    }
                    spans.add(new long[] {ms(times[0]), ms(times[1].trim().split("\\s")[0])});
                    cues.add(new Cue(text.toString()));
                }
            }
        }
    }

    /** "hh:mm:ss.ttt" or "mm:ss.ttt" in milliseconds. */
    private static long ms(String time) {
        double seconds = 0;
        for (String part : time.trim().split(":")) {
            seconds = seconds * 60 + Double.parseDouble(part);
        }
        return Math.round(seconds * 1000);
    }
}
