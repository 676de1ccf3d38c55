/*
 * Checks the splash screen: the launcher intent resolves to StartActivity, which starts
 * MainActivity and finishes three seconds later. A tap on its image does the same at once, with
 * the web_url resource as start_url, and stops the timer, and back leaves nothing started. Each
 * test moves the main looper's clock by hand to reach or pass the three-second mark.
 */
package com.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.yxxinglin.xzid20387.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

// Starts the app as the launcher does; the README's start command runs this class.
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherShowsSplashForThreeSecondsThenMainActivityOnWebUrl() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(StartActivity.class.getName(), launch.getComponent().getClassName());
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        // 2800 ms falls short of the delay, and the further 200 ms reaches exactly 3000, so the
        // start comes at three seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2800));
        assertNull(shadowOf(start).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());

        // Built from the intent the splash sent, MainActivity loads the web_url resource, as after
        // a normal launch.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        WebView web = main.findViewById(R.id.main_wv);
        assertEquals(app.getString(R.string.web_url), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void tapOnSplashOpensWebUrlAndStopsTheTimer() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.start_iv).performClick();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(app.getString(R.string.web_url), next.getStringExtra("start_url"));
        assertTrue(start.isFinishing());

        // Three more seconds start nothing, so the tap removed the timed start instead of merely
        // beating it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void backOnSplashCancelsTheLaunch() {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        // Nothing starts three seconds after back and teardown, so the pending start was dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
