/*
 * Builds ExoPlayer track renderers for an HLS stream, with optional WebVTT caption tracks loaded
 * from separate URLs. buildRenderers replaces any previous AsyncRendererBuilder, which registers
 * with the EventBus and fetches the playlist once on the player's main looper. In onSingleManifest
 * it creates one HlsSampleSource shared by the video, audio and ID3 renderers, plus a
 * TextTrackRenderer holding one source per Caption. The renderers go to DemoPlayer.onRenderers
 * with the text track disabled, and a later SubtitleEvent selects a caption track by index. cancel
 * marks the builder as canceled and unregisters it, so a late playlist result is dropped.
 */
package com.dorsaria.cinematix.view.player.exoplayer.player;

import android.content.Context;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.dorsaria.cinematix.event.SubtitleEvent;
import com.dorsaria.cinematix.model.Caption;
import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.SingleSampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.chunk.VideoFormatSelectorUtil;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsMasterPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.metadata.Id3Parser;
import com.google.android.exoplayer.metadata.MetadataTrackRenderer;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.google.android.exoplayer.util.MimeTypes;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/**
 * A {@link DemoPlayer.RendererBuilder} for HLS.
 */
public class HlsRendererBuilder implements DemoPlayer.RendererBuilder {

  /**
   * Allocation unit of 64 KiB for DefaultAllocator; the sample source's buffer contribution is
   * BUFFER_SEGMENTS of these, 256 × 64 KiB = 16 MiB.
   */
  private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
  private static final int BUFFER_SEGMENTS = 256;
  private static final int VIDEO_BUFFER_SEGMENTS = 200;
  private static final int AUDIO_BUFFER_SEGMENTS = 54;
  private static final int TEXT_BUFFER_SEGMENTS = 2;
  private static final int LIVE_EDGE_LATENCY_MS = 30000;

  private final Context context;
  private final String userAgent;
  private final String url;
  private ArrayList<Caption> captions;
  private AsyncRendererBuilder currentAsyncBuilder;
  DemoPlayer player;
  


  /**
   * Filled by onSingleManifest and indexed by the DemoPlayer.TYPE_* constants; the text slot stays
   * null when there are no captions.
   */
  TrackRenderer[] renderers;

  public HlsRendererBuilder(Context context, String userAgent, String url,ArrayList<Caption> captions) {
    this.context = context;
    this.userAgent = userAgent;
    this.url = url;
    this.captions = captions;
  }

  /**
   * Each call cancels the previous async builder and builds a new one.
   */
  @Override
  public void buildRenderers(DemoPlayer player) {
    cancel();
    currentAsyncBuilder = new AsyncRendererBuilder(context, userAgent, url, player,captions);
    currentAsyncBuilder.init();
  }

  /**
   * Sets the flag so a manifest arriving later is ignored and never reaches the player, and takes
   * the builder off the EventBus.
   */
  @Override
  public void cancel() {
    // Does nothing when no build is running.
    if (currentAsyncBuilder != null) {
      currentAsyncBuilder.cancel();
      currentAsyncBuilder = null;
    }
  }
  
  /**
   * Ignores url and calls changeCaptionByIndex(1) on the current builder; it only logs when no
   * builder exists.
   */
  public void getSubtitleSegments(String url){
	  if(currentAsyncBuilder != null){
		  currentAsyncBuilder.changeCaptionByIndex(1);
	  Log.i(null, "UUUU change..");
	  }
	  else{
		  Log.i(null, "UUUU current Axync is null");
	  }
  }

  /**
   * Loads the playlist once, then builds the video, audio, ID3 and optional WebVTT renderers and
   * hands them to the player. Public, so that EventBus may call its onEvent.
   */
  public class AsyncRendererBuilder implements ManifestFetcher.ManifestCallback<HlsPlaylist> {

    private final Context context;
    private final String userAgent;
    private final String url;
    private final ManifestFetcher<HlsPlaylist> playlistFetcher;
    private ArrayList<Caption> captions;

    private DemoPlayer player;
    private boolean canceled;
    private int currentIndex;

    /**
     * Registers with the EventBus at construction, so it gets SubtitleEvent from then until
     * cancel. The fetcher reads the playlist through a DefaultUriDataSource with the given user
     * agent.
     */
    public AsyncRendererBuilder(Context context, String userAgent, String url, DemoPlayer player,ArrayList<Caption> captions) {
      this.context = context;
      this.userAgent = userAgent;
      this.url = url;
      this.player = player;
      this.captions =captions; 
      HlsPlaylistParser parser = new HlsPlaylistParser();
      playlistFetcher = new ManifestFetcher<>(url, new DefaultUriDataSource(context, userAgent),
          parser);
      EventBus.getDefault().register(this);
    }
    
    /**
     * Under EventBus defaults this runs on the thread that posted the event.
     */
    public void onEvent(SubtitleEvent event){
    	Log.i(null, "UUUU : on event.." + event.index);
    	// The text renderer index must match the one disabled at the end of onSingleManifest.
    	// event.index picks a caption source in list order.
    	player.setSelectedTrack(DemoPlayer.TYPE_TEXT, event.index);
    }

    public void init() {
      // singleLoad delivers onSingleManifest or onSingleManifestError on the player's main looper,
      // so the callbacks run on that thread.
      playlistFetcher.singleLoad(player.getMainHandler().getLooper(), this);
    }

    public void cancel() {
      canceled = true;
      EventBus.getDefault().unregister(this);
    }
    
    @Override
    public void onSingleManifestError(IOException e) {
      // After cancel, errors are not reported either.
      if (canceled) {
        return;
      }

      player.onRenderersError(e);
    }


    public void changeCaptionByIndex(int i){
    }

    @Override
    public void onSingleManifest(HlsPlaylist manifest) {
      if (canceled) {
        return;
      }

      Handler mainHandler = player.getMainHandler();
      LoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(BUFFER_SEGMENT_SIZE));
      DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

      // Stays null for a media playlist; only a master playlist gets a variant selection.
      int[] variantIndices = null;
      if (manifest instanceof HlsMasterPlaylist) {
        HlsMasterPlaylist masterPlaylist = (HlsMasterPlaylist) manifest;
        try {
          // Keeps the variants the device can decode for the default display. A decoder query
          // failure or an empty selection ends the build with onRenderersError.
          variantIndices = VideoFormatSelectorUtil.selectVideoFormatsForDefaultDisplay(context,
              masterPlaylist.variants, null, false);
        } catch (MediaCodecUtil.DecoderQueryException e) {
        	player.onRenderersError(e);
          return;
        }
        if (variantIndices.length == 0) {
        	player.onRenderersError(new IllegalStateException("No variants selected."));
          return;
        }
      }

      // The same bandwidthMeter goes to the data source and the chunk source, so
      // ADAPTIVE_MODE_SPLICE can switch variants using measured throughput.
      DataSource dataSource = new DefaultUriDataSource(context, bandwidthMeter, userAgent);
      HlsChunkSource chunkSource = new HlsChunkSource(dataSource, url, manifest, bandwidthMeter,
          variantIndices, HlsChunkSource.ADAPTIVE_MODE_SPLICE);
      // One sample source feeds the video, audio and ID3 renderers, so they share one loader and
      // one buffer.
      HlsSampleSource sampleSource = new HlsSampleSource(chunkSource, loadControl,
          /* bufferSizeContribution= */ BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE, mainHandler,
          player, DemoPlayer.TYPE_VIDEO);
      // Allows a joining time of 5000 ms and reports dropped frames to the player after 50.
      MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(context,
          sampleSource, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
          5000, mainHandler, player, 50);
      MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource,
          null, true, player.getMainHandler(),
          player, AudioCapabilities.getCapabilities(context));
      MetadataTrackRenderer<Map<String, Object>> id3Renderer = new MetadataTrackRenderer<>(
          sampleSource, new Id3Parser(), player, mainHandler.getLooper());

      renderers = new TrackRenderer[DemoPlayer.RENDERER_COUNT];
      renderers[DemoPlayer.TYPE_VIDEO] = videoRenderer;
      renderers[DemoPlayer.TYPE_AUDIO] = audioRenderer;
      renderers[DemoPlayer.TYPE_METADATA] = id3Renderer;

      // Each Caption becomes one SingleSampleSource in list order, so text track i is
      // captions.get(i); e.g. three captions give text tracks 0 to 2.
      if(captions != null && captions.size() > 0){
    	  DataSource fileDataSource =  new DefaultUriDataSource(context, bandwidthMeter, userAgent);
    	  SingleSampleSource[] textSources = new SingleSampleSource[captions.size()];
    	  int i=0;
    	  for(Caption caption: captions){
    		  Uri myUri = Uri.parse(caption.captionUrl);
    	      SingleSampleSource sssTrack =  new SingleSampleSource(myUri, fileDataSource, MediaFormat.createTextFormat("1", MimeTypes.TEXT_VTT, MediaFormat.NO_VALUE,
    	          -2L, null));
    	    	  textSources[i] =  sssTrack;
    	    	  i++;
    	  }

    	  TrackRenderer textRenderer = new TextTrackRenderer(textSources , player, player.getMainHandler().getLooper());	
    	  renderers[DemoPlayer.TYPE_TEXT] = textRenderer;    	  
      }
      player.onRenderers(renderers, bandwidthMeter);
      // The text track is disabled only after onRenderers, so playback starts with no captions
      // until a SubtitleEvent picks one.
      player.setSelectedTrack(DemoPlayer.TYPE_TEXT, DemoPlayer.TRACK_DISABLED);
      }
  }
  
}
