/*
 * Shows a splash image that opens MainActivity after 3000 ms, or at once when tapped. A tap also
 * passes the default URL as start_url, so MainActivity's first back press at home reloads that
 * page instead of reaching the exit prompt.
 */
package com.webapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.yxxinglin.xzid20387.R;

public class StartActivity extends Activity {
    private Runnable launchMain = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(StartActivity.this, MainActivity.class));
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        final ImageView startImage = findViewById(R.id.start_iv);
        startImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels the timed launch so MainActivity is not started twice.
                startImage.removeCallbacks(launchMain);
                startActivity(new Intent(StartActivity.this, MainActivity.class).
                        putExtra("start_url", getString(R.string.web_url)));
                finish();
            }
        });
        startImage.postDelayed(launchMain, 3000);
    }

    @Override
    protected void onDestroy() {
        // Drops a still-pending launch once the splash is gone.
        findViewById(R.id.start_iv).removeCallbacks(launchMain);
        super.onDestroy();
    }
}
