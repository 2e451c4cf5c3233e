package com.dorsaria.cinematix.view.searchView;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorsaria.cinematix.R;
import com.dorsaria.cinematix.db.MovieDataSource;
import com.dorsaria.cinematix.main.CinematixApplication;
import com.dorsaria.cinematix.model.Movie;
import com.dorsaria.cinematix.service.request.SearchForVideoRequest;
import com.dorsaria.cinematix.service.response.SearchForVideoResponse;
import com.dorsaria.cinematix.view.videoDetail.VideoDetailActivity;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Searches the portal's videos by keywords and lists the results; a tap opens the video's details.
 */
public class SearchActivity extends AppCompatActivity {

    private ArrayList<Movie> movies = new ArrayList<Movie>();
    private SearchVideoAdapter adapter;
    private EditText keywordsEt;
    private MovieDataSource movieDataSource = new MovieDataSource();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        setSupportActionBar((Toolbar) findViewById(R.id.main_toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.action_search);
        }

        keywordsEt = (EditText) findViewById(R.id.search_text);
        findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(keywordsEt.getText().toString().trim());
            }
        });

        ListView listView = (ListView) findViewById(R.id.list_view);
        adapter = new SearchVideoAdapter(this, R.layout.item_search_video, movies);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openMovie(movies.get(position));
            }
        });
    }

    private void search(String keywords) {
        String url = "https://api.videoservice.example/portal/v4/api_native2/searchVideos.php?api_key=DEV";
        if (CinematixApplication.getInstance().getIabManager().isSubscribed()) {
            url += "&active_subs=" + CinematixApplication.getInstance().getIabManager().getSubscribedProductId();
        }
        SearchForVideoRequest request = new SearchForVideoRequest(url + "&keywords=", Uri.encode(keywords), this,
                new Response.Listener<SearchForVideoResponse>() {
                    @Override
                    public void onResponse(SearchForVideoResponse response) {
                        try {
                            adapter.updateList(movieDataSource.parseRelatedVideos(response.movies));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
        CinematixApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * A result not stored yet is saved first, so its details can be stored when its screen fetches
     * them; a stored one opens as stored, keeping its genre and details.
     */
    private void openMovie(Movie selected) {
        // The stored row carries the favourite and watched flags that a listed entry lacks.
        Movie stored = movieDataSource.findExistingMovie(selected.movieId);
        if (stored == null) {
            movieDataSource.saveSearchedMovie(selected);
            stored = movieDataSource.findExistingMovie(selected.movieId);
        }
        Intent intent = new Intent(this, VideoDetailActivity.class);
        intent.putExtra(VideoDetailActivity.MOVIE_EXTRA, stored);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The only item is Up, which closes the screen.
        finish();
        return true;
    }
}
