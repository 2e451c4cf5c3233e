/*
 * Screen for playing a movie on a chosen TV device. onCreate reads the Movie and the device UUID
 * from the intent, passes both to the TVMediaActivityFragment in the layout and shows its
 * background image. It starts the ZappoTV integration only when Wi-Fi is connected. displayTitle
 * shows which device is playing.
 */
package com.dorsaria.cinematix.view.zappo;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.dorsaria.cinematix.R;
import com.dorsaria.cinematix.model.Movie;
import com.dortelix.sdk.ZappoTVRenderer;

public class TVMediaActivity extends AppCompatActivity {

    /**
     * Holds the renderer UUID put by DeviceRendererActivityFragment; it is read with getString, so
     * it must be a String extra.
     */
    public static final String SELECTED_DEVICE_ID = "selected device id";
    Toolbar toolbar;

    Movie movie;
    String selectedDeviceId;
    TVMediaActivityFragment fragment;
    ZappoTVRenderer renderer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tvmedia);

        Bundle extra = getIntent().getExtras();

        if(extra!=null){
            movie = (Movie) extra.getSerializable(DeviceRendererActivity.MOVIE_EXTRA);
            selectedDeviceId = extra.getString(SELECTED_DEVICE_ID);
            Log.i(null, "TTT Selected DEVICE : "+selectedDeviceId);
        }

        toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        TVMediaActivityFragment fragment = (TVMediaActivityFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);

        fragment.movie = movie;
        // The fragment's value is overwritten only when an ID arrived, so otherwise whatever the
        // fragment already holds is kept.
        if(selectedDeviceId!=null){
            fragment.selectedDeviceId = selectedDeviceId;
        }

        // Called before the Wi-Fi check, so the background appears even when no device integration
        // starts.
        fragment.displayBackgroundImage();

        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Without a connected Wi-Fi network integrateZappos is never called here, so this screen
        // makes no attempt to reach the device.
        if (wifiInfo != null && wifiInfo.isConnected()) {
            fragment.integrateZappos();
        }
    }


    /**
     * Example: title "Living Room" gives "Playing on Living Room" on both the toolbar and the
     * action bar; setSupportActionBar is repeated so the toolbar is the action bar before its
     * title changes.
     */
    public void displayTitle(String title){
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setTitle("Playing on "+title);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Playing on "+title);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_tvmedia, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here; any item other than device selection stops playback and closes the screen.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_device) {
            // Opens device selection on top of this screen with the same movie; this screen keeps
            // running and stopPlaying is not called on this path.
            Intent intent = new Intent(this , DeviceRendererActivity.class);
            intent.putExtra( DeviceRendererActivity.MOVIE_EXTRA , movie);
            startActivity(intent);
            return true;
        }

        TVMediaActivityFragment fragment = (TVMediaActivityFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        // The up arrow also lands here, so up stops playback and closes rather than returning to a
        // parent screen.
        fragment.stopPlaying();

        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

}
