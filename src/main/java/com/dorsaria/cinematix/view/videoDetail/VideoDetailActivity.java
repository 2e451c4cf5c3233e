/*
 * Shows one movie's detail screen: the Movie from the launch extras is handed to the embedded
 * VideoDetailActivityFragment, and the toolbar menu offers favorites, a web info page, sharing and
 * playing on a TV. Menu items are recomputed from activity state each time the menu is built, so
 * state changes go through supportInvalidateOptionsMenu. The TV item follows renderer discovery:
 * the ZappoTV listener calls showPlayOnTv, which stores the flag and rebuilds the menu.
 * handlePlayMovie marks the movie recently watched, saves it, then starts the player activity.
 */
package com.dorsaria.cinematix.view.videoDetail;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.dorsaria.cinematix.R;
import com.dorsaria.cinematix.db.MovieDataSource;
import com.dorsaria.cinematix.model.Caption;
import com.dorsaria.cinematix.model.Movie;
import com.dorsaria.cinematix.util.ContentItem;
import com.dorsaria.cinematix.view.player.VungleWithHLSActivity;
import com.dorsaria.cinematix.view.player.exoplayer.ExoPlayerActivity;
import com.dorsaria.cinematix.view.web.WebActivity;
import com.dortelix.sdk.ZappoTVController;
import com.dortelix.sdk.ZappoTVListener;
import com.dortelix.sdk.ZappoTVRenderer;
import com.dortelix.sdk.dlna.BRecv;

import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.List;

public class VideoDetailActivity extends AppCompatActivity {
    /**
     * Extra keys read in onCreate; the launching screen must use these same strings.
     */
    public static String MOVIE_EXTRA = "Movie Extra";
    /**
     * Set from the movie's moreInfo; when non-null the info menu item is shown and opens it in
     * WebActivity.
     */
    public String movieWebUrl;
    public static String TV_SHOW_EPISODE = "tv show episode";
    Movie movie;
    private Boolean tvShowEpisode;
    /**
     * Persists the favorites and recently watched flags of movie.
     */
    MovieDataSource movieDataSource = new MovieDataSource();

    Toolbar toolbar;

    private ShareActionProvider mShareActionProvider;
    private Intent mShareIntent;

    /**
     * Last list returned by getDiscoveredRenderers, refreshed on every renderer list update.
     */
    List<ZappoTVRenderer> renderers;

    /**
     * Read when the menu is built; changed only through showPlayOnTv.
     */
    Boolean isPlayTVOn = false;

    // Kept here because the SDK holds its listeners weakly.
    private ZappoTVListenerVideoDetail zappoTVListener = new ZappoTVListenerVideoDetail();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_detail);

        supportInvalidateOptionsMenu();

        // Looked up by id and used without a null check, so the layout must provide it.
        VideoDetailActivityFragment fragment = (VideoDetailActivityFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            movie = (Movie) extras.getSerializable(MOVIE_EXTRA);
            // getBoolean yields false when the extra is absent.
            tvShowEpisode = extras.getBoolean(TV_SHOW_EPISODE);
            if (movie != null) {
                fragment.updateMovie(movie);
            }

            if (movie.moreInfo != null) {
                movieWebUrl = movie.moreInfo;
            }
        }


        toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setTitle(movie.title);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Joins the SDK as the device list screen does, so the TV item follows renderer discovery.
        try {
            ZappoTVController.initialize(this, "YOUR_ZAPPOTV_API_KEY");
        } catch (InvalidKeyException e) {
        }
        ZappoTVController.registerListener(zappoTVListener);
        // Renderers found before this screen opened show the TV item at once.
        zappoTVListener.onRendererListUpdate();
    }

    /**
     * Delegates casting to the fragment's playOnTv; reached from the TV menu item.
     */
    private void playOnTv() {
        VideoDetailActivityFragment fragment = (VideoDetailActivityFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        fragment.playOnTv();
    }

    void handlePlayMovie(String videoDetailJson, ArrayList<Caption> captions) {
        // Marked and stored before the player starts, so the stored flag does not depend on what
        // happens in the player.
        movie.recentlyWatched = true;
        movieDataSource.updateMovieRecentlyWatched(movie);

        Intent launchPlayer = new Intent(this, VungleWithHLSActivity.class);
        // The JSON uses VungleWithHLSActivity's key while movie and captions use
        // ExoPlayerActivity's keys; the player must read these same constants.
        launchPlayer.putExtra(VungleWithHLSActivity.VIDEO_DETAIL_JSON, videoDetailJson);
        launchPlayer.putExtra(ExoPlayerActivity.CONTENT_MOVIE, movie);
        launchPlayer.putExtra(ExoPlayerActivity.CONTENT_CAPTIONS, captions);
        startActivity(launchPlayer);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_video_detail, menu);

        MenuItem favoritesItem = menu.findItem(R.id.action_favorites);
        // Icons come from movie.isFavorites each time the menu is rebuilt, so any invalidate
        // resets them to the stored flag.
        if (movie.isFavorites) {
            favoritesItem.setIcon(R.drawable.ic_favorite);
        } else {
            favoritesItem.setIcon(R.drawable.ic_favorite_border);
        }

        MenuItem imdbItem = menu.findItem(R.id.action_info);
        if (movieWebUrl != null) {
            imdbItem.setVisible(true);
        } else {
            imdbItem.setVisible(false);
        }

        MenuItem tvItem = menu.findItem(R.id.action_tv);
        // The TV item shows only when renderers are known and the movie is not a TV show: two
        // renderers and a film show it, two renderers and a TV show hide it.
        if (isPlayTVOn) {
            if (!movie.isTVShow()) {
                tvItem.setVisible(true);
            } else {
                tvItem.setVisible(false);
            }
        } else {
            tvItem.setVisible(false);
        }

        MenuItem shareItem = menu.findItem(R.id.action_share);
        // Fetch and store ShareActionProvider
        mShareActionProvider = new ShareActionProvider(this);
        MenuItemCompat.setActionProvider(shareItem, mShareActionProvider);
        ContentItem contentItem = new ContentItem(1, R.string.app_name);
        contentItem.getShareIntent(this);
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(mShareIntent);
        }


        onShareAction();
        return true;
    }

    private void onShareAction() {
        String appPackageName = getPackageName();
        String marketUrl = "https://play.google.com/store/apps/details?id="+appPackageName;
        // Add data to the intent, the receiving app will decide
        // what to do with it.
        String yourShareText = getResources().getString(R.string.share_text) + " " + marketUrl;

        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setType("text/plain");

        VideoDetailActivityFragment fragment = (VideoDetailActivityFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (fragment != null) {
            Uri bmpUri = fragment.saveImageToTemp();
            if (bmpUri != null) {
                share.putExtra(Intent.EXTRA_STREAM, bmpUri);
                share.setType("image/*");
            }
        }

        share.putExtra(Intent.EXTRA_TEXT, yourShareText);

        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(share);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Defaults to handled; only items outside the three known ids are passed to the
        // superclass.
        boolean handled = true;

        if (id == R.id.action_tv) {
            playOnTv();
        } else if (id == R.id.action_favorites) {
            // Toggles the flag, updates the icon in place and persists the new value.
            if (movie.isFavorites) {
                movie.isFavorites = false;
                item.setIcon(R.drawable.ic_favorite_border);
            } else {
                movie.isFavorites = true;
                item.setIcon(R.drawable.ic_favorite_black_24dp);
            }
            movieDataSource.updateMovieFavorites(movie);
        } else if (id == R.id.action_info) {
            if (movieWebUrl != null) {
                Intent launchIntent = new Intent(this, WebActivity.class);
                launchIntent.putExtra(WebActivity.WEB_URL, movieWebUrl);
                launchIntent.putExtra(WebActivity.WEB_TITLE, movie.title);
                startActivity(launchIntent);
            }
        } else {
            // Other items, such as the up arrow, close the screen.
            finish();
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Invalidating the menu makes onCreateOptionsMenu run again and read the new isPlayTVOn.
     */
    public void showPlayOnTv(Boolean show) {
        isPlayTVOn = show;
        supportInvalidateOptionsMenu();
    }

    /**
     * Apart from onRendererListUpdate, the callbacks only log, defer to the superclass or do
     * nothing.
     */
    private class ZappoTVListenerVideoDetail extends ZappoTVListener {

        @Override
        public void onPlaylistUpdate() {
            Log.i(null, "333OnPlayListUpdate");
        }

        @Override
        public void onVolumeUpdate(int volume) {
            Log.i(null, "333OnVolumn updated : " + volume);
        }

        @Override
        public void onMuteUpdate(boolean mute) {
            Log.i(null, "333OnMuteUpdate");
        }

        @Override
        public void onLoopModeUpdate(BRecv.LoopMode mode) {
            Log.i(null, "TTT : 3333onLoopModeUpdate");
        }

        @Override
        public void onTimeElapsedUpdate(int seconds) {
            Log.i(null, "TTT : 33onTimeElapsedUpdate : " + seconds);
        }

        @Override
        public void onCurrentItemUpdate() {
            Log.i(null, "TTT : 3333onCurrentItemUpdate");
        }

        @Override
        public void onPlaylistPositionUpdate(int position) {
            Log.i(null, "TTT : 3333Position: " + position);
        }

        @Override
        public void onTransportStateUpdate() {
            Log.i(null, "TTT : 3333onTransportStateUpdate");
        }

        @Override
        public void onIsAirPlayDeviceUpdate() {
            Log.i(null, "Air play device update");
            super.onIsAirPlayDeviceUpdate();
        }

        @Override
        public void onSelectedRendererUpdate() {
            Log.i(null, "3333onSelectedRendererUpdate");
            super.onSelectedRendererUpdate();
        }

        @Override
        public void onRendererListUpdate() {
            Log.i (null, "TTT : 333onRendererListUpdate");
            renderers = ZappoTVController.getDiscoveredRenderers();
            Log.i (null, "TTT : Renderer count: "+renderers.size());
            // Any discovered renderer shows the TV item: 0 hides it, 1 or more show it.
            if (renderers.size() > 0) {
                showPlayOnTv(true);
            } else {
                showPlayOnTv(false);
            }
        }

        @Override
        public void onMediaServerListUpdate() {

        }

        @Override
        public void onNetworkUpdate(boolean connected) {

        }

        @Override
        public void onAirPlayPasswordRequested() {

        }

        @Override
        public void onMediaPlaybackEndedUpdate() {

        }

    }
}
