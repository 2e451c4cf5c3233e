/*
 * Lets the user pick a subtitle track from the captions passed in the launch intent, with the
 * current caption marked. The list shows an Off row first, then one row per caption, so a tapped
 * position maps to caption index position minus one. Choosing a caption finishes with RESULT_OK
 * and hands it back on the intent under "content_selected_caption"; choosing Off finishes with
 * RESULT_OK and no result data.
 */
package com.dorsaria.cinematix.view.subtitle;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorsaria.cinematix.R;
import com.dorsaria.cinematix.model.Caption;

import java.util.ArrayList;

public class SubTitleActivity extends AppCompatActivity {

    Toolbar toolbar;
    ArrayList<Caption> captions;
    Caption currentCaption;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_title);

        toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.subtitle);
        }

        Intent launchIntent = getIntent();
        // Both extras are read as Serializable; captions must be present, since the adapter and
        // the click handler call size on it.
        captions = (ArrayList<Caption>)launchIntent.getSerializableExtra("content_captions");
        currentCaption = (Caption)launchIntent.getSerializableExtra("content_current_caption");

        ListView listView = (ListView) findViewById(R.id.subtitle_list_view);
        SubTitleAdapter subTitleAdapter = new SubTitleAdapter(this, R.layout.item_subtitle, captions, currentCaption);
        listView.setAdapter(subTitleAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    Intent intent = getIntent();
                    intent.putExtra("content_selected_caption", (Parcelable[]) null);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // Row positions run from 0 to the caption count, so with 3 captions position 3
                    // maps to index 2, the last one.
                    if (position-1  < captions.size()) {
                        Caption caption = captions.get(position - 1);

                        // The launch intent itself is returned as the result, so the caller also
                        // receives its original extras next to the selection.
                        Intent intent = getIntent();
                        intent.putExtra("content_selected_caption", caption);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sub_title, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            handled = true;

        } else {
            // Any other item, such as the up arrow, closes the screen; the settings item is
            // consumed with no action.
            finish();
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
}
