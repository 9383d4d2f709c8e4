// getAdId is a STAND-IN for the ad network (not part of this build); the other members do their real work.
package fine.radio.dancehall;

import android.content.Context;

/**
 * Ad settings and the app facts that ads and sharing use. The ad network is not part of this
 * build (see AdLoader, a stand-in that shows no ads): getAdId answers "no ad unit".
 */
public final class AdHelper {

    /**
     * The class holds only static members and is never instantiated.
     */
    private AdHelper() { }

    /**
     * Stand-in: there is no ad unit, so 0.
     */
    public static int getAdId(Context context) {
        // The result does not depend on the context passed in.
        return 0;
    } // getAdId

    /**
     * The theme's primary colour.
     */
    public static int getDefaultColor(Context context) {
        // Looks up R.color.primary in the context's resources and returns it as a packed ARGB int.
        return context.getResources().getColor(R.color.primary);
    } // getDefaultColor

    /**
     * The app's name as the launcher shows it.
     */
    public static String getAppName(Context context, int defaultColor) {
        // Reads the label from the application info through the package manager; the colour
        // argument does not change the result.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    } // getAppName

} // AdHelper
