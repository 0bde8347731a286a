/*
 * Robolectric tests that build the podcast list and episode screens and check three things: that
 * their layouts inflate the project's custom view classes, that the repeat indicator's colour
 * filter changes with each click, and that Glide was set up with the ARGB_8888 decode format. Each
 * test builds its own activity through setup(), so every screen is created, started and resumed
 * before any assertion runs.
 */
package net.mivorio.dev459376.app948098;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * Renders the whole window into an off-screen bitmap so that each custom view's drawing code
     * actually runs, and any exception in it fails the test. One pixel is added to each side
     * because Bitmap.createBitmap rejects a width or height of zero, which the decor view can
     * report when no layout pass has sized it.
     */
    private static void draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth() + 1, root.getHeight() + 1, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void screensDrawWithTheProjectsViews() {
        Activity list = Robolectric.buildActivity(Podcast_1580881094_acec5876d8.class).setup().get();
        RecyclerView recycler = list.findViewById(R.id.recycler);
        assertTrue(recycler instanceof DetachingRecyclerView);
        // Index 0 is the first decoration added, so the divider must be added before any other
        // decoration.
        assertTrue(recycler.getItemDecorationAt(0) instanceof SelectiveDividerItemDecoration);
        assertTrue(((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0) instanceof ScrimInsetsFrameLayout);
        assertTrue(list.findViewById(R.id.track_title) instanceof ScrollingTextView);
        // The title must take focus when the screen starts, not merely exist in the layout.
        assertTrue(list.findViewById(R.id.track_title).isFocused());
        assertTrue(list.findViewById(R.id.indicator_repeat) instanceof TintableImageView);
        assertTrue(list.findViewById(R.id.indicator_shuffle) instanceof TintableImageView);
        draw(list);

        // Opens the episode screen the way the list would, passing TRACK_INDEX 0 for the first
        // track.
        Intent open = new Intent(list, Podcast_1580881094_acec5876d8_Episode.class).putExtra("TRACK_INDEX", 0);
        Activity episode = Robolectric.buildActivity(Podcast_1580881094_acec5876d8_Episode.class, open).setup().get();
        assertTrue(episode.findViewById(R.id.music_controls) instanceof SlidingPanel);
        draw(episode);
    }

    @Test
    public void indicatorTintFollowsItsState() {
        Activity list = Robolectric.buildActivity(Podcast_1580881094_acec5876d8.class).setup().get();
        View repeat = list.findViewById(R.id.indicator_repeat);
        // Checks the starting filter and then the filter after each of two clicks, so each click
        // moves the indicator to its next state. The test relies on PorterDuffColorFilter.equals
        // comparing both colour and SRC_IN mode.
        assertEquals(new PorterDuffColorFilter(0xFF9E9E9E, PorterDuff.Mode.SRC_IN), ((TintableImageView) repeat).getColorFilter());
        repeat.performClick();
        assertEquals(new PorterDuffColorFilter(0xFFFF9800, PorterDuff.Mode.SRC_IN), ((TintableImageView) repeat).getColorFilter());
        repeat.performClick();
        assertEquals(new PorterDuffColorFilter(0xFFE91E63, PorterDuff.Mode.SRC_IN), ((TintableImageView) repeat).getColorFilter());
    }

    @Test
    public void glideAppliesTheModule() throws Exception {
        // getDecodeFormat is not public on Glide, so reflection with setAccessible reads the
        // format that Glide.get built from the app's module configuration.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(RuntimeEnvironment.getApplication())));
    }
}
