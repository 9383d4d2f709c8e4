/*
 * Gives every screen one start-up order. onCreate calls the subclass's setContentView(); then, if
 * isToolbarEnabled() is true and the layout has R.id.toolbar, it installs that toolbar as the
 * action bar, shows the Up arrow when isParentReachable() is true, and after layout reports the
 * toolbar's background colour to onToolbarSwatchReady. An Up press goes through ParentResolver,
 * which walks getParentClassNamesArray() for a loadable class other than the screen's own, starts
 * it with CLEAR_TOP and finishes this screen. The hooks default to off, so a subclass turns on
 * each feature by overriding it.
 */
package fine.radio.dancehall;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the content from setContentView(), the toolbar as action bar, and Up
 * navigation to the first reachable parent of getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds the parent screen: the first class of the activity's parent array that is not the
     * activity itself and exists.
     */
    public static class ParentResolver {

        public boolean isReachable(AndromoActivity activity, String theme) {
            return getParentClass(activity) != null;
        }

        Class<?> getParentClass(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            for (int i = 0; names != null && i < names.length; i++) {
                // Skips the activity's own class name so Up never restarts the same screen.
                if (names[i].equals(activity.getClass().getName())) continue;
                try {
                    // The first name that loads wins and later names are not tried; for example,
                    // {"a.Missing", "a.Home"} with a.Missing absent gives a.Home.
                    return Class.forName(names[i]);
                } catch (ClassNotFoundException e) {
                    // Not in this build: try the next one.
                }
            }
            // Null for a null or empty array, or when every name is the activity's own or fails to
            // load.
            return null;
        }
    } // ParentResolver

    /**
     * Sets the screen's content.
     */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() { return false; }

    public String[] getParentClassNamesArray() { return null; }

    /**
     * Only this flag decides whether the Up arrow is shown; ParentResolver is not consulted for
     * it.
     */
    protected boolean isParentReachable() { return false; }

    protected boolean isDetailActivity() { return false; }

    protected boolean getHandleCustomWindowColor() { return false; }

    protected String getActivityTitleForAnalytics() { return String.valueOf(getTitle()); }

    protected String getActivityTypeForAnalytics() { return getClass().getSimpleName(); }

    /**
     * Told the toolbar's colour once the screen is built; -1 as text colour means the toolbar
     * theme's own.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) { }

    public void onDelayedAdLoad() { }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && isParentReachable()) actionBar.setDisplayHomeAsUpEnabled(true);
            // Posted to the toolbar's queue, so the colour is read on the UI thread after onCreate
            // has returned.
            toolbar.post(new Runnable() {
                @Override
                public void run() {
                    // -1 when the background is absent or is not a plain ColorDrawable, such as a
                    // gradient.
                    int color = toolbar.getBackground() instanceof ColorDrawable
                            ? ((ColorDrawable) toolbar.getBackground()).getColor() : -1;
                    onToolbarSwatchReady(color, -1);
                }
            });
        }
    } // onCreate

    public void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        // With no action bar, which happens when the toolbar is off, the title goes to the
        // activity itself.
        if (actionBar != null) actionBar.setTitle(titleResId);
        else setTitle(titleResId);
    } // setToolbarTitle

    /**
     * Ends the subclass's menu creation.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean setIcons) {
        return super.onCreateOptionsMenu(menu);
    } // onCreateOptionsMenu

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = new ParentResolver().getParentClass(this);
            if (parent != null) {
                // CLEAR_TOP reuses a parent already in the task and removes the screens above it;
                // finish() then drops this one.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        // Other items, and Up when no parent resolves, get the framework's default handling.
        return super.onOptionsItemSelected(item);
    } // onOptionsItemSelected

} // AndromoActivity
