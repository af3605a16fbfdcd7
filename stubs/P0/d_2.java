// Stand-in for RecyclerView's OrientationHelper (obfuscated P0.d_2): child edges along the layout axis.
package P0;

import android.view.View;

public abstract class d_2 {
    /** The decorated end edge of view. */
    public abstract int b(View view);

    /** The decorated start edge of view. */
    public abstract int c(View view);

    /** The start position after padding. */
    public abstract int g();

    /** The total space to lay out in. */
    public abstract int h();
}
