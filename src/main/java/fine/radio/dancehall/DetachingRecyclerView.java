package fine.radio.dancehall;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that gives up its adapter each time it leaves the window; nothing here restores
 * it, so reattaching needs a new setAdapter call.
 */
public class DetachingRecyclerView extends RecyclerView
{
    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // The base detach runs first; only after that is the adapter dropped.
        super.onDetachedFromWindow();

        // Drop the adapter so its views are recycled once the list leaves the window.
        swapAdapter(null, true);
    }
}
