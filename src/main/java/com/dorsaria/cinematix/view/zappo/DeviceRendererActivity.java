/*
 * Lets the user pick a ZappoTV device for a movie. onCreate reads the Movie from the intent
 * extras, titles the toolbar and hands the movie to the DeviceRendererActivityFragment in the
 * layout. That fragment discovers the devices and starts playback on the one chosen.
 */
package com.dorsaria.cinematix.view.zappo;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.dorsaria.cinematix.R;
import com.dorsaria.cinematix.model.Movie;
import com.dortelix.sdk.ZappoTVRenderer;

import java.util.List;

public class DeviceRendererActivity extends AppCompatActivity {

    /**
     * The same key is used by the fragment and by TVMediaActivity to pass the Movie on, so all
     * three must agree on it.
     */
    public static final String MOVIE_EXTRA = "movie";
    public static final String ZAPPOS_TV_RENDERER = "zappos";

    Toolbar toolbar;
    Movie movie;
    List<ZappoTVRenderer>  renderers;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_renderer);
        Bundle extra = getIntent().getExtras();
        if(extra!=null)
        {
            movie = (Movie) extra.getSerializable(MOVIE_EXTRA);
        }

        toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setTitle("Please select a device");
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


        DeviceRendererActivityFragment fragment = (DeviceRendererActivityFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);

        // The fragment reads movie only when a device is tapped, so setting it after the layout
        // has created the fragment is early enough; it is null if no extras arrived.
        fragment.movie=movie;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_device_renderer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here; any item other than settings closes the screen.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }
        finish();
        return super.onOptionsItemSelected(item);
    }
}
