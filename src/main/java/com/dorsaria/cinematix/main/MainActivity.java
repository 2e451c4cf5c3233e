package com.dorsaria.cinematix.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorsaria.cinematix.R;
import com.dorsaria.cinematix.db.GenresDataSource;
import com.dorsaria.cinematix.model.Genre;
import com.dorsaria.cinematix.service.request.GetGenresServiceRequest;
import com.dorsaria.cinematix.service.response.GenresListResponse;
import com.dorsaria.cinematix.view.premium.PremiumActivity;
import com.dorsaria.cinematix.view.recently.RecentlyViewActivity;
import com.dorsaria.cinematix.view.searchView.SearchActivity;
import com.dorsaria.cinematix.view.videoList.GenreMoviesActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * The launcher: lists the portal's genres, first from the database, then as the portal answers.
 */
public class MainActivity extends AppCompatActivity {

    private final GenresDataSource genresDataSource = new GenresDataSource();
    private List<Genre> genres = new ArrayList<Genre>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.main_toolbar));

        ListView listView = (ListView) findViewById(R.id.list_view);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MainActivity.this, GenreMoviesActivity.class);
                intent.putExtra(GenreMoviesActivity.GENRE_EXTRA, genres.get(position));
                startActivity(intent);
            }
        });
        showGenres();
        fetchForGenres();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            startActivity(new Intent(this, SearchActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_recently) {
            startActivity(new Intent(this, RecentlyViewActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_premium) {
            startActivity(new Intent(this, PremiumActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showGenres() {
        genres = genresDataSource.getAllGenres();
        adapter.clear();
        for (Genre genre : genres) {
            adapter.add(genre.title);
        }
    }

    private void fetchForGenres() {
        String url = "http://p4.videoportal.example/portal/v4/api_native2/listGenres.php?api_key=DEV";
        IabManager iabManager = CinematixApplication.getInstance().getIabManager();
        if (iabManager.isSubscribed()) {
            url += "&active_subs=" + iabManager.getSubscribedProductId();
        }
        GetGenresServiceRequest request = new GetGenresServiceRequest(this, url, new Response.Listener<GenresListResponse>() {
            @Override
            public void onResponse(GenresListResponse response) {
                try {
                    genresDataSource.clearGenres();
                    genresDataSource.createGenres(response.genres);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showGenres();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        CinematixApplication.getInstance().getRequestQueue().add(request);
    }
}
