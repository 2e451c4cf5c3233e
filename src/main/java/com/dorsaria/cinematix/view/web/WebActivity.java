/*
 * Shows a single web page: onCreate reads a URL and a title from the intent extras, puts the title
 * on the toolbar and action bar, and hands the URL to the WebActivityFragment declared in the
 * layout. The fragment owns the WebView and does the actual loading.
 */
package com.dorsaria.cinematix.view.web;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.dorsaria.cinematix.R;

public class WebActivity extends AppCompatActivity {
    /**
     * Both extras are read with getSerializable and cast to String, so callers must put String
     * values under these keys.
     */
    public static final String WEB_URL="web url";
    public static final String WEB_TITLE="web title";

    private String webUrl;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        Bundle b = getIntent().getExtras();
        // With no extras, webUrl stays null, no title is set and the fragment is never given a
        // URL.
        if(b!=null){
            webUrl = (String) b.getSerializable(WEB_URL);
            String webTitle = (String) b.getSerializable(WEB_TITLE);
            Log.i(null , "OOO: Web URL : "+webUrl +" : "+webTitle);
            if (toolbar != null && webTitle != null) {
                toolbar.setTitle(webTitle);
            }
            ActionBar actionBar = getSupportActionBar();
            // The up arrow is enabled only when a title was passed, so a URL sent without a title
            // gives a screen with no up arrow.
            if (actionBar != null && webTitle!= null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(webTitle);
            }
        }

        /**
         * Populate webUrl in WebActivityFragment
         * */
        WebActivityFragment fragment = (WebActivityFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        // The lookup above is cast and used without a null check, so the layout must hold a
        // WebActivityFragment under R.id.fragment; loading is skipped when no URL arrived.
        if (webUrl != null) {
            fragment.loadWebUrl(webUrl);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_web, menu);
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
        // Every other item reaches finish, including the up arrow (android.R.id.home), so up just
        // closes this screen.
        finish();

	    return super.onOptionsItemSelected(item);
    }
}
