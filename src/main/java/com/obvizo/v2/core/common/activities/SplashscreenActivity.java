/*
 * Shows the app icon as the whole screen. The activity reads nothing from its launching intent, so
 * a deep link's data is not acted on here.
 */
package com.obvizo.v2.core.common.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.obvizo.davidrovics.app.R;

/**
 * The launcher activity. The music notification opens it with a deep link to the playing item as
 * its data.
 */
public class SplashscreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView splash = new ImageView(this);
        splash.setImageResource(R.drawable.icon);
        setContentView(splash);
    }
}
