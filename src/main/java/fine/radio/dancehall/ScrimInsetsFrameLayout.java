/*
 * Paints a drawable in four strips along the edges of the view, sized by the system-window insets
 * it last received, on top of the normal frame layout drawing. The constructors read the drawable
 * from XML attributes, fitSystemWindows stores a copy of the insets and turns drawing on, and draw
 * then fills the top, bottom, left and right strips. Nothing is painted until both a drawable and
 * insets exist, and attaching or detaching wires the drawable's callback to this view.
 */
package fine.radio.dancehall;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that draws something within the insets passed to {@link
 * #fitSystemWindows(Rect)}, i.e. the area above UI chrome (status and navigation bars,
 * overlays).
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    /**
     * Used for all four strips; null when the attribute is absent, which keeps drawing turned off.
     */
    private Drawable scrimDrawable;
    /**
     * Copy of the latest insets; null until fitSystemWindows runs, so draw paints nothing before
     * then.
     */
    private Rect insets;
    private OnInsetsCallback insetsCallback;
    /**
     * Reused for each strip's bounds so draw allocates nothing per frame.
     */
    private Rect tempRect = new Rect();

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    } // ScrimInsetsFrameLayout

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    } // ScrimInsetsFrameLayout

    /**
     * Only the insetForeground drawable of the styleable is read. Drawing stays off until
     * fitSystemWindows supplies insets.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
                defStyle, 0);
        // With no attributes the drawable stays null, so fitSystemWindows will keep drawing turned
        // off.
        if (a == null) {
            return;
        }
        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        setWillNotDraw(true);
    } // initAttributes

    @Override
    public void draw(Canvas canvas) {
        // Children are drawn first by super, so the strips land over the content.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            final int sc = canvas.save();
            // Shifting by the scroll offset keeps the strips on the visible edges while the
            // content is scrolled; restoreToCount undoes the shift.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempRect.set(0, 0, width, insets.top);
            // Example: a 1080x1920 view with insets top 63, bottom 126, left and right 0 gives a
            // top strip 0,0,1080,63, a bottom strip 0,1794,1080,1920 and zero-width side strips.
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // Bottom
            tempRect.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // Left
            tempRect.set(0, insets.top, insets.left, height - insets.bottom);
            // Side strips run from insets.top to height - insets.bottom, so the corners are
            // painted only once, by the top and bottom strips.
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // Right
            tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    } // draw

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied because the caller may reuse the Rect it passed.
        this.insets = new Rect(insets);
        // Drawing turns on only when a drawable exists, which lets the framework call draw.
        setWillNotDraw(scrimDrawable == null);
        // Schedules a redraw on the next animation frame so the new insets show.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Without calling super the insets are not applied as padding; returning true reports them
        // as consumed.
        return true;
    } // fitSystemWindows

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Lets the drawable ask this view to redraw, for example when it animates or changes
            // state.
            scrimDrawable.setCallback(this);
        }
    } // onAttachedToWindow

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            // Clearing the callback drops the drawable's reference to the detached view.
            scrimDrawable.setCallback(null);
        }
    } // onDetachedFromWindow

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    } // setOnInsetsCallback

    public interface OnInsetsCallback {
    }

} // ScrimInsetsFrameLayout
