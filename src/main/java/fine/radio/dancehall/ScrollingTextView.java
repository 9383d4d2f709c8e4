/*
 * Keeps a text view acting as though it always has focus, so focus-driven behaviour such as
 * marquee scrolling keeps running. isFocused always answers true, and both focus callbacks pass
 * only gains of focus on to the superclass.
 */
package fine.radio.dancehall;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A textview that's always focused, so as to automatically scroll.
 */
public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    } // ScrollingTextView

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    } // ScrollingTextView

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    } // ScrollingTextView

    /* @see android.view.View#isFocused() */
    @Override
    public boolean isFocused() {
        // Answering true whatever the real focus lets TextView run its marquee, when configured,
        // without holding input focus.
        return true;
    } // isFocused

    /* @see android.view.View#onFocusChanged(boolean, int, android.graphics.Rect) */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Losses of focus are dropped so the superclass never reacts by stopping the scroll.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    } // onFocusChanged

    /* @see android.view.View#onWindowFocusChanged(boolean) */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Window focus is filtered the same way: only gaining it is passed on.
        if (hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    } // onWindowFocusChanged

} // ScrollingTextView
