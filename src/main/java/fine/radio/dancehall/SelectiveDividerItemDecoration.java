/*
 * Reserves space for, and draws, the theme's list divider between items of a vertical or
 * horizontal linear RecyclerView, together with extra margins at both ends of the list. Both
 * getItemOffsets and onDraw ask shouldDrawDivider about each child. A view holder that implements
 * DividerToggle decides for itself; any other holder gets defaultDivider. A divider belongs to the
 * item it precedes, so it sits above a vertical item or left of a horizontal one, and the item at
 * position 0 never reserves space for one.
 */
package fine.radio.dancehall;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
	private Drawable    divider;
	private int			orientation;
	private boolean		leadingDivider;
	private int 		dividerMargin;
	private int 		defaultMargin;
	private boolean		defaultDivider;

	/**
	 * Implemented by view holders that choose item by item whether a divider is drawn before them.
	 */
	public interface DividerToggle {
		boolean isDividerEnabled();
	}

	public SelectiveDividerItemDecoration(Context context, final AttributeSet attrs, final int orientation) {
		final int[] attrsArray = new int[] {
			android.R.attr.listDivider
		};

		// Resolves android:listDivider from the given attributes and theme, then recycles the
		// TypedArray, as it must be after reading.
		final TypedArray a = context.obtainStyledAttributes(attrs, attrsArray);
		divider = a.getDrawable(0);
		a.recycle();
		
		if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
			throw new IllegalArgumentException("invalid orientation");
		}
		
		this.orientation = orientation;
		this.leadingDivider = true;
		// Converted to whole pixels from the material_padding dimension; dividerMargin starts
		// equal to it and pads the list's ends.
		this.defaultMargin = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		this.dividerMargin = defaultMargin;
	}
	
	private boolean shouldDrawDivider(View view, RecyclerView parent) {
		RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
		if (viewHolder instanceof DividerToggle) {
			return ((DividerToggle)viewHolder).isDividerEnabled();
		} else {
			return defaultDivider;
		}
	}
	
	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
			RecyclerView.State state) {
		
        // getChildLayoutPosition returns -1 for a view with no layout position, which fails every
        // position test below.
        int position = parent.getChildLayoutPosition(view);
        int offset = 0;
        int leadingOffset = 0;
        int trailingOffset = 0;
        
        parent.getAdapter().getItemCount();

        // leadingDivider is set true in the constructor, so the leading margin lands on position
        // 1, not 0. With 5 items, position 1 gets the leading margin and position 4 the trailing
        // one. With exactly 2 items, position 1 matches the first test, so it gets no trailing
        // margin.
        if (position == ((leadingDivider) ? 1 : 0))
        	leadingOffset = dividerMargin;
        else if (position == parent.getAdapter().getItemCount() - 1)
        	trailingOffset = dividerMargin;
        
        // The gap before a divider-enabled item is the divider size plus defaultMargin plus any
        // leading margin. For example, a 2 px divider with 16 px margins at position 1 gives a top
        // offset of 2 + 16 + 16 = 34.
        if (position > 0 && shouldDrawDivider(view, parent)) {
        	offset = leadingOffset + defaultMargin;
        	if (orientation == LinearLayoutManager.VERTICAL) {
        		outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
        		outRect.set(0, divider.getIntrinsicHeight() + offset, 0, trailingOffset);
        	} else {
        		outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
        		outRect.set(divider.getIntrinsicWidth() + offset, 0, trailingOffset, 0);
        	}
        } else {
        	// Items without a divider, including position 0, keep only their end margins.
        	offset = leadingOffset;
        	if (orientation == LinearLayoutManager.VERTICAL)
        		outRect.set(0, offset, 0, trailingOffset);
        	else
        		outRect.set(offset, 0, trailingOffset, 0);
        }
	}
	
	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();
            int dividerHeight = divider.getIntrinsicHeight();
            
            // The loop starts at the first attached child rather than adapter position 0, so a
            // divider is never drawn above whichever child is currently on screen first.
            for (int i = 1; i < childCount; i++) {
            	View child = parent.getChildAt(i);
            	if (shouldDrawDivider(child, parent)) {
            		RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            		// Measured from the child's top edge minus its top margin, plus its
            		// translation rounded to the nearest pixel, so the divider follows items while
            		// they animate. The divider fills the strip just above that edge, inside the
            		// space getItemOffsets reserved.
            		int childTop = child.getTop() - params.topMargin + (int)(child.getTranslationY() + 0.5f);
            		divider.setBounds(left, childTop - dividerHeight, right, childTop);
            		divider.draw(c);
            	}
            }
        } else {
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            int dividerWidth = divider.getIntrinsicWidth();
            
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
            	if (shouldDrawDivider(child, parent)) {
	                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
	                // Horizontal mirror of the vertical case, using the left edge, leftMargin and
	                // translationX.
	                int childLeft = child.getLeft() - params.leftMargin + (int)(child.getTranslationX() + 0.5f);
	                divider.setBounds(childLeft - dividerWidth, top, childLeft, bottom);
	                divider.draw(c);
            	}
            }
        }
    }
}
