/*
 * Checks the video detail screen against the portal stub: details, related videos, episodes,
 * playing, favourites, the info page, sharing and the TV item. Each test stores its movie and
 * opens the screen with it. The list of screens is closed after each test, and the SDK state and
 * FileProvider roots are reset before each one.
 */
package com.dorsaria.cinematix.view.videoDetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsaria.cinematix.Portal;
import com.dorsaria.cinematix.R;
import com.dorsaria.cinematix.db.MovieDataSource;
import com.dorsaria.cinematix.model.Caption;
import com.dorsaria.cinematix.model.Movie;
import com.dorsaria.cinematix.view.player.VungleWithHLSActivity;
import com.dorsaria.cinematix.view.player.exoplayer.ExoPlayerActivity;
import com.dorsaria.cinematix.view.web.WebActivity;
import com.dorsaria.cinematix.view.zappo.DeviceRendererActivity;
import com.dortelix.sdk.ZappoTVController;
import com.dortelix.sdk.dlna.BehindKeyCheck;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tv.DlnaTv;

@RunWith(RobolectricTestRunner.class)
public class VideoDetailActivityTest {

    /**
     * Movies are stored here before opening and read back to check what the screen saved.
     */
    private final MovieDataSource movies = new MovieDataSource();
    /**
     * Every screen opened by open, so closeScreens can tear all of them down.
     */
    private final List<ActivityController<VideoDetailActivity>> screens = new ArrayList<ActivityController<VideoDetailActivity>>();

    @BeforeClass
    public static void portal() {
        Portal.start();
    }

    /**
     * The screen initialises the SDK (the directory stand-in refuses the key; the controller
     * stands) and registers its TV listener.
     * FileProvider keeps its roots across tests, whose cache folders differ: cleared.
     */
    @Before
    public void sdk() throws Exception {
        // The SDK state is reset in this order: directory started, controller closed, then
        // FileProvider's cached roots cleared by reflection on its private static map.
        BehindKeyCheck.startDirectory();
        ZappoTVController.close();
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * A screen left open would take its late portal answers in the next test and rebuild its menu
     * there, putting its own cache folder into FileProvider's roots: closed.
     */
    @After
    public void closeScreens() {
        // Each screen is paused, stopped and destroyed in lifecycle order.
        for (ActivityController<VideoDetailActivity> screen : screens) screen.pause().stop().destroy();
    }

    /** A featured copy: its details come from the portal under the portal's id, its flags stay. */
    @Test
    public void showsTheDetailsAndRelatedVideosAndPlaysWithTheDetailAndCaptions() throws Exception {
        // The featured suffix on the id makes this a featured copy, which the portal answers for
        // under 101.
        Movie movie = store("101" + MovieDataSource.FEATURED_ITEM_VIDEO, "The Long Harbour");
        movie.isFavorites = true;
        movies.updateMovieFavorites(movie);
        final VideoDetailActivity activity = open(movie);
        final ListView related = (ListView) activity.findViewById(R.id.related_list);
        // Portal.await is given the condition that both the web URL and the two related videos
        // have arrived.
        Portal.await(() -> activity.movieWebUrl != null && related.getCount() == 2);
        assertEquals("A fishing town waits out a winter storm.", text(activity, R.id.movie_desc));
        assertEquals("PG", text(activity, R.id.movie_mpaa_rating));
        assertEquals("96 min", text(activity, R.id.movie_length));
        // The stored copy keeps its favourite flag and gains the portal's type "movie".
        Movie stored = movies.findExistingMovie(movie.movieId);
        assertTrue(stored.isFavorites);
        assertEquals("movie", stored.movieType);

        // Play starts the ad-capable player with the portal detail JSON (one preroll), the
        // playlist URL and both captions, and marks the movie as recently watched.
        activity.findViewById(R.id.play_button).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(VungleWithHLSActivity.class.getName(), player.getComponent().getClassName());
        JSONObject detail = new JSONObject(player.getStringExtra(VungleWithHLSActivity.VIDEO_DETAIL_JSON));
        assertEquals(1, detail.getJSONObject("ads").getInt("prerolls"));
        Movie played = (Movie) player.getSerializableExtra(ExoPlayerActivity.CONTENT_MOVIE);
        assertEquals("http://p4.videoportal.example/media/101/index.m3u8", played.movieUrl);
        assertEquals(2, ((ArrayList<Caption>) player.getSerializableExtra(ExoPlayerActivity.CONTENT_CAPTIONS)).size());
        assertTrue(movies.findExistingMovie(movie.movieId).recentlyWatched);

        // Related row 1 is 201, stored with its portal title before it opens.
        related.performItemClick(null, 1, 1);
        Movie opened = (Movie) shadowOf(activity).getNextStartedActivity().getSerializableExtra(VideoDetailActivity.MOVIE_EXTRA);
        assertEquals("201", opened.movieId);
        assertEquals("Open Mic Night", movies.findExistingMovie("201").title);
    }

    /** An episode stored under its sub-genre opens as stored: the Crime grid keeps it. */
    @Test
    public void aTvShowListsItsEpisodesAndAStoredEpisodeOpensAsStored() throws Exception {
        // 103 is saved again after its genre is set, so it is stored under sub-genre 12.
        Movie pilot = store("103", "Cold Case Files: Pilot");
        pilot.genreId = "12";
        movies.saveSearchedMovie(pilot);
        final VideoDetailActivity activity = open(store("102", "Cold Case Files"));
        final ListView episodes = (ListView) activity.findViewById(R.id.episode_list);
        // Portal.await is given the condition that both episodes are listed.
        Portal.await(() -> episodes.getCount() == 2);
        episodes.performItemClick(null, 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The episode opens flagged as a TV show episode, with the stored 103.
        assertTrue(intent.getBooleanExtra(VideoDetailActivity.TV_SHOW_EPISODE, false));
        assertEquals("103", ((Movie) intent.getSerializableExtra(VideoDetailActivity.MOVIE_EXTRA)).movieId);
        // Genre 12 still holds exactly one movie after the episode opens.
        assertEquals(1, movies.getMoviesWithGenreId("12").size());
    }

    @Test
    public void theFavouriteItemFlipsItsIconAndIsStored() throws Exception {
        Movie movie = store("201", "Open Mic Night");
        VideoDetailActivity activity = open(movie);
        assertEquals(R.drawable.ic_favorite_border, iconOf(activity));
        // Called directly rather than through a click.
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.action_favorites));
        // After toggling, the icon is ic_favorite_black_24dp. A screen opened later with the
        // stored favourite shows ic_favorite instead.
        assertEquals(R.drawable.ic_favorite_black_24dp, iconOf(activity));
        assertTrue(movies.findExistingMovie("201").isFavorites);
        assertEquals(R.drawable.ic_favorite, iconOf(open(movies.findExistingMovie("201"))));
    }

    @Test
    public void theInfoItemOpensTheMoreInfoPage() throws Exception {
        final VideoDetailActivity activity = open(store("201", "Open Mic Night"));
        // The info item becomes visible only after the portal answers, so it is awaited before the
        // click.
        Portal.await(() -> menu(activity).findItem(R.id.action_info).isVisible());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_info));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Builds the web screen from the started intent to check its title and the last URL
        // loaded.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals("Open Mic Night", ((Toolbar) web.findViewById(R.id.main_toolbar)).getTitle());
        WebView page = (WebView) web.findViewById(R.id.webview);
        assertEquals("http://p4.videoportal.example/info/201.html", shadowOf(page).getLastLoadedUrl());
    }

    /** The share provider's intent is read from its chooser model (appcompat keeps it there). */
    @Test
    public void theShareItemOffersTheTextWithTheStoreLinkAndTheThumbnail() throws Exception {
        final VideoDetailActivity activity = open(store("201", "Open Mic Night"));
        Portal.await(() -> activity.movieWebUrl != null);
        // ActivityChooserModel is internal to appcompat, so its static get and its getIntent are
        // reached by reflection, using the share history file name.
        Class<?> model = Class.forName("android.support.v7.widget.ActivityChooserModel");
        Method get = model.getDeclaredMethod("get", Context.class, String.class);
        get.setAccessible(true);
        Method getIntent = model.getDeclaredMethod("getIntent");
        getIntent.setAccessible(true);
        Intent share = (Intent) getIntent.invoke(get.invoke(null, activity, "share_history.xml"));
        // The text is share_text, a space, then the store link.
        assertEquals(activity.getString(R.string.share_text) + " https://play.google.com/store/apps/details?id=com.dorsaria.cinematix",
                share.getStringExtra(Intent.EXTRA_TEXT));
        // The thumbnail is shared as a content URI. Its last path segment names a non-empty file
        // in the cache folder.
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());
        assertTrue(new File(activity.getCacheDir(), image.getLastPathSegment()).length() > 0);
    }

    /** A12: TVs found before the screen opened show its TV item, which opens the device list. */
    @Test
    public void theTvItemShowsTheTvsFoundBeforeTheScreenOpenedAndOpensTheDeviceList() throws Exception {
        // The SDK is started against a plain activity before any detail screen exists.
        BehindKeyCheck.start(Robolectric.setupActivity(Activity.class));
        // A DLNA renderer is started on port argument 0 and must be found before the screen opens.
        DlnaTv tv = new DlnaTv("Den", "Lumen DMR-100", "5e1f0000-0000-4000-8000-0000000000d1").start(0);
        try {
            // Portal.await is given the condition that exactly one renderer has been discovered.
            Portal.await(() -> ZappoTVController.getDiscoveredRenderers().size() == 1);
            VideoDetailActivity activity = open(store("201", "Open Mic Night"));
            assertTrue(menu(activity).findItem(R.id.action_tv).isVisible());
            assertTrue(shadowOf(activity).clickMenuItem(R.id.action_tv));
            assertEquals(DeviceRendererActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } finally {
            tv.stop();
            BehindKeyCheck.stop();
        }
    }

    /**
     * Stores a movie with a thumbnail URL built from its id, which the share test needs. The
     * caller may change the returned instance and store it again.
     */
    private Movie store(String id, String title) {
        Movie movie = new Movie();
        movie.movieId = id;
        movie.title = title;
        movie.thumbnailUrl = "http://p4.videoportal.example/thumbs/" + id + ".png";
        movies.saveSearchedMovie(movie);
        return movie;
    }

    /**
     * Every controller built here is recorded, so closeScreens can tear it down.
     */
    private VideoDetailActivity open(Movie movie) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoDetailActivity.class)
                .putExtra(VideoDetailActivity.MOVIE_EXTRA, movie);
        ActivityController<VideoDetailActivity> screen = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    private static Menu menu(VideoDetailActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu();
    }

    /**
     * The resource id the favourites icon was created from.
     */
    private static int iconOf(VideoDetailActivity activity) {
        return shadowOf(menu(activity).findItem(R.id.action_favorites).getIcon()).getCreatedFromResId();
    }

    private static String text(VideoDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
