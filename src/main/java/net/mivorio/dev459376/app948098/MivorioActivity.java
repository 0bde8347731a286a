/*
 * Base of every screen: onCreate inflates the screen's layout through the setContentView() hook
 * and, when the screen asks for it, makes the layout's Toolbar (id toolbar) the action bar, with
 * Up shown when a parent screen can be reached or the screen is a detail screen. Up starts the
 * parent named in the activity class array, or finishes the screen when there is none.
 */
package net.mivorio.dev459376.app948098;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Answers whether Up can reach a parent screen: the parent is the entry of the activity
     * class array that this screen's class name extends with "_", e.g.
     * Podcast_1580881094_acec5876d8 for Podcast_1580881094_acec5876d8_Episode. Screens listed
     * in the array themselves are top-level screens and have no parent.
     */
    public static class ActivityHelper {
        public boolean isReachable(MivorioActivity activity, String style) {
            return getParentClassName(activity) != null;
        }
    }

    /**
     * Returns the fully qualified class name of the activity's parent screen, or null.
     */
    private static String getParentClassName(MivorioActivity activity) {
        String className = activity.getClass().getName();
        String packageName = activity.getPackageName() + ".";
        for (String name : activity.getParentClassNamesArray()) {
            String parentName = packageName + name;
            if (className.startsWith(parentName + "_")) {
                return parentName;
            }
        }
        return null;
    }

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /**
     * No screen colours the window itself, so the theme's window colours stay in use.
     */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Inflates the screen's layout; called by onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkChecker.init(getApplicationContext());
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable() || isDetailActivity());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No colour is taken from artwork, so screens get -1 for both colours and keep the
        // theme's. Ads may load once the screen is laid out.
        onToolbarSwatchReady(-1, -1);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * Called once the screen is laid out; screens (re)load their ads here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with the toolbar background and text colours; -1 means no colour is known.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /**
     * The window title is shown by the action bar too.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called at the end of a screen's onCreateOptionsMenu; the app has no menu items common to
     * all screens to add.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parentName = getParentClassName(this);
            if (parentName != null) {
                Intent intent = new Intent();
                intent.setClassName(this, parentName);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
