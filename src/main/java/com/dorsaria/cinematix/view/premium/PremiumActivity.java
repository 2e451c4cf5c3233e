package com.dorsaria.cinematix.view.premium;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.dorsaria.cinematix.R;

/**
 * Hosts PremiumActivityFragment: the premium plans and the promo code dialog.
 */
public class PremiumActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);
        setSupportActionBar((Toolbar) findViewById(R.id.main_toolbar));
        // No plans are known here, so the fragment fetches them from the portal.
        PremiumActivityFragment fragment = (PremiumActivityFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        fragment.showSubscription(null);
    }
}
