/*
 * Shows the achievements layout with a back button that finishes the activity. The options menu is
 * filled with the shared bottom navigation entries, and the base class then supplies the return
 * value. getSource gives the tag this screen reports as its source.
 */
package com.bellazo.android.snapbucket.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.bellazo.android.snapbucket.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AchievementsActivity extends BaseSnapbucketFragmentActivity {

    private static final String SOURCE = "achievements";

    private static final Logger logger = LoggerFactory.getLogger(AchievementsActivity.class);

    @Override
    public String getSource() {
        return SOURCE;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }


    public static void startActivity(Context context) {
        final Intent intent = new Intent(context, AchievementsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.achievements);
        findViewById(R.id.b_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The entries are added before super runs, so the base's return value decides whether the
        // menu is shown.
        inflateBottomNavOptions(menu);

        return super.onCreateOptionsMenu(menu);
    }
}
