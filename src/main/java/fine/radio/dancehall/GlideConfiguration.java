package fine.radio.dancehall;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a
{
    @Override
    public final void a(f_2 builder)
    {
        // This is the only builder setting changed here; everything else keeps its default.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
