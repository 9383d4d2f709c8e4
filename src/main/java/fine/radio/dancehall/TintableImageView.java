/*
 * An ImageView that tints its drawable with a color filter picked from a ColorStateList for the
 * current drawable state. loadTint reads the tintList attribute at construction,
 * drawableStateChanged reapplies the tint when the list is stateful, and setTint replaces both the
 * list and the mode.
 */
package fine.radio.dancehall;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
	private ColorStateList tintList;
	/**
	 * SRC_IN replaces the drawable's colors with the tint color and keeps the drawable's alpha.
	 */
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTint(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadTint(context, attrs, defStyle);
    }

    private void applyTint() {
        if (tintList != null)
			setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
    }

	private void loadTint(Context context, AttributeSet attrs, int style) {
		ColorStateList retval;

		if (null == context) return;

		try {
			TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs,
			                                                         R.styleable.TintableImageView,
			                                                         style, 0);
			// A resource reference goes through AppCompatResources, which can resolve color state
			// list resources; otherwise the attribute is read as an inline color.
			int resourceId = a.getResourceId(R.styleable.TintableImageView_tintList, 0);
			if (resourceId != 0) {
				retval = AppCompatResources.getColorStateList(context, resourceId);
			} else {
				retval = a.getColorStateList(R.styleable.TintableImageView_tintList);
			}

			tintList = retval;
			a.recycle();
			applyTint();
		} catch (Resources.NotFoundException e) { }
	}

	public final void setTint(ColorStateList list, PorterDuff.Mode mode) {
		this.tintList = list;
		this.tintMode = mode;

		if (list != null) {
			super.setColorFilter(list.getColorForState(getDrawableState(), 0), mode);
			invalidate();
		} else {
			// A null list removes any filter, stored or not.
			super.clearColorFilter();
		}
	}

    @Override
    protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (tintList != null && tintList.isStateful()) applyTint();
	}
}
