/*
 * Shows one genre's movies as swipeable tabs, one list per tab. onCreate reads the Genre from the
 * intent, titles the toolbar with it, and requests the genre's sub-genres from the server. Tabs
 * are built only in that request's callbacks, so the pager stays empty until the network answers.
 * Every outcome (success, parse failure or network error) ends in buildTabs, which reads
 * sub-genres back from SubGenresDataSource rather than from the response. Movie taps inside any
 * tab come back through handleMovieTapped and open the detail screen.
 */
package com.dorsaria.cinematix.view.videoList;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorsaria.cinematix.R;
import com.dorsaria.cinematix.db.MovieDataSource;
import com.dorsaria.cinematix.db.SubGenresDataSource;
import com.dorsaria.cinematix.main.CinematixApplication;
import com.dorsaria.cinematix.model.Genre;
import com.dorsaria.cinematix.model.Movie;
import com.dorsaria.cinematix.model.SubGenre;
import com.dorsaria.cinematix.service.request.GetSubgenresServiceRequest;
import com.dorsaria.cinematix.service.response.GetSubgenresResponse;
import com.dorsaria.cinematix.view.videoDetail.VideoDetailActivity;

import java.util.List;

import org.json.JSONException;

public class GenreMoviesActivity extends AppCompatActivity implements VideoListFragment.VideoListFragmentListener {

    /**
     * Starting this activity requires a Genre under this key, because onCreate reads genre.title
     * right after fetching it.
     */
    public static String GENRE_EXTRA = "Genre Extra";
    private Genre genre;
    Toolbar toolbar;
    ViewPager viewPager;
    MainVideoPagerAdapter adapter;
    private MovieDataSource movieDataSource = new MovieDataSource();
    /**
     * fetchForSubGenres writes into this store and buildTabs reads from it, so the tabs reflect
     * what is stored locally, not the raw response.
     */
    private SubGenresDataSource subGenresDataSource = new SubGenresDataSource();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_genre_movies);
        viewPager = (ViewPager)findViewById(R.id.viewpager);

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            genre = (Genre) extras.getSerializable(GENRE_EXTRA);
        }

        toolbar = (Toolbar)findViewById(R.id.main_toolbar);
        if(toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setTitle(genre.title);
        }

        ActionBar mActionBar = getSupportActionBar();
        if(mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setTitle(genre.title);
        }

        // Tabs are not built here; the request's callbacks call buildTabs once it finishes.
        fetchForSubGenres();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_genre_movies, menu);
        return true;
    }

    private void buildTabs() {
        adapter = new MainVideoPagerAdapter(getSupportFragmentManager());
        List<SubGenre> subGenres = subGenresDataSource.getAllSubgenres(genre);
        // The featured tab is a synthetic SubGenre whose isFeaturedItems flag makes its fragment
        // load genre-wide videos. Its subGenreId is the genre id, so for genre 7 the fragment
        // later reads stored movies under id 7.
        SubGenre featuredItems = new SubGenre();
        featuredItems.subGenreId = genre.genreId;
        featuredItems.title = "Featured Items";
        featuredItems.genreId = genre.genreId;
        featuredItems.isFeaturedItems = true;
        VideoListFragment listFragment = VideoListFragment.newInstance(genre,featuredItems);
        adapter.addFrag(listFragment,featuredItems.title);

        // Stored sub-genres follow the featured tab in the data source's order; with none stored,
        // only the featured tab appears.
        for (SubGenre subGenre : subGenres) {
            VideoListFragment videoListFragment = VideoListFragment.newInstance(genre,subGenre);
            adapter.addFrag(videoListFragment,subGenre.title);
        }

        viewPager.setAdapter(adapter);
        TabLayout tabLayout = (TabLayout)findViewById(R.id.main_tab);
        // setupWithViewPager creates one tab per adapter page, titled with the string passed to
        // addFrag.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than settings (e.g. Home/Up) closes this screen.
        boolean handled;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            handled = true;
        } else {
            finish();
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void fetchForSubGenres() {
        String url;
        // Subscribed users get their product id appended as active_subs; everyone else gets the
        // same endpoint without that parameter.
        if(CinematixApplication.getInstance().getIabManager().isSubscribed()) {
            String productId = CinematixApplication.getInstance().getIabManager().getSubscribedProductId();
            url = "http://p4.videoportal.example/portal/v4/api_native2/listSubgenresForGenre.php?api_key=DEV&active_subs="+productId;
        }
        else {
            url = "http://p4.videoportal.example/portal/v4/api_native2/listSubgenresForGenre.php?api_key=DEV";
        }


        GetSubgenresServiceRequest getSubgenresServiceRequest = new GetSubgenresServiceRequest(this,url,genre,new Response.Listener<GetSubgenresResponse>() {
            @Override
            public void onResponse(GetSubgenresResponse getSubgenresResponse) {
                try {
                    // Storing before buildTabs matters because buildTabs reads from the data
                    // source, not from the response.
                    subGenresDataSource.createSubGenres(getSubgenresResponse.subGenres,genre);
                    buildTabs();
                } catch (JSONException e) {
                    e.printStackTrace();
                    buildTabs(); // the featured tab and the sub-genres stored so far
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                buildTabs(); // the featured tab and the sub-genres stored before
            }
        });

        RequestQueue requestQueue = CinematixApplication.getInstance().getRequestQueue();
        // The queue comes from the application instance, and Volley delivers the callbacks on the
        // main thread, where building views is allowed.
        requestQueue.add(getSubgenresServiceRequest);
    }

    @Override
    public void handleMovieTapped(Movie movie) {
        Intent intent = new Intent(this, VideoDetailActivity.class);
        // The movie travels as an extra under the detail screen's key.
        intent.putExtra(VideoDetailActivity.MOVIE_EXTRA, movie);
        startActivity(intent);
    }
}
