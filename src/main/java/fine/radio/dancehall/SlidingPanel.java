/*
 * A LinearLayout that reads a slide duration from XML, falling back to 300, and loads a fade
 * animation once at construction. It also carries a listener that hides the panel when an
 * animation ends, and a SavedState that parcels a visibility value.
 */
package fine.radio.dancehall;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	private int duration = 300;
	private boolean animating = false;
	private Animation fadeAnimation = null;
	
	/**
	 * writeToParcel writes the parent's state before visibility, and the Parcel constructor reads
	 * them back in that same order; the two must stay in step.
	 */
	static class SavedState extends View.BaseSavedState {
		int visibility;
		
		private SavedState(Parcel in) {
			super(in);
			visibility = in.readInt();
		}
		
		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(visibility);
		}
		
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
	        public SavedState createFromParcel(Parcel in) {
	            return new SavedState(in);
	        }

	        public SavedState[] newArray(int size) {
	            return new SavedState[size];
	        }
	    };
	}
	
	/**
	 * Sets the panel to GONE when any animation it is attached to finishes, so the view does not
	 * take up layout space afterwards.
	 */
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override public final void onAnimationStart(Animation animation) { }

        @Override public final void onAnimationRepeat(Animation animation) { }

        @Override
        public final void onAnimationEnd(Animation animation) {
            setVisibility(GONE);
        }
    };
	
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// Reads slideDuration of the SlidingPanel styleable and falls back to 300 when it is absent.
		duration = a.getInt(R.styleable.SlidingPanel_slideDuration, 300);
		a.recycle();
		
		// Loaded once here so every later use shares the same Animation instance.
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}
}
