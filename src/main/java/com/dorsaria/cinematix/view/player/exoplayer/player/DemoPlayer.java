package com.dorsaria.cinematix.view.player.exoplayer.player;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.metadata.MetadataTrackRenderer;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.text.TextRenderer;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.util.PlayerControl;

import java.util.List;
import java.util.Map;

/**
 * Wraps an ExoPlayer whose renderers a {@link RendererBuilder} builds, one slot per TYPE_*.
 */
public class DemoPlayer implements HlsSampleSource.EventListener, MediaCodecVideoTrackRenderer.EventListener,
        MediaCodecAudioTrackRenderer.EventListener, TextRenderer,
        MetadataTrackRenderer.MetadataRenderer<Map<String, Object>> {

    /**
     * Builds the renderers and hands them to {@link #onRenderers}, or an error to
     * {@link #onRenderersError}.
     */
    public interface RendererBuilder {
        void buildRenderers(DemoPlayer player);

        void cancel();
    }

    /**
     * Told the text of the captions on screen, "" for none.
     */
    public interface CaptionListener {
        void onCaption(String text);
    }

    public static final int RENDERER_COUNT = 4;
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_TEXT = 2;
    public static final int TYPE_METADATA = 3;
    public static final int TRACK_DISABLED = ExoPlayer.TRACK_DISABLED;

    private final RendererBuilder rendererBuilder;
    private final ExoPlayer player;
    private final PlayerControl playerControl;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private TrackRenderer videoRenderer;
    private Surface surface;
    private CaptionListener captionListener;

    public DemoPlayer(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
        player = ExoPlayer.Factory.newInstance(RENDERER_COUNT);
        playerControl = new PlayerControl(player);
    }

    public PlayerControl getPlayerControl() {
        return playerControl;
    }

    public void prepare() {
        rendererBuilder.buildRenderers(this);
    }

    public void setCaptionListener(CaptionListener captionListener) {
        this.captionListener = captionListener;
    }

    /**
     * The video renderer draws on this surface, null while there is none.
     */
    public void setSurface(Surface surface) {
        this.surface = surface;
        if (videoRenderer != null) {
            player.blockingSendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
        }
    }

    void onRenderers(TrackRenderer[] renderers, DefaultBandwidthMeter bandwidthMeter) {
        videoRenderer = renderers[TYPE_VIDEO];
        player.prepare(renderers);
        player.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
    }

    @Override
    public void onCues(List<Cue> cues) {
        StringBuilder text = new StringBuilder();
        for (Cue cue : cues) {
            text.append(text.length() > 0 ? "\n" : "").append(cue.text);
        }
        captionListener.onCaption(text.toString());
    }

    void onRenderersError(Exception e) {
        Log.e("DemoPlayer", "No renderers", e);
    }

    public void setSelectedTrack(int type, int index) {
        player.setSelectedTrack(type, index);
    }

    public int getSelectedTrack(int type) {
        return player.getSelectedTrack(type);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public void release() {
        rendererBuilder.cancel();
        player.release();
    }

    public Handler getMainHandler() {
        return mainHandler;
    }
}
