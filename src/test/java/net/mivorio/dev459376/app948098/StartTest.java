/*
 * Checks that the launcher screen and the web screen each show their own title in the toolbar.
 * Each screen is set up, its support action bar title is read, and it is then paused, stopped and
 * destroyed before the next one starts.
 */
package net.mivorio.dev459376.app948098;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static CharSequence toolbarTitle(Class<? extends AppCompatActivity> type) {
        ActivityController<? extends AppCompatActivity> controller = Robolectric.buildActivity(type).setup();
        CharSequence title = controller.get().getSupportActionBar().getTitle();
        // Tearing the activity down before returning keeps the first screen from staying alive
        // while the second is checked.
        controller.pause().stop().destroy();
        return title;
    }

    @Test
    public void launcherAndWebScreenShowTheirTitles() {
        // This activity is only built, not set up; it is used just to read string resources.
        Activity app = Robolectric.buildActivity(Podcast_1580881094_acec5876d8.class).get();
        assertEquals(app.getString(R.string.Podcast_1580881094_acec5876d8_activity_title),
                toolbarTitle(Podcast_1580881094_acec5876d8.class));
        assertEquals(app.getString(R.string.Website720101_activity_title), toolbarTitle(Website720101.class));
    }
}
