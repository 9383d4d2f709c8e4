/*
 * Tests the app's custom views one at a time on a plain Activity, with native graphics so that
 * pixels can be read back. ScrimInsetsFrameLayout is checked by drawing before and after
 * fitSystemWindows. TintableImageView is checked through its colour filter as its state changes.
 * SelectiveDividerItemDecoration is checked for offsets and drawing on the four-row list that
 * dividedList builds. Two more tests check that DetachingRecyclerView drops its adapter when it
 * leaves the window, and read Glide's decode format by reflection.
 */
package fine.radio.dancehall;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    /**
     * JUnit creates a new test instance for every method, so each test gets a fresh activity;
     * setContentView in a test replaces that activity's content.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void scrimLayoutPaintsItsDrawableIntoTheInsetsOnly() {
        // A red insetForeground colour makes any painted inset pixel compare equal to Color.RED.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity, attrs);
        layout.layout(0, 0, 100, 100);
        Bitmap before = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(before));
        // Before any insets are set nothing is painted, so the pixel stays fully transparent (0).
        assertEquals(0, before.getPixel(50, 5));

        // Rect(10, 20, 5, 30) gives strips x<10, y<20, x>=95 and y>=70 on the 100x100 layout. So
        // (50,5), (50,85), (5,50) and (97,50) each land in one strip, while (50,50) lies in none
        // and stays transparent.
        assertTrue(layout.fitSystemWindows(new Rect(10, 20, 5, 30)));
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        assertEquals(Color.RED, bitmap.getPixel(50, 5));
        assertEquals(Color.RED, bitmap.getPixel(50, 85));
        assertEquals(Color.RED, bitmap.getPixel(5, 50));
        assertEquals(Color.RED, bitmap.getPixel(97, 50));
        assertEquals(0, bitmap.getPixel(50, 50));
    }

    @Test
    public void tintableImageViewTintsFromItsAttributeAndFollowsItsState() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tintList, "#ff00ff00").build();
        TintableImageView view = new TintableImageView(activity, attrs);
        // The constructor turns tintList into an SRC_IN filter. The equality check relies on
        // PorterDuffColorFilter comparing colour and mode.
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        // The first matching state set wins: pressed gives BLUE, and the empty set matches any
        // other state, giving YELLOW.
        ColorStateList states = new ColorStateList(new int[][] { { android.R.attr.state_pressed }, {} },
                new int[] { Color.BLUE, Color.YELLOW });
        view.setTint(states, PorterDuff.Mode.SRC_IN);
        assertEquals(new PorterDuffColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setPressed(true);
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        // A null tint list clears the filter instead of keeping the last colour.
        view.setTint(null, PorterDuff.Mode.SRC_IN);
        assertNull(view.getColorFilter());
    }

    /**
     * Through DividerToggle the decoration asks each holder whether its row wants a divider.
     */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerToggle {
        final boolean divider;

        Holder(View view, boolean divider) {
            super(view);
            this.divider = divider;
        }

        @Override
        public boolean isDividerEnabled() {
            return divider;
        }
    }

    /**
     * Four rows 20 px long in the orientation, laid out with the decoration; the third row has no divider.
     */
    private RecyclerView dividedList(final int orientation, SelectiveDividerItemDecoration decoration) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity, orientation, false));
        list.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override
            public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(parent.getContext());
                // Rows are 20 px along the orientation and fill the other axis, so in the 320x470
                // list all four fit and are children 0 to 3.
                boolean vertical = orientation == LinearLayoutManager.VERTICAL;
                row.setLayoutParams(new RecyclerView.LayoutParams(vertical ? ViewGroup.LayoutParams.MATCH_PARENT : 20,
                        vertical ? 20 : ViewGroup.LayoutParams.MATCH_PARENT));
                // viewType 1 becomes a holder with a divider, and viewType 0 one without.
                return new Holder(row, viewType == 1);
            }

            @Override
            public int getItemViewType(int position) {
                // Only position 2 is type 0, so only the third row refuses a divider.
                return position == 2 ? 0 : 1;
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) { }

            @Override
            public int getItemCount() {
                return 4;
            }
        });
        list.addItemDecoration(decoration);
        activity.setContentView(list, new FrameLayout.LayoutParams(320, 470));
        // Measuring and laying out directly creates the child views at once, without waiting for a
        // traversal.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 470);
        return list;
    }

    @Test
    public void dividerDecorationGivesTheOffsetsOfItsRules() {
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null,
                LinearLayoutManager.VERTICAL);
        RecyclerView list = dividedList(LinearLayoutManager.VERTICAL, decoration);

        // The expected offsets are: nothing for the first row or the row without a divider,
        // divider height plus two margins above row 1, and divider plus one margin above with one
        // margin below row 3. For example, a 2 px divider with 16 px margin gives row 1 top 34 and
        // row 3 top 18, bottom 16.
        int margin = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        android.content.res.TypedArray a = activity.obtainStyledAttributes(new int[] { android.R.attr.listDivider });
        // The decoration was given null, and the expectation uses the height of the theme's
        // listDivider drawable.
        int divider = a.getDrawable(0).getIntrinsicHeight();
        a.recycle();
        Rect[] offsets = new Rect[4];
        for (int i = 0; i < 4; i++) {
            offsets[i] = new Rect();
            // A fresh State is enough here, since each call gets its view directly.
            decoration.getItemOffsets(offsets[i], list.getChildAt(i), list, new RecyclerView.State());
        }
        assertEquals(new Rect(0, 0, 0, 0), offsets[0]);
        assertEquals(new Rect(0, divider + 2 * margin, 0, 0), offsets[1]);
        assertEquals(new Rect(0, 0, 0, 0), offsets[2]);
        assertEquals(new Rect(0, divider + margin, 0, margin), offsets[3]);
    }

    @Test
    public void dividerDecorationDrawsInTheGapBeforeEachRow() {
        for (int orientation : new int[] { LinearLayoutManager.VERTICAL, LinearLayoutManager.HORIZONTAL }) {
            RecyclerView list = dividedList(orientation, new SelectiveDividerItemDecoration(activity, null, orientation));
            Bitmap bitmap = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
            list.draw(new Canvas(bitmap));
            View row = list.getChildAt(1);
            if (orientation == LinearLayoutManager.VERTICAL) {
                // The rows draw nothing themselves. A painted pixel just before row 1's leading
                // edge and a transparent first pixel of the row show that the divider lies in the
                // gap and not over the row.
                assertTrue(Color.alpha(bitmap.getPixel(10, row.getTop() - 1)) > 0);
                assertEquals(0, bitmap.getPixel(10, row.getTop()));
            } else {
                assertTrue(Color.alpha(bitmap.getPixel(row.getLeft() - 1, 10)) > 0);
                assertEquals(0, bitmap.getPixel(row.getLeft(), 10));
            }
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void dividerDecorationRefusesAnUnknownOrientation() {
        // 7 is neither LinearLayoutManager.VERTICAL (1) nor HORIZONTAL (0).
        new SelectiveDividerItemDecoration(activity, null, 7);
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenItLeavesTheWindow() {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new TrackListAdapter(activity, null, null, null));
        activity.setContentView(list);
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideStartsWithTheManifestsGlideConfiguration() throws Exception {
        // getDecodeFormat is not public, so reflection reads what Glide.get built from the app's
        // configuration.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(activity)));
    }
}
