// STAND-IN for the ad network (not part of this build): loads no ad. See README, "Stand-ins".
package fine.radio.dancehall;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad network, which is not part of this build: it loads no ad and keeps the ad
 * space hidden.
 */
public final class AdLoader {

    /**
     * The class holds only static members and is never instantiated.
     */
    private AdLoader() { }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        // Sets the ad layout to GONE so it takes no room in the screen; a null layout is skipped.
        if (adLayout != null) adLayout.setVisibility(View.GONE);
    } // loadContentAd

    /**
     * Does nothing, so it may be called at any time.
     */
    public static void refresh() { }

} // AdLoader
