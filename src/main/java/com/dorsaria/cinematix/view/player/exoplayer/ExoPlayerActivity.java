package com.dorsaria.cinematix.view.player.exoplayer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;

import com.dorsaria.cinematix.R;
import com.dorsaria.cinematix.db.MovieDataSource;
import com.dorsaria.cinematix.event.SubtitleEvent;
import com.dorsaria.cinematix.model.Caption;
import com.dorsaria.cinematix.model.Movie;
import com.dorsaria.cinematix.view.player.exoplayer.player.DemoPlayer;
import com.dorsaria.cinematix.view.player.exoplayer.player.HlsRendererBuilder;
import com.dorsaria.cinematix.view.subtitle.SubTitleActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Plays a movie's HLS stream with its captions, starting with captions off. Reads CONTENT_MOVIE
 * (the Movie; its movieUrl is the stream) and CONTENT_CAPTIONS (its captions in index order, may be
 * absent). The position reached is stored with the movie on pause, in milliseconds. The video is drawn
 * on the layout's surface, the picked caption's text shown over it.
 */
public class ExoPlayerActivity extends AppCompatActivity implements SurfaceHolder.Callback, DemoPlayer.CaptionListener {

    public static final String CONTENT_MOVIE = "content_movie";
    public static final String CONTENT_CAPTIONS = "content_captions";
    private static final int REQUEST_SUBTITLE = 1;

    protected DemoPlayer player;
    private Movie movie;
    private ArrayList<Caption> captions;
    private TextView captionView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        setSupportActionBar((Toolbar) findViewById(R.id.main_toolbar));

        movie = (Movie) getIntent().getSerializableExtra(CONTENT_MOVIE);
        captions = (ArrayList<Caption>) getIntent().getSerializableExtra(CONTENT_CAPTIONS);
        if (captions == null) {
            captions = new ArrayList<Caption>();
        }
        getSupportActionBar().setTitle(movie.title);

        player = new DemoPlayer(new HlsRendererBuilder(this, getString(R.string.app_name), movie.movieUrl, captions));
        player.setCaptionListener(this);
        captionView = (TextView) findViewById(R.id.caption_tv);
        ((SurfaceView) findViewById(R.id.surface_view)).getHolder().addCallback(this);
        final MediaController mediaController = new MediaController(this);
        View root = findViewById(R.id.root);
        mediaController.setAnchorView(root);
        mediaController.setMediaPlayer(player.getPlayerControl());
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaController.show();
            }
        });
        player.prepare();
    }

    @Override
    public void onResume() {
        super.onResume();
        player.setPlayWhenReady(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        player.setPlayWhenReady(false);
        movie.recentlyPosition = (int) player.getCurrentPosition();
        new MovieDataSource().updateMovieRecentlyWatchedPosition(movie);
    }

    @Override
    public void onDestroy() {
        player.release();
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        player.setSurface(holder.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        player.setSurface(null);
    }

    @Override
    public void onCaption(String text) {
        captionView.setText(text);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_subtitle) {
            int track = player.getSelectedTrack(DemoPlayer.TYPE_TEXT);
            Intent intent = new Intent(this, SubTitleActivity.class);
            intent.putExtra(CONTENT_CAPTIONS, captions);
            intent.putExtra("content_current_caption", track >= 0 && track < captions.size() ? captions.get(track) : null);
            startActivityForResult(intent, REQUEST_SUBTITLE);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * "Off" comes back without data; a caption comes back as content_selected_caption.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SUBTITLE && resultCode == RESULT_OK) {
            Caption caption = data == null ? null : (Caption) data.getSerializableExtra("content_selected_caption");
            EventBus.getDefault().post(new SubtitleEvent(caption == null ? DemoPlayer.TRACK_DISABLED : caption.index));
        }
    }
}
