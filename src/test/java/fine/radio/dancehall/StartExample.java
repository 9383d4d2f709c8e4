/*
 * Runs the app's launcher screen under Robolectric the way the host would and reports what it
 * shows. It resolves the activity class from the launch intent and registers a created
 * AudioService as the binder for that component. It then sets up the activity and prints the
 * station rows, the visible playback controls and the now-playing text. Finally it renders the
 * decor view into target/screenshot.png. The qualifiers fix the window at 360x640dp, so the
 * screenshot always has the same size.
 */
package fine.radio.dancehall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start: does the host's part (starts the launcher activity of the manifest's launch
 * intent), prints what the screen shows and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartExample {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage gives the intent for the manifest's launcher activity, so the
        // screen follows the manifest rather than a hard-coded class; without a launcher entry
        // launch is null and the next line throws NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // The host runs the audio service that the screen binds to.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // The shadow application hands service.onBind(null) to every bindService call for this
        // component, so the screen receives the binder of the instance created above instead of a
        // second service.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(context, AudioService.class), service.onBind(null));
        // setup() runs create, start, postCreate, resume and visible, so the views are laid out
        // before they are read; passing launch makes getIntent() return the launch intent.
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        Host.idle();

        System.out.println("Screen: " + launch.getComponent().getClassName());
        System.out.println("Title: " + activity.getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only attached children are printed, so rows not laid out within the 640dp height are
        // left out; each row is read as two TextViews at child positions 0 and 1.
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            System.out.println("Station " + (i + 1) + ": " + ((TextView) row.getChildAt(0)).getText()
                    + " - " + ((TextView) row.getChildAt(1)).getText());
        }
        StringBuilder controls = new StringBuilder();
        // The array fixes the printed order, and controls that are INVISIBLE or GONE are skipped.
        for (int id : new int[] { R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next,
                R.id.indicator_repeat }) {
            View control = activity.findViewById(id);
            if (control.getVisibility() == View.VISIBLE) controls.append(" [").append(control.getContentDescription()).append(']');
        }
        System.out.println("Controls:" + controls);
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
                + "  " + ((TextView) activity.findViewById(R.id.time_current)).getText());

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes draw
        // produce real pixels. The relative path resolves against the working directory, so
        // FileOutputStream throws if target does not exist there.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshot.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
